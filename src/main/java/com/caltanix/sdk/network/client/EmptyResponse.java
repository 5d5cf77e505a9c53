/*
 * Final class with no members; Class<EmptyResponse> can serve as a response type.
 */
package com.caltanix.sdk.network.client;

public final class EmptyResponse {
}
