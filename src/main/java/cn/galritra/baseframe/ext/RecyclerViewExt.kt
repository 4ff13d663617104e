package cn.galritra.baseframe.ext

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.baseframe.util.decoration.DefaultDecoration

/**
 * Lays the items out in a vertical grid of [spanCount] columns.
 */
fun RecyclerView.grid(spanCount: Int) {
    layoutManager = GridLayoutManager(context, spanCount)
}

/**
 * Adds spacing between the items, set up by [block], e.g.
 * `divider { setDivider(14); orientation = DividerOrientation.GRID }`.
 */
fun RecyclerView.divider(block: DefaultDecoration.() -> Unit) {
    addItemDecoration(DefaultDecoration().apply(block))
}
