package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods by name, for optional parts of the SDK that may be absent from a build (helpers,
 * Firebase, ad SDKs ...). No method throws: a missing class or method, a wrong argument or an
 * exception thrown by the called method is logged and the result is null, so a caller cannot tell
 * a failure from a void or null-returning method.
 *
 * <p>Parameter types: when {@code parameterTypes} is given, the method is looked up with exactly
 * those types. When it is null, the method is picked by name and number of arguments (the first
 * match whose parameters accept the arguments).
 */
public class ReflectionUtils {

    /**
     * Methods that are not public need setAccessible first; otherwise invoke throws
     * IllegalAccessException, which is caught and logged here as a failed call.
     */
    private static final String TAG = "ReflectionUtils";

    private ReflectionUtils() {
    }

    /**
     * Calls a public static method.
     *
     * @param className      the fully qualified class name
     * @param methodName     the method name
     * @param parameterTypes the parameter types, or null to match by arguments
     * @param args           the arguments
     * @return the method's result, or null on any failure
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            // publicOnly is true, so only public methods are searched, either declared or
            // inherited. A non-public static method is reported as missing rather than called.
            Method method = findMethod(clazz, methodName, parameterTypes, args, true);
            // The receiver is ignored for a static method. If the argument count or types do not
            // fit, invoke throws, and the catch below turns that into null.
            return method.invoke(null, args);
        } catch (Throwable e) {
            logFailure(className, methodName, e);
            return null;
        }
    }

    /**
     * Calls a static method of any visibility (made accessible first).
     *
     * @param className      the fully qualified class name
     * @param methodName     the method name
     * @param parameterTypes the parameter types, or null to match by arguments
     * @param args           the arguments
     * @return the method's result, or null on any failure
     */
    public static Object invokePrivateStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findMethod(clazz, methodName, parameterTypes, args, false);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable e) {
            logFailure(className, methodName, e);
            return null;
        }
    }

    /**
     * Calls an instance method of the class's singleton: the object returned by the class's
     * static no-argument {@code getInstance()}.
     *
     * @param className      the fully qualified class name
     * @param methodName     the method name
     * @param parameterTypes the parameter types, or null to match by arguments
     * @param args           the arguments
     * @return the method's result, or null on any failure (also when the class has no
     *         {@code getInstance()} or it returns null)
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        // The empty type array requires a getInstance with no parameters. A getInstance overload
        // that takes arguments is never picked.
        Object instance = invokeStaticMethod(className, "getInstance", new Class<?>[0]);
        if (instance == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "no instance of " + className + " for " + methodName);
            return null;
        }
        return invokeInstanceMethod(instance, methodName, parameterTypes, args);
    }

    /**
     * Calls an instance method on the target: a public method (declared or inherited), or
     * else a method of any visibility declared by the target's class or a superclass.
     *
     * @param target         the object; null gives null
     * @param methodName     the method name
     * @param parameterTypes the parameter types, or null to match by arguments
     * @param args           the arguments
     * @return the method's result, or null on any failure
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "invokeInstanceMethod " + methodName + " on null target");
            return null;
        }
        try {
            Method method = findMethod(target.getClass(), methodName, parameterTypes, args, false);
            // A public method on a non-public class also needs setAccessible, or invoke throws
            // IllegalAccessException. This covers a public method reached through the runtime
            // class of a private or package-private implementation.
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            return method.invoke(target, args);
        } catch (Throwable e) {
            // The target is known to be non-null here, so getClass() cannot throw inside the
            // handler.
            logFailure(target.getClass().getName(), methodName, e);
            return null;
        }
    }

    /**
     * Public methods first (declared or inherited); unless {@code publicOnly}, then declared
     * methods of the class and its superclasses.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>[] types, Object[] args, boolean publicOnly)
            throws NoSuchMethodException {
        if (types != null) {
            try {
                // getMethod finds public methods, inherited ones included. Non-public methods are
                // searched only when publicOnly is false.
                return clazz.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                if (publicOnly) {
                    throw e;
                }
            }
            // getDeclaredMethod sees only the methods of its own class, so the walk climbs the
            // superclasses until Object's parent, which is null.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException ignored) {
                    // try the superclass
                }
            }
            throw new NoSuchMethodException(clazz.getName() + "." + name);
        }
        // Matching goes by name and argument count, and the first hit wins. getMethods returns
        // methods in no particular order, so same-arity overloads that both accept the arguments
        // may resolve to either one.
        for (Method m : clazz.getMethods()) {
            if (matches(m, name, args)) {
                return m;
            }
        }
        if (!publicOnly) {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (matches(m, name, args)) {
                        return m;
                    }
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    private static boolean matches(Method m, String name, Object[] args) {
        if (!m.getName().equals(name)) {
            return false;
        }
        Class<?>[] params = m.getParameterTypes();
        // A caller passing (Object[]) null gets the null array itself as args. It counts here as
        // zero arguments.
        int count = args == null ? 0 : args.length;
        if (params.length != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // isInstance is always false for a primitive class, so an Integer argument is tested
            // against Integer for an int parameter. There is no widening: an Integer does not
            // match a long parameter.
            if (args[i] != null && !wrap(params[i]).isInstance(args[i])) {
                return false;
            }
            // A null argument cannot be unboxed into a primitive parameter, so such a method is
            // not a match.
            if (args[i] == null && params[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Only void.class gets here, and a parameter type is never void.
        return Void.class;
    }

    private static void logFailure(String className, String methodName, Throwable e) {
        // InvocationTargetException wraps whatever the called method threw. The cause is logged so
        // the message shows the real exception.
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        LogUtil.terminal(LogUtil.LogType.d, null, TAG,
                String.format("%s.%s failed: %s", className, methodName, cause));
    }
}
