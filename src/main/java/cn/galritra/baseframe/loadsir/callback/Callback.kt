package cn.galritra.baseframe.loadsir.callback

/**
 * One state a page can show (content, empty, error, ...), registered with LoadSir.
 */
abstract class Callback
