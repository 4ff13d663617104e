/*
 * Base for delegates that lazily build one shared component and run named calls or numbered tasks.
 */
package cn.galritra.component

abstract class AppComponentDelegate<T> {

    /**
     * Created once, under a lock, on first access.
     */
    val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createAppComponent()
    }

    protected abstract fun createAppComponent(): T

    @Throws(Exception::class)
    abstract fun callTask(appContext: Any?, methodName: String?, bundle: Any?): Any?

    @Throws(Exception::class)
    abstract fun performTask(appContext: Any?, taskId: Int)

}
