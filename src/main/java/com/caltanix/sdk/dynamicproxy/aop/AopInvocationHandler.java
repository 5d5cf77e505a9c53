package com.caltanix.sdk.dynamicproxy.aop;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps an object in a dynamic proxy over its interfaces. Calls to interface methods carrying
 * {@link CGApiAnnotation} are logged (and RUM-reported when asked) before they are passed on to
 * the object; every other call is passed on unchanged.
 */
public class AopInvocationHandler implements InvocationHandler {

    private final Object target;

    private AopInvocationHandler(Object target) {
        this.target = target;
    }

    /**
     * Creates a proxy implementing every interface of the target's class and its superclasses.
     * The result is typed by the assignment, which must be one of those interfaces.
     *
     * @param target the object that serves the calls
     * @param <T>    an interface the target implements
     * @return the proxy
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object target) {
        // The LinkedHashSet drops an interface repeated along the hierarchy, which
        // Proxy.newProxyInstance would reject as a duplicate, and keeps declaration order.
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            Collections.addAll(interfaces, cls.getInterfaces());
        }
        // If the class has no interfaces, the proxy implements none, and the assignment to T fails
        // with ClassCastException.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new AopInvocationHandler(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The annotation is read from the interface method the call came through; annotations on
        // the target's own implementation are not seen.
        CGApiAnnotation api = method.getAnnotation(CGApiAnnotation.class);
        if (api != null) {
            log(api, method, args, CGLog.LogLevel.d, "call " + method.getName());
        }
        try {
            // Unannotated calls, including toString, equals and hashCode, go straight to the
            // target without a log line.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the target's own exception lets callers see it as if there were no proxy.
            // Throwing the wrapper would show up as UndeclaredThrowableException.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (api != null) {
                log(api, method, args, CGLog.LogLevel.e, method.getName() + " failed: " + cause);
            }
            throw cause;
        }
    }

    private static void log(CGApiAnnotation api, Method method, Object[] args, CGLog.LogLevel level, String logs) {
        // Arguments are logged through their toString, so whatever is passed to an annotated
        // method ends up in the log.
        LogUtil.terminal(new CGNormalReportLog.Builder(api.logTag(), api.moduleName())
                .logType(api.needRumReport() ? CGLog.LogType.rum : null)
                .logLevel(level)
                .methodName(method.getName())
                .eventParams(args == null ? "" : Arrays.toString(args))
                .logs(logs)
                .build());
    }
}
