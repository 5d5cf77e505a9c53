/*
 * Keeps one instance per service class in a static concurrent map. register stores or replaces an
 * instance and ignores a null class or instance. get returns the stored instance, or null when
 * none is stored.
 */
package com.caltanix.sdk.service;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final ConcurrentHashMap<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceManager(){}

    public static <T> void register(Class<T> serviceClass, T serviceInstance) {
        if (serviceClass == null || serviceInstance == null) {
            return;
        }
        SERVICES.put(serviceClass, serviceInstance);

    }

    public static <T> T get(Class<T> serviceClass) {
        T instance = (T)SERVICES.get(serviceClass);
        return instance;
    }

}
