/*
 * Tracks pending asynchronous callbacks for React Native calls by id. Creating a Work registers it
 * in workPool under its id and in typePool under its type. onComplete or remove later takes it
 * out, and onComplete calls its listener with the code and data. Type groups let a caller refuse a
 * new job while one of the same type is pending, or drop all jobs of one type.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.listener.CompleteListener
import cn.com.dravavia.utils.log.GNSmartLog

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlin.random.Random

/**
 * 管理RN回调 异步状态
 */
object GNAffairsManager {
    private const val TAG = "GN_AFFAIRS"
    private val workPool = ConcurrentHashMap<String, Work>()
    private val typePool = ConcurrentHashMap<String, MutableSet<String>>()

    @JvmStatic
    fun put(work: CompleteListener) = put(getId(), work)

    @JvmStatic
    fun put(id: String, job: CompleteListener) = put(id, "default", job)

    @JvmStatic
    fun put(id: String, type: String, job: CompleteListener) = Work(id, job, type).id

    //该类型只能有一个任务 已有任务时不再添加
    @JvmStatic
    fun putWithEngross(type: String, work: CompleteListener) = putWithEngross(getId(), type, work)

    //该类型只能有一个任务 已有任务时不再添加
    @JvmStatic
    fun putWithEngross(id: String, type: String, work: CompleteListener) =
        typePool[type].let { typeList ->
            if (typeList.isNullOrEmpty()) {
                // A job is stored only when no id of this type is pending; otherwise an empty
                // string is returned instead of an id.
                put(id, type, work)
            } else {
                GNSmartLog.d(TAG, "任务已被独占")
                ""
            }
        }

    @JvmStatic
    fun onComplete(msgId: String, code: Int, data: String) {
        // Because the work is removed first, a second completion for the same id finds nothing and
        // does not call the listener again.
        val work = workPool.remove(msgId)
        work?.finish(code, data)
    }

    @JvmStatic
    fun isActive(id: String): Boolean {
        return workPool.containsKey(id)
    }

    @JvmStatic
    fun remove(id: String): CompleteListener? {
        val work = workPool.remove(id)
        work?.let { typePool[it.type]?.remove(id) }
        return work?.job
    }

    //删除一种类型的任务
    @JvmStatic
    fun removeWithType(type: String) {
        workPool.values.forEach {
            if (it.type == type) {
                remove(it.id)
            }
        }
    }

    private fun getId(): String {
        return "bull_${System.currentTimeMillis()}_${Random.nextInt(100)}"
    }

    fun CompleteListener.wait() = put(this)

    //该类型只能有一个任务 已有任务时不再添加
    fun CompleteListener.engross(type: String) = putWithEngross(type, this)

    fun String.finish(code: Int, data: String = "") {
        onComplete(this, code, data)
    }

    fun String.removeWork() = remove(this)

    class Work(
        val id: String,
        val job: CompleteListener,
        val type: String = "default",
        val create: Long = System.currentTimeMillis()
    ) {
        init {
            // Registration happens in the constructor, so constructing a Work adds it to both
            // pools.
            workPool[id] = this
            typePool.getOrPut(type) {
                Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
            }.add(id)
        }

        @Synchronized
        fun finish(code: Int, data: String) {
            GNSmartLog.d(TAG, "完成任务${type} 耗时${System.currentTimeMillis() - create}ms")
            typePool[type]?.remove(id)
            workPool.remove(id)
            job.onComplete(code, data)
        }
    }
}
