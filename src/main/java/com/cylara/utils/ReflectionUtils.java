/*
 * Loads classes and finds and invokes methods by name through reflection, caching each lookup in
 * concurrent maps. A method matches on name, static-ness and argument count, and each argument's
 * runtime class must be assignable to its parameter or be the wrapper of a primitive parameter.
 * The first match found while walking from the class up through its superclasses wins. Cache keys
 * hold only class name, method name and argument count, so later calls with different argument
 * types reuse the method cached first.
 */
package com.cylara.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract public class ReflectionUtils {
    private static final Map classCache = new ConcurrentHashMap<String, Class>();
    private static final Map methodCache = new ConcurrentHashMap<String, Method>();
    private static final Map pendingCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * Example: invokeStatic(SystemProperties, "get", "k", "") gives the key
     * "android.os.SystemProperties#get#2".
     */
    private static String methodKey(Class cls, String methodName, Object... args) {
        return cls.getName() + "#" + methodName + "#" + args.length;
    }

    /**
     * Only exact primitive and wrapper pairs match, with no widening; an Integer argument won't
     * match a long parameter.
     */
    private static boolean isPrimitiveWrapper(Class<?> clsP, Class<?> clsW) {
        return (clsP == byte.class && clsW == Byte.class)
                || (clsP == short.class && clsW == Short.class)
                || (clsP == char.class && clsW == Character.class)
                || (clsP == int.class && clsW == Integer.class)
                || (clsP == long.class && clsW == Long.class)
                || (clsP == float.class && clsW == Float.class)
                || (clsP == double.class && clsW == Double.class)
                || (clsP == boolean.class && clsW == Boolean.class);
    }

    private static boolean argsMatch(Class<?>[] parameterTypes, Object... args) {
        if (parameterTypes.length == args.length) {
            for (int i = 0; i < args.length; i++) {
                Class<?> clsP = parameterTypes[i];
                // Arguments can't be null, since getClass on a null element throws
                // NullPointerException.
                Class<?> clsW = args[i].getClass();
                if (isPrimitiveWrapper(clsP, clsW) || parameterTypes[i].isAssignableFrom(args[i].getClass()))
                    continue;
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    private static Method findMethod(Class<?> cls, String methodName, boolean bStatic, Object... args) {
        // getDeclaredMethods includes private methods but no interface methods. Among overloads
        // with the same argument count, the first one it returns wins.
        for (Class<?> searchType = cls; searchType != null; searchType = searchType.getSuperclass()) {
            for (Method method : searchType.getDeclaredMethods()) {
                boolean mStatic = Modifier.isStatic(method.getModifiers());
                if (method.getName().equals(methodName)) {
                    // Static-ness must agree, so invokeStatic never picks an instance method of
                    // the same name and arity.
                    if ((bStatic && mStatic) || (!bStatic && !mStatic)) {
                        if (argsMatch(method.getParameterTypes(), args)) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Object invokeInstance(Object instance, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> instanceCls = instance.getClass();
        String tag = methodKey(instanceCls, methodName, args);
        Method method = (Method) methodCache.get(tag);
        if (method == null) {
            if (null != (method = findMethod(instanceCls, methodName, false, args))) {
                methodCache.put(tag, method);
            }
        }
        if (method != null) {
            // Needed so non-public declared methods can be called; exceptions thrown by the target
            // arrive wrapped in InvocationTargetException.
            method.setAccessible(true);
            return method.invoke(instance, args);
        } else {
            // Example message: "android.os.SystemProperties#get#2, args: [k, ]".
            throw new NoSuchMethodException(tag + ", args: " + Arrays.toString(args));
        }
    }

    public static Object invokeStatic(Class<?> instanceCls, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String tag = methodKey(instanceCls, methodName, args);
        Method method = (Method) methodCache.get(tag);
        if (method == null) {
            if (null != (method = findMethod(instanceCls, methodName, true, args))) {
                methodCache.put(tag, method);
            }
        }
        if (method != null) {
            method.setAccessible(true);
            return method.invoke(null, args);
        } else {
            throw new NoSuchMethodException(tag + ", args: " + Arrays.toString(args));
        }
    }

    public static Class<?> loadClass(String clsName) throws ClassNotFoundException {
        Class<?> cls = (Class<?>) classCache.get(clsName);
        if (cls == null) {
            // Class.forName also initializes the class. Two threads may both load it before either
            // caches it, and the later put simply overwrites the entry.
            cls = Class.forName(clsName);
            classCache.put(clsName, cls);
        }
        return cls;
    }
}
