/*
 * Adapts a (Any?) -> Unit lambda into a LiveData Observer that forwards each value to it; equality
 * and hashing follow the wrapped function, so adapters over the same lambda compare equal.
 */
package cn.galritra.ui.activity

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

/**
 * 将 Kotlin (Any?) -> Unit 适配为 LiveData 的 Observer。
 *
 */
internal class ObserverFunctionAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.getFunctionDelegate()

    override fun hashCode(): Int = function.hashCode()
}
