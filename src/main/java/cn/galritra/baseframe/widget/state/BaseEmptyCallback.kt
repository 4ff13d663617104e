package cn.galritra.baseframe.widget.state

import cn.galritra.baseframe.loadsir.callback.Callback

/**
 * The empty state of a page.
 */
class BaseEmptyCallback : Callback()
