package cn.galritra.baseframe.loadsir.callback

import android.content.Context
import android.view.View

/**
 * One state a page can show (content, empty, error, ...), registered with LoadSir.
 */
abstract class Callback {

    /**
     * Builds the view shown in this state, or null to show the page's own content.
     */
    abstract fun onCreateView(context: Context): View?
}
