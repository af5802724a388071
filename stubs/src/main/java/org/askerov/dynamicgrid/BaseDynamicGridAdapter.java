// Stand-in for the DynamicGrid library's adapter (org.askerov.dynamicgrid), because that library is
// not served by Maven Central. Unlike the published one it is generic, as the app's code uses it:
// it keeps its own ArrayList of items (getItems() is that live list) and DynamicGridView moves
// items in it through reorderItems while the user drags.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int columnCount;
    private final ArrayList<T> items = new ArrayList<T>();

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
    }

    public void set(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /** Moves the item at originalPosition to newPosition, shifting the items between. */
    public void reorderItems(int originalPosition, int newPosition) {
        if (originalPosition == newPosition) {
            return;
        }
        items.add(newPosition, items.remove(originalPosition));
        notifyDataSetChanged();
    }

    public boolean canReorder(int position) {
        return true;
    }
}
