package cn.galritra.baseframe.widget.state

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import cn.galritra.R
import cn.galritra.baseframe.loadsir.callback.Callback

/**
 * The empty state: the empty-list picture in the middle of the page.
 */
class BaseEmptyCallback : Callback() {

    override fun onCreateView(context: Context): View = FrameLayout(context).apply {
        addView(ImageView(context).apply { setImageResource(R.mipmap.ic_deletecraft_empty) },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
