// A small stand-in for the Android support library's RecyclerView, written for this project: a
// vertical scrolling list built on the framework's ScrollView. It holds one row view per item of
// its adapter, all bound at once, and binds them again on notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    // The rows, top to bottom; holders.get(i) is bound to item i.
    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    // A row to scroll to once the rows are laid out.
    private int pendingPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A hint that the list's size does not depend on its content; every row is laid out anyway.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // No check for a layout manager already attached elsewhere, which the library rejects with
        // IllegalArgumentException.
        layoutManager.recyclerView = this;
    }

    /**
     * The screens set an adapter once, on a list that has none yet.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws NullPointerException here; the library accepts null and empties
        // the list.
        adapter.recyclerView = this;
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Scrolls so that the row of the item is at the top, or as near it as the list's end allows.
     * Before the rows are laid out, this is done after the next layout.
     */
    public void scrollToPosition(int position) {
        // Always brings the row to the top; the library's LinearLayoutManager scrolls only as far
        // as needed to make it visible.
        pendingPosition = position;
        if (!isLayoutRequested() && !rows.isLayoutRequested()) {
            scrollToPending();
        } else {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToPending();
    }

    private void scrollToPending() {
        int position = pendingPosition;
        if (position == NO_POSITION) {
            return;
        }
        pendingPosition = NO_POSITION;
        if (position >= 0 && position < holders.size()) {
            scrollTo(0, getRowTop(position) - getPaddingTop());
        }
    }

    /**
     * The rows, for the layout manager. A row's top and bottom are in this view's scrolled
     * coordinates, as getScrollY is.
     */
    final int getRowCount() {
        return holders.size();
    }

    final int getRowTop(int position) {
        return rows.getTop() + holders.get(position).itemView.getTop();
    }

    final int getRowBottom(int position) {
        return rows.getTop() + holders.get(position).itemView.getBottom();
    }

    /**
     * Makes one row per item, reusing the rows already there, and binds each to its item.
     */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
        while (holders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Binds every row of the list showing this adapter again, adding or removing rows when
         * the number of items changed.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebinds at once inside this call; the library only requests a layout and rebinds
                // during it.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // No null check; the library throws IllegalArgumentException for a null itemView.
            this.itemView = itemView;
        }

        /**
         * The item this row was last bound to, or NO_POSITION when it is not in the list.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
