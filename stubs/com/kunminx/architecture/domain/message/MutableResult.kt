// Stand-in for UnPeek-LiveData (com.kunminx.architecture.domain.message), which no registry here
// serves. It keeps only what this app calls; it is not the library.
package com.kunminx.architecture.domain.message

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicInteger

/**
 * A LiveData for one-off results: an observer gets only the values set after it subscribed, never
 * the last value from before (no "sticky" replay). setValue / postValue / getValue work as in
 * LiveData.
 */
open class MutableResult<T> : MutableLiveData<T>() {

    private val version = AtomicInteger(0)
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    override fun setValue(value: T?) {
        version.incrementAndGet()
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    override fun removeObserver(observer: Observer<in T>) {
        val wrapper = synchronized(wrappers) { wrappers.remove(observer) }
        if (wrapper != null) super.removeObserver(wrapper) else super.removeObserver(observer)
    }

    private fun wrap(observer: Observer<in T>): Observer<T> {
        val since = version.get()
        val wrapper = Observer<T> { value -> if (version.get() > since) observer.onChanged(value) }
        synchronized(wrappers) { wrappers[observer] = wrapper }
        return wrapper
    }
}
