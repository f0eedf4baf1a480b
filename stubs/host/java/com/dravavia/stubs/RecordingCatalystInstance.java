// Stand-in for React Native's CatalystInstance, the bridge to the JavaScript engine, which can't run
// here: a java.lang.reflect.Proxy CatalystInstance for ReactContext.initializeWithInstance. Its queue
// threads (UI, native modules, JS) run work at once on the calling thread; getJSModule(c) hands back
// a proxy of the JavaScript module interface c that records each call (module, method, arguments)
// instead of sending it to JS; the Fabric UI manager resolves the views put in views and records
// its other calls; its event dispatcher hands each view event to a recording RCTModernEventEmitter,
// as React's dispatcher would. isDestroyed() is false until destroy().
package com.dravavia.stubs;

import android.view.View;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTModernEventEmitter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

public final class RecordingCatalystInstance {

    /** One call that native code made on a JavaScript module (or on the Fabric UI manager). */
    public static final class JsCall {
        public final Class<?> module;
        public final String method;
        public final List<Object> args;

        JsCall(Class<?> module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return module.getSimpleName() + "." + method + args;
        }
    }

    /** Told of each call as it is made. */
    public interface Listener {
        void onCall(JsCall call);
    }

    /** Every call made on the JavaScript modules and the UI manager, in order. */
    public final List<JsCall> calls = new CopyOnWriteArrayList<>();
    /** The views that the Fabric UI manager's resolveView finds, by React tag. */
    public final Map<Integer, View> views = new ConcurrentHashMap<>();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The CatalystInstance to hand to ReactContext.initializeWithInstance. */
    public final CatalystInstance instance;

    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private final MessageQueueThread queue = proxy(MessageQueueThread.class, this::onQueue);
    private final ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class,
            (method, args) -> method.getName().endsWith("Thread") ? queue : null);
    private final EventDispatcher eventDispatcher = proxy(EventDispatcher.class, (method, args) -> {
        if (method.getName().equals("dispatchEvent")) {
            ((Event<?>) args[0]).dispatchModern((RCTModernEventEmitter) jsModules.computeIfAbsent(RCTModernEventEmitter.class, this::jsModule));
        }
        return none(method.getReturnType());
    });
    private final UIManager uiManager = proxy(UIManager.class, (method, args) ->
            method.getName().equals("resolveView") ? views.get((Integer) args[0])
                    : method.getName().equals("getEventDispatcher") ? eventDispatcher : record(UIManager.class, method, args));
    private volatile boolean destroyed;

    public RecordingCatalystInstance() {
        instance = proxy(CatalystInstance.class, this::onInstance);
    }

    /** Makes a recording instance and initializes {@code context} with it. */
    public static RecordingCatalystInstance attach(ReactContext context) {
        RecordingCatalystInstance recorder = new RecordingCatalystInstance();
        context.initializeWithInstance(recorder.instance);
        return recorder;
    }

    private Object onInstance(Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                return queues;
            case "getJSModule":
                return jsModules.computeIfAbsent((Class<?>) args[0], this::jsModule);
            case "getJSIModule":
                return args[0] == JSIModuleType.UIManager ? uiManager : null;
            case "getNativeModules":
                return new ArrayList<>();
            case "isDestroyed":
                return destroyed;
            case "destroy":
                destroyed = true;
                return null;
            default:
                return none(method.getReturnType());
        }
    }

    private Object jsModule(Class<?> module) {
        return proxy(module, (method, args) -> record(module, method, args));
    }

    private Object record(Class<?> module, Method method, Object[] args) {
        JsCall call = new JsCall(module, method.getName(), args);
        calls.add(call);
        for (Listener listener : listeners) {
            listener.onCall(call);
        }
        return none(method.getReturnType());
    }

    private Object onQueue(Method method, Object[] args) {
        switch (method.getName()) {
            case "runOnQueue":
                ((Runnable) args[0]).run();
                return true;
            case "callOnQueue":
                FutureTask<?> task = new FutureTask<>((Callable<?>) args[0]);
                task.run();
                return task;
            case "isOnThread":
            case "isIdle":
                return true;
            default:
                return none(method.getReturnType());
        }
    }

    private interface Handler {
        Object invoke(Method method, Object[] args) throws Throwable;
    }

    /** A proxy of {@code type} whose calls go to {@code handler}, but for Object's own methods. */
    private static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler invocation = (self, method, args) -> {
            switch (method.getDeclaringClass() == Object.class ? method.getName() : "") {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " (recording stand-in)";
                default:
                    return handler.invoke(method, args);
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, invocation));
    }

    /** The value a method of this return type gives when there is nothing to give. */
    private static Object none(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
