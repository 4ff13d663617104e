package cn.galritra.baseframe.loadsir.core

import cn.galritra.baseframe.loadsir.callback.Callback

/**
 * The app's page states: which callback shows an error, which shows an empty page, and which
 * state a page starts in. Set up once with `LoadSir.beginBuilder()...commit()`; no page of the app
 * shows a state of its own, so the setup keeps nothing.
 */
class LoadSir private constructor() {

    class Builder internal constructor() {
        /** The state shown when loading fails. */
        fun setErrorCallBack(callback: Callback): Builder = this

        /** The state shown when there is nothing to show. */
        fun setEmptyCallBack(callback: Callback): Builder = this

        /** The state a page starts in. */
        fun setDefaultCallback(callbackClass: Class<out Callback>): Builder = this

        /** Ends the setup. */
        fun commit() {}
    }

    companion object {
        @JvmStatic
        fun beginBuilder(): Builder = Builder()
    }
}
