package com.caltanix.sdk.utils;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Loads the China media-channel core ({@code <package>.CGMediaCore}) named in the manifest. The
 * channel's classes ship inside the game's APK, so the "common jar" is the app's own class
 * loader: {@link #loadCommonJar} selects it and {@link #loadClass} instantiates from it.
 */
public class ClassLoader {

    private static final String TAG = "CGClassLoader";
    private static final ClassLoader INSTANCE = new ClassLoader();

    /**
     * Volatile so that a loader set by loadCommonJar on one thread is seen by loadClass on
     * another; it stays null until a context has been given.
     */
    private volatile java.lang.ClassLoader loader;

    private ClassLoader() {
    }

    /**
     * @return the shared instance
     */
    public static ClassLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Selects the class loader of the app's code.
     *
     * @param context any context of the app; null fails
     * @return whether a class loader is ready
     */
    public boolean loadCommonJar(Context context) {
        if (context == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadCommonJar: no context");
            return false;
        }
        loader = context.getClassLoader();
        return loader != null;
    }

    /**
     * Loads the class and returns its instance: the result of its static no-argument
     * {@code getInstance()} when it has one, otherwise a new instance from its no-argument
     * constructor.
     *
     * @param className the fully qualified class name
     * @param type      the type the instance must have
     * @return the instance, or null when the class is missing, has another type or cannot be
     *         instantiated (the reason is logged)
     */
    public <T> T loadClass(String className, Class<T> type) {
        try {
            // Before loadCommonJar has run, classes are looked up through the SDK's own class
            // loader instead.
            java.lang.ClassLoader classLoader = loader != null ? loader : ClassLoader.class.getClassLoader();
            // Passing true runs the class's static initializers here, so a failure in them ends in
            // the catch below as a null result.
            Class<?> clazz = Class.forName(className, true, classLoader);
            // The type is checked before anything is instantiated, so a class of the wrong type
            // never has its singleton or constructor run.
            if (!type.isAssignableFrom(clazz)) {
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, className + " is not a " + type.getName());
                return null;
            }
            Object instance;
            Method getInstance = null;
            try {
                // getMethod sees only public methods, inherited ones included.
                getInstance = clazz.getMethod("getInstance");
            } catch (NoSuchMethodException ignored) {
                // no singleton accessor: use the constructor
            }
            // An instance method named getInstance does not count as a singleton accessor; the
            // constructor is used instead.
            if (getInstance != null && Modifier.isStatic(getInstance.getModifiers())) {
                instance = getInstance.invoke(null);
            } else {
                instance = clazz.getDeclaredConstructor().newInstance();
            }
            return type.cast(instance);
        } catch (Throwable e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "loadClass " + className + " failed: " + e);
            return null;
        }
    }
}
