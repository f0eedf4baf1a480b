/*
 * Runs work by id, either on a five-thread Java scheduler or as coroutines in a main-thread scope,
 * and records each started task in one of two concurrent maps keyed by that id. Callers get the id
 * back from launch, the run methods and the schedule methods, and pass it to cancel, isActive or
 * isDeath. The id comes from getId, which is the identity hash code of the submitted runnable or
 * block, so submitting the same object again reuses its slot. Entries leave the maps only through
 * cancel; a task that finishes on its own stays mapped and is reported as dead.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 线程池管理类
 * 1、为每一个任务创建id
 */
object ThreadHelper {
    private const val TAG = "ThreadHelper"
    private val TIME_UNIT = TimeUnit.MILLISECONDS

    //Java ScheduledExecutorService
    private val pool: ScheduledExecutorService = Executors.newScheduledThreadPool(5)
    /**
     * Holds the futures of timer tasks, and isDeath checks it before jobPool.
     */
    private val threadPool = ConcurrentHashMap<Int, ScheduledFuture<*>>()

    /**
     * Created on first use; a MainScope runs coroutines on the main thread unless a launch passes
     * another dispatcher.
     */
    val scope: CoroutineScope by lazy {
        MainScope()
    }
    /**
     * Holds the coroutine jobs started by runJob.
     */
    private val jobPool = ConcurrentHashMap<Int, Job>()

    /**
     * Identity hash codes of different objects can coincide, and then those tasks share one map
     * slot.
     */
    @JvmStatic
    fun getId(x: Any): Int {
        return System.identityHashCode(x)
    }

    /**
     *  根据id结束相对应的Java线程，和Kotilin协程
     */
    @JvmStatic
    fun cancel(id: Int): Boolean {
        // cancel(true) also interrupts the worker thread if the task is running at that moment.
        threadPool.remove(id)?.apply {
            GNSmartLog.d(
                TAG, "停止任务:$id 当前状态:isDone($isDone),停止结果:(${
                    cancel(true)
                })"
            )
        }
        jobPool.remove(id)?.apply {
            // Read before cancelling, so the log shows whether the job was still running when it
            // was stopped.
            val isActive = isActive
            cancel("主动停止").apply {
                GNSmartLog.d(TAG, "停止协程:$id 当前状态:isActive($isActive),停止结果:($this)")
            }
        }
        // Returns true whether or not the id was found in either map.
        return true
    }

    //强制停止正在执行的
    fun stop(runnable: Runnable) {
        cancel(ObjectTool.getIdentityHashCode(runnable))
    }


    @JvmStatic
    fun isActive(id: Int): Boolean {
        return !isDeath(id)
    }

    // Receiver forms for callers that write id.isActive() and id.cancel().
    @JvmName("isActiveId") fun Int.isActive() = isActive(this)
    /**
     * Both receiver forms need a JvmName, because on the JVM they would otherwise have the same
     * signatures as isActive(Int) and cancel(Int).
     */
    @JvmName("cancelId") fun Int.cancel() = cancel(this)

    /**
     * 根据id判断是否停止
     */
    @JvmStatic
    fun isDeath(id: Int): Boolean {
        // A future counts as dead once it is cancelled or done, and a periodic task is done only
        // after cancellation or an exception in one of its runs. An id found in neither map, such
        // as one already cancelled, returns true.
        threadPool[id]?.run {
            return isCancelled || isDone
        }
        jobPool[id]?.run {
            return !isActive
        }
        return true
    }

    @JvmStatic
    fun runDefault(runnable: Runnable) =
        runJob(getId(runnable), Dispatchers.Default) { runnable.run() }

    /**
     * 非阻塞线程
     */
    @Deprecated("不要在使用了", replaceWith = ReplaceWith("launch()"))
    fun go(block: suspend CoroutineScope.() -> Unit) {
        runJob(getId(block), Dispatchers.Main, block = block)
    }

    @JvmStatic
    fun runIO(runnable: Runnable) {
        runJob(getId(runnable), Dispatchers.IO) { runnable.run() }
    }

    @JvmStatic
    fun runMain(runnable: Runnable) {
        runJob(getId(runnable), Dispatchers.Main) { runnable.run() }
    }

    @JvmStatic
    fun launch(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Int {
        return runJob(getId(block), context, start, block)
    }

    private fun runJob(
        id: Int,
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Int {
        // With an empty context the job runs on the main thread. A new job under an id already in
        // jobPool replaces the old entry without cancelling the old job.
        jobPool[id] = scope.launch(context, start, block)
        return id
    }

    /**
     * 周期性执行(固定频率)
     * @param period 执行间隔
     */
    @JvmStatic
    @JvmOverloads
    fun scheduleAtFixedRate(
        command: Runnable,
        initialDelay: Long,
        period: Long,
        id: Int = getId(command)
    ): Int {
        // Cancelling first stops any earlier task under the same id, so rescheduling the same
        // runnable does not leave two copies running; all times are in milliseconds.
        cancel(id)
        val scheduledFuture = pool.scheduleAtFixedRate(
            command,
            initialDelay,
            period,
            TIME_UNIT
        )
        threadPool[id] = scheduledFuture
        return id
    }

    /**
     * 周期性执行（固定延迟）
     * @param period 每次运行完等待时间多少开始运行
     */
    @JvmStatic
    @JvmOverloads
    fun scheduleWithFixedDelay(
        command: Runnable,
        initialDelay: Long,
        period: Long,
        id: Int = getId(command)
    ): Int {
        cancel(id)
        val scheduledFuture =
            pool.scheduleWithFixedDelay(command, initialDelay, period, TIME_UNIT)
        threadPool[id] = scheduledFuture
        return id
    }

    /**
     * 在未来的某一个时间点执行延迟
     */
    @JvmStatic
    fun schedule(runnable: Runnable, delay: Long = 10): Int {
        val id = getId(runnable)
        // Unlike the periodic methods, this does not cancel an earlier task under the same id; the
        // delay is in milliseconds, 10 ms by default.
        val schedule = pool.schedule(runnable, delay, TIME_UNIT)
        threadPool[id] = schedule
        return id
    }

}

/**
 * Starts a coroutine through ThreadHelper (on the main thread unless a context says otherwise)
 * and returns its id.
 */
fun launch(context: CoroutineContext = Dispatchers.Main, block: suspend CoroutineScope.() -> Unit) =
    ThreadHelper.launch(context, block = block)
