package com.caltanix.sdk.caffeine;

import com.caltanix.sdk.BaseModule;

/**
 * Base of the push adapters (fcm, ...): each is a singleton with a static {@code getInstance()}
 * that CGCaffeine loads by name, initializes with its config block and forwards onStart and
 * onUserLogin to.
 */
public abstract class BaseCaffeineHelper extends BaseModule {

    /** Whether the adapter is ready (e.g. a push token was obtained). */
    protected boolean helperInitialized;
}
