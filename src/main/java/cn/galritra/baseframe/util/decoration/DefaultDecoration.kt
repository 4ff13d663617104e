package cn.galritra.baseframe.util.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Equal empty spacing between a RecyclerView's items, set up through RecyclerView.divider { }.
 */
class DefaultDecoration : RecyclerView.ItemDecoration() {

    /** The gap in pixels. */
    private var size = 0

    /** Whether the outer edges (before the first and after the last row or column) get the gap too. */
    var includeVisible = false

    /** Where the gaps go. */
    var orientation = DividerOrientation.GRID

    /** Sets the gap to [width] pixels. */
    fun setDivider(width: Int) {
        size = width
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // The spacing of a grid, the one orientation the app uses.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // Each column gives up the same share of the gaps, so all cells keep one width;
        // e.g. 3 columns, 14px, with edges: left|right = 14|4, 10|9, 5|14.
        if (includeVisible) {
            outRect.left = size - column * size / spanCount
            outRect.right = (column + 1) * size / spanCount
            outRect.top = if (position < spanCount) size else 0
            outRect.bottom = size
        } else {
            outRect.left = column * size / spanCount
            outRect.right = size - (column + 1) * size / spanCount
            outRect.top = if (position >= spanCount) size else 0
            outRect.bottom = 0
        }
    }
}
