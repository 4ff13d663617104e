package cn.galritra.baseframe.loadsir.callback

/**
 * The loaded state: the page shows its own content.
 */
class SuccessCallback : Callback()
