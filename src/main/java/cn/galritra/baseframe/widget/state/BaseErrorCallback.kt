package cn.galritra.baseframe.widget.state

import cn.galritra.baseframe.loadsir.callback.Callback

/**
 * The error state of a page.
 */
class BaseErrorCallback : Callback()
