package cn.galritra.baseframe.loadsir.callback

import android.content.Context
import android.view.View

/**
 * The loaded state: the page shows its own content.
 */
class SuccessCallback : Callback() {

    override fun onCreateView(context: Context): View? = null
}
