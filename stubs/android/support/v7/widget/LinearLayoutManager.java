// A small stand-in for the Android support library's LinearLayoutManager, written for this
// project: it answers from the rows its RecyclerView has laid out and scrolls that list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * The first item whose row is wholly inside the list's visible area, or NO_POSITION when there
     * is none (no list, no rows, or not laid out yet).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null || list.getHeight() == 0) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getScrollY() + list.getPaddingTop();
        int bottom = list.getScrollY() + list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getRowCount(); i++) {
            int rowTop = list.getRowTop(i);
            int rowBottom = list.getRowBottom(i);
            if (rowBottom > rowTop && rowTop >= top && rowBottom <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        // Ignored until a RecyclerView is set; the library keeps the position and applies it at
        // the next layout.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }
}
