package com.caltanix.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public SDK API method and names the API class it belongs to, e.g.
 * {@code @ApiAnnotation(clazz = "CGSdk")}. Kept at run time so tools can list the APIs by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiAnnotation {

    /**
     * @return the name of the API class, e.g. "CGSdk" or "CGAccount"
     */
    String clazz();
}
