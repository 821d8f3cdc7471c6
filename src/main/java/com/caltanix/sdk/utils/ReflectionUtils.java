package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls that reach classes by name.
 */
public class ReflectionUtils {
    /**
     * Invokes a public static method; the parameter types are the classes of the arguments.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object[] arguments = args == null ? new Object[0] : args;
        Class<?>[] types = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            types[i] = arguments[i].getClass();
        }
        return Class.forName(className).getMethod(methodName, types).invoke(null, arguments);
    }
}
