/*
 * Wraps an object in a JDK dynamic proxy, so that each call made through its interfaces is logged
 * with its arguments and then forwarded unchanged.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import com.caltanix.sdk.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A proxy of an object's interfaces that logs each call and then hands it to the object.
 */
public class AopInvocationHandler implements InvocationHandler {
    private static final String LOG_TAG = "AopInvocationHandler";
    private final Object target;

    private AopInvocationHandler(Object target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object target) {
        // Class.getInterfaces lists only the interfaces the target's own class declares, not
        // inherited ones. T must be one of them, or the caller's assignment throws
        // ClassCastException.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(), new AopInvocationHandler(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                target.getClass().getSimpleName() + "." + method.getName() + Arrays.toString(args == null ? new Object[0] : args));
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper makes callers of the proxy see the target's own
            // exception.
            throw e.getCause();
        }
    }
}
