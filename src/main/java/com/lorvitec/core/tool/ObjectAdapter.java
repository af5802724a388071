package com.lorvitec.core.tool;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a caller's list. setData keeps the list itself (no copy), so changes the
 * caller makes to it show after the next notifyDataSetChanged. Subclasses write getView.
 */
public abstract class ObjectAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> data;

    public ObjectAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null is allowed and counts as no rows.
     */
    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
