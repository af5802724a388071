/*
 * Gives a GridView full-width headers by wrapping the caller's adapter in HeaderAdapter, which
 * puts headers.size() × columns() positions in front of the items. In that block, column 0 of each
 * row returns the header's FullWidthLayout container, sized to the grid's inner width. The other
 * columns return invisible FillerViews that copy the header's height so the row lines up.
 * addHeaderView and setNumColumns notify the wrapper's observers so the grid recounts. The
 * caller's own change notifications reach the same observers directly.
 */
package com.lorvitec.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header views above the items. Headers scroll with the grid and are
 * not adapter positions of the caller's adapter: each header takes one whole row of the wrapped
 * adapter (the header itself in the first column, invisible fillers in the others). Add headers
 * before setAdapter.
 */
public class HeaderGridView extends GridView {

    /**
     * view is the caller's view and container is the FullWidthLayout holding it. data is what
     * getItem returns, and isSelectable decides isEnabled for the header cell.
     */
    static class Header {
        View view;
        ViewGroup container;
        Object data;
        boolean isSelectable;
    }

    /**
     * Kept in add order; a header's index is its row in the header block.
     */
    ArrayList<Header> headers = new ArrayList<>();
    /**
     * Null until setAdapter gets a non-null adapter, and reset to null when it gets null.
     */
    HeaderAdapter headerAdapter;
    /**
     * The requested column count. No initializer: GridView's constructor already sets it through
     * setNumColumns.
     */
    int numColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        addHeaderView(view, null, true);
    }

    /**
     * The grid never receives the view itself, only its container. A view can be added only once,
     * since addView rejects a child that already has a parent.
     */
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.view = view;
        header.data = data;
        header.isSelectable = isSelectable;
        header.container = new FullWidthLayout(getContext());
        header.container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headers.add(header);
        // Only observers registered through HeaderAdapter hear this; the caller's adapter is not
        // told.
        if (headerAdapter != null)
            headerAdapter.notifyChanged();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Keeps the requested value for columns(). GridView.AUTO_FIT (-1) fails the positive test
        // there, so the grid's computed count is used instead.
        this.numColumns = numColumns;
        // The number of filler cells behind each header changes with the column count.
        if (headerAdapter != null)
            headerAdapter.notifyChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The headers list stays, so a later setAdapter shows the same headers again.
        if (adapter == null) {
            headerAdapter = null;
            super.setAdapter(null);
        } else {
            // Each call builds a fresh wrapper around the new adapter.
            headerAdapter = new HeaderAdapter(adapter);
            super.setAdapter(headerAdapter);
        }
    }

    /**
     * numColumns 3 gives 3, while AUTO_FIT falls back to getNumColumns(). The result is at least
     * 1, so the divisions and modulo below never divide by zero.
     */
    int columns() {
        return numColumns > 0 ? numColumns : Math.max(1, getNumColumns());
    }

    /**
     * Header cell: measured to the whole width of the grid instead of one column.
     */
    class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A 1080-pixel grid with 24 pixels of padding on each side gives an exact width of
            // 1032. Before the grid has a measured width, width is 0 and the single-column spec is
            // kept.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0)
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell beside a header, as tall as the header so the next row starts below it.
     */
    class FillerView extends View {
        final View header;

        FillerView(Context context, View header) {
            super(context);
            this.header = header;
            // INVISIBLE, unlike GONE, still takes up its space in the row.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is whatever the header container last measured, so the filler matches the
            // header in the same row.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * The caller's adapter behind headers.size() * columns() header positions.
     */
    class HeaderAdapter implements WrapperListAdapter {
        final ListAdapter adapter;
        final DataSetObservable observable = new DataSetObservable();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyChanged() {
            observable.notifyChanged();
        }

        /**
         * With 2 headers and 3 columns this is 6, so the caller's position 0 is wrapped position
         * 6.
         */
        int headerPositions() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerPositions() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerPositions()) {
                // With 3 columns, position 3 gives header 1's data, while position 4 is a filler
                // (4 % 3 = 1) and returns null.
                if (position % columns() == 0)
                    return headers.get(position / columns()).data;
                return null;
            }
            return adapter.getItem(position - headerPositions());
        }

        @Override
        public long getItemId(int position) {
            // Headers and fillers both report -1.
            if (position < headerPositions())
                return -1;
            return adapter.getItemId(position - headerPositions());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerPositions()) {
                Header header = headers.get(position / columns());
                if (position % columns() == 0)
                    return header.container;
                // A new filler is built on every call and convertView is ignored.
                return new FillerView(parent.getContext(), header.container);
            }
            return adapter.getView(position - headerPositions(), convertView, parent);
        }

        /**
         * Header cells are never recycled into the caller's rows.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < headerPositions())
                return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            return adapter.getItemViewType(position - headerPositions());
        }

        @Override
        public int getViewTypeCount() {
            // Header positions use the separate header-or-footer type, so the count can stay the
            // wrapped adapter's.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Filler cells are never enabled.
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the column-0 cell of a selectable header can be clicked; its fillers never can.
            if (position < headerPositions())
                return position % columns() == 0 && headers.get(position / columns()).isSelectable;
            return adapter.isEnabled(position - headerPositions());
        }

        @Override
        public boolean isEmpty() {
            // Headers count, so a grid with headers and no items is not empty.
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registers with both sources: header changes arrive through observable, item changes
            // through the caller's adapter.
            observable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Unregisters from both, mirroring registration, so no observer is left on either
            // side.
            observable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
