package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes that are reached by reflection or by name (modules, callbacks, beans), so a
 * shrinker rule can keep them and their members as they are.
 */
public interface Proguard {
}
