package cn.galritra.baseframe.loadsir.core

import cn.galritra.baseframe.loadsir.callback.Callback

/**
 * The app's page states: which callback shows an error, which shows an empty page, and which
 * state a page starts in. Set up once with `LoadSir.beginBuilder()...commit()`.
 */
class LoadSir private constructor(builder: Builder) {

    val errorCallback: Callback? = builder.errorCallback
    val emptyCallback: Callback? = builder.emptyCallback
    val defaultCallback: Class<out Callback>? = builder.defaultCallback

    class Builder internal constructor() {
        internal var errorCallback: Callback? = null
        internal var emptyCallback: Callback? = null
        internal var defaultCallback: Class<out Callback>? = null

        /** The state shown when loading fails. */
        fun setErrorCallBack(callback: Callback): Builder = apply { errorCallback = callback }

        /** The state shown when there is nothing to show. */
        fun setEmptyCallBack(callback: Callback): Builder = apply { emptyCallback = callback }

        /** The state a page starts in. */
        fun setDefaultCallback(callbackClass: Class<out Callback>): Builder = apply { defaultCallback = callbackClass }

        /** Makes this setup the app-wide one. */
        fun commit() {
            default = LoadSir(this)
        }
    }

    companion object {
        @Volatile
        private var default: LoadSir? = null

        @JvmStatic
        fun beginBuilder(): Builder = Builder()
    }
}
