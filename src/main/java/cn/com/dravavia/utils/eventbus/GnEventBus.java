package cn.com.dravavia.utils.eventbus;

import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.jeremyliao.liveeventbus.core.Observable;

/**
 * 事件订阅与发布
 */
public class GnEventBus {
    /**
     * 获取一个响应式订阅者
     */
    private static <T> Observable<T> getBus(String topic){
        // Every call looks the topic up again, so posters and observers meet only when they pass
        // exactly the same topic string. T is not checked against the values sent.
        return LiveEventBus.get(topic);
    }

    /**
     * 直接发送数据给订阅者
     * @param topic 话题（Key）
     * @param value 数据（Value）
     */
    public static <T> void post(String topic,T value){
        getBus(topic).post(value);
    }

    /**
     * 直接发送数据给订阅者 发送跨进程数据
     * @param topic 话题（Key）
     * @param value 数据（Value）
     */
    public static <T> void postAcrossProcess(String topic,T value){
        getBus(topic).postAcrossProcess(value);
    }

    /**
     * 延迟发送数据给订阅者
     * @param topic 话题（Key）
     * @param value 数据（Value）
     */
    public static <T> void postDelay(String topic,T value,long delay){
        getBus(topic).postDelay(value,delay);
    }

    /**
     * 有序发送数据
     * @param topic 话题（Key）
     * @param value 数据（Value）
     */
    public static <T> void postOrderly(String topic,T value){
        getBus(topic).postOrderly(value);
    }

    /**
     * 数据监听 不绑定生命周期
     * @param topic 话题（Key）
     * @param observer 监听者
     */
    public static <T> void observeForever(String topic,androidx.lifecycle.Observer<T> observer){
        // This observer is not tied to a lifecycle. It stays registered until removeObserver is
        // called with the same topic and the same observer instance.
        GnEventBus.<T>getBus(topic).observeForever(observer);
    }


    /**
     * 移除数据监听
     * @param topic 话题（Key）
     * @param observer 监听者
     */
    public static void removeObserver(String topic,androidx.lifecycle.Observer observer){
        getBus(topic).removeObserver(observer);
    }
}
