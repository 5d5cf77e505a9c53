package com.caltanix.sdk.firebase;

import com.caltanix.sdk.BaseModule;

/**
 * Base of the firebase adapters (dynamiclink, ...): each is a singleton with a static
 * {@code getInstance()} that CGFirebase loads by name, initializes with its config block and
 * forwards the lifecycle hooks to.
 */
public abstract class BaseFirebaseHelper extends BaseModule {
}
