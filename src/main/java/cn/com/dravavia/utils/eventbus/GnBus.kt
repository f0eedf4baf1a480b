package cn.com.dravavia.utils.eventbus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable

object GnBus {

    /**getBus**/
    inline fun <reified T> getEventBus(key: String = T::class.simpleName ?: "def"): Observable<T> {
        return LiveEventBus.get(key, T::class.java)
    }

    /** The bus for key: getEventBus under the name callers use. */
    inline fun <reified T> with(key: String): Observable<T> = getEventBus(key)

    /**getBus**/
    private fun <T> getBus(key: String, clazz: Class<T>): Observable<T> {
        return LiveEventBus.get(key, clazz)
    }

    /*************************post s*****************************/
    /**
     * post event
     * @param key key
     * @param value 事件实体参数
     **/
    inline fun <reified T> post(key: String, value: T) {
        // T is the static type at the call site. The key is the caller's, so observers of this key
        // should declare the same T.
        getEventBus<T>(key ).post(value)
    }

    /**
     * post event
     * @param value 事件实体参数
     **/
    inline fun <reified T> post(value: T) {
        // The key comes from the static type of the argument expression, not its runtime type. A
        // subclass instance passed through a supertype-typed variable is posted under the
        // supertype's name.
        getEventBus<T>(T::class.simpleName ?: "def").post(value)
    }

    /**
     * post event across process
     * @param key key
     * @param value 事件实体参数
     **/
    inline fun <reified T> postAcrossProcess(key: String, value: T) {
        getEventBus<T>(key).postAcrossProcess(value )
    }

    /**
     * post event across process
     * @param value 事件实体参数
     **/
    inline fun <reified T> postAcrossProcess(value: T) {
        getEventBus<T>(T::class.simpleName ?: "def").postAcrossProcess(value)
    }

    /**
     * post event across app
     * @param key key
     * @param value 事件实体参数
     **/
    inline fun <reified T> postAcrossApp(key: String, value: T) {
        getEventBus<T>(key).postAcrossApp(value)
    }

    /**
     * post event across app
     * @param value 事件实体参数
     **/
    inline fun <reified T> postAcrossApp(value: T) {
        getEventBus<T>(T::class.simpleName ?: "def").postAcrossApp(value)
    }

    /**
     * post event delay
     * @param key key
     * @param value 事件实体参数
     **/
    inline fun <reified T> postDelay(key: String, value: T, delay: Long) {
        getEventBus<T>(key).postDelay(value,delay)
    }

    /**
     * post event delay
     * @param value 事件实体参数
     **/
    inline fun <reified T> postDelay(value: T, delay: Long) {
        getEventBus<T>(T::class.simpleName ?: "def").postDelay(value,delay)
    }

    /**
     * post event delay
     * @param sender 可监听生命周期
     * @param value 事件实体参数
     * @param delay 延迟时间
     **/
    inline fun <reified T> postDelay(key: String, sender: LifecycleOwner, value: T, delay: Long) {
        getEventBus<T>(key).postDelay(sender, value, delay)
    }

    /**
     * post event delay
     * @param sender 可监听生命周期
     * @param value 事件实体参数
     * @param delay 延迟时间
     **/
    inline fun <reified T> postDelay(sender: LifecycleOwner, value: T, delay: Long) {
        getEventBus<T>(T::class.simpleName ?: "def").postDelay(sender, value, delay)
    }

    /**
     * post event in orderly mode
     * @param key key
     * @param value 事件实体参数
     **/
    inline fun <reified T> postOrderly(key: String, value: T) {
        getEventBus<T>(key).postOrderly(value)
    }

    /**
     * post event in orderly mode
     * @param value 事件实体参数
     **/
    inline fun <reified T> postOrderly(value: T) {
        getEventBus<T>(T::class.simpleName ?: "def").postOrderly(value)
    }

    /**
     * post event as broadcast
     * @param key key
     * @param value 事件实体参数
     * @param foreground 是否前台广播
     * @param onlyInApp 是否只在本应用内
     **/
    inline fun <reified T> broadcast(key: String, value: T, foreground: Boolean, onlyInApp: Boolean) {
        getEventBus<T>(key).broadcast(value, foreground, onlyInApp)
    }
    /**
     * post event as broadcast
     * @param value 事件实体参数
     * @param foreground 是否前台广播
     * @param onlyInApp 是否只在本应用内
     **/
    inline fun <reified T> broadcast(value: T, foreground: Boolean, onlyInApp: Boolean) {
        getEventBus<T>(T::class.simpleName ?: "def").broadcast(value, foreground, onlyInApp)
    }

/*************************post e*****************************/

/*************************observe s*****************************/

    /**
     * observe
     * @param key key
     * @param owner LifecycleOwner
     * @param observer Observer
     **/
    inline fun <reified T> observe(key: String, owner: LifecycleOwner, observer: Observer<T>) {
        getEventBus<T>(key).observe(owner, observer)
    }

    /**
     * observe
     * @param owner LifecycleOwner
     * @param observer Observer
     **/
    inline fun <reified T> observe(owner: LifecycleOwner, observer: Observer<T>) {
        getEventBus<T>(T::class.simpleName ?: "def").observe(owner, observer)
    }

    /**
     * observe sticky
     * @param key key
     * @param owner LifecycleOwner
     * @param observer Observer
     **/
    inline fun <reified T> observeSticky(key: String, owner: LifecycleOwner, observer: Observer<T>) {
        // Unlike observe, this also delivers a value posted before the observer registered.
        getEventBus<T>(key ).observeSticky(owner ,observer)
    }

    /**
     * observe sticky
     * @param owner LifecycleOwner
     * @param observer Observer
     **/
    inline fun <reified T> observeSticky(owner: LifecycleOwner, observer: Observer<T>) {
        getEventBus<T>(T::class.simpleName ?: "def").observeSticky(owner ,observer)
    }

    /**
     * observe forever
     * @param key key
     * @param observer Observer
     **/
    inline fun <reified T> observeForever(key: String, observer: Observer<T>) {
        // Not bound to any lifecycle. The observer stays registered until removeObserver is called
        // with the same key and the same observer instance.
        getEventBus<T>(key).observeForever(observer)
    }

    /**
     * observe forever
     * @param observer Observer
     **/
    inline fun <reified T> observeForever(observer: Observer<T>) {
        getEventBus<T>(T::class.simpleName ?: "def").observeForever(observer)
    }

    /**
     * observe sticky forever
     * @param key key
     * @param observer Observer
     **/
    inline fun <reified T> observeStickyForever(key: String, observer: Observer<T>) {
        getEventBus<T>(key).observeStickyForever(observer)
    }

    /**
     * observe sticky forever
     * @param observer Observer
     **/
    inline fun <reified T> observeStickyForever(observer: Observer<T>) {
        getEventBus<T>(T::class.simpleName ?: "def").observeStickyForever(observer)
    }

    /**
     * remove observer
     * @param key key
     * @param observer Observer
     **/
    inline fun <reified T> removeObserver(key: String, observer: Observer<T>) {
        // The key must be the one used when observing, or the observer stays registered.
        getEventBus<T>(key ).removeObserver(observer)
    }

    /**
     * remove observer
     * @param observer Observer
     **/
    inline fun <reified T> removeObserver(observer: Observer<T>) {
        // The key is derived from T, so T must equal the type used in the matching observe call,
        // otherwise a different channel is targeted.
        getEventBus<T>(T::class.simpleName ?: "def").removeObserver(observer)
    }

    /*************************observe e*****************************/
}
