// Stand-in for the Facebook SDK's com.facebook.CallbackManager (a sign-in service, not rebuilt here): what a login
// callback is registered with.
package com.facebook;

/**
 * Holds the callbacks of the Facebook SDK's flows.
 */
public interface CallbackManager {

    /** Makes callback managers. */
    final class Factory {
        private Factory() {
        }

        /** @return a new callback manager */
        public static CallbackManager create() {
            // Unlike Facebook's CallbackManager, this one has no onActivityResult.
            return new CallbackManager() {
            };
        }
    }
}
