package com.caltanix.sdk.dynamicproxy.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on an interface method that is called through {@link AopInvocationHandler}: each call is
 * logged under the given module and tag, and also sent to RUM when needRumReport is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CGApiAnnotation {

    /**
     * @return module name of the log, e.g. "firebase"
     */
    String moduleName();

    /**
     * @return tag of the log, usually the helper class name
     */
    String logTag();

    /**
     * @return true to send the call record to RUM as well
     */
    boolean needRumReport() default false;
}
