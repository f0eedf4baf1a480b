/*
 * Forwards the first value posted under a GnEventBus key to a wrapped observer and then
 * unsubscribes. Construction alone does the registering and schedules a removal after the timeout,
 * so a subscription that never receives a value also ends.
 */
package cn.com.dravavia.utils.eventbus

import androidx.lifecycle.Observer
import cn.com.dravavia.utils.ThreadHelper
import java.util.concurrent.atomic.AtomicReference

class OnceObserver<T>(private val key: String, private val timeout: Long, observer: Observer<T>): Observer<T> {

    companion object {
        fun <T> observer(key: String, timeout:Long, observer: Observer<T>) {
            OnceObserver(key, timeout, observer)
        }
    }

    private val mObserver: AtomicReference<Observer<T>?> = AtomicReference(observer)

    init {
        GnEventBus.observeForever(key, this)
        // remove observer after the timeout
        ThreadHelper.schedule({GnEventBus.removeObserver(key, this)}, timeout)
    }

    override fun onChanged(value: T) {
        GnEventBus.removeObserver(key, this)
        mObserver.get()?.onChanged(value)
        // Clearing the reference turns any later delivery into a no-op.
        mObserver.set(null)
    }
}
