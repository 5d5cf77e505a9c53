package com.caltanix.sdk.network.gateway;

/**
 * Business layer parsed from gateway {@link GatewayRawResponse}. When the gateway envelope has no {@code response_data},
 * fields are null and the whole envelope is retained as {@link GatewayRawResponse#rawJSON}.
 */
public final class GatewayBusinessLayer {

    /**
     * All five fields are null when the envelope has no response_data object. validate treats a
     * null responseStatus as success.
     */
    public final Integer responseStatus;
    public final String responseMessage;
    public final String uniContext;
    public final String uniCause;
    /** May be null if {@code data} is absent or JSON null. */
    public final Object businessDataJSON;

    public GatewayBusinessLayer(Integer responseStatus,
                               String responseMessage,
                               Object businessDataJSON) {
        this(responseStatus, responseMessage, null, null, businessDataJSON);
    }

    public GatewayBusinessLayer(Integer responseStatus,
                               String responseMessage,
                               String uniContext,
                               String uniCause,
                               Object businessDataJSON) {
        this.responseStatus = responseStatus;
        this.responseMessage = responseMessage;
        this.uniContext = uniContext;
        this.uniCause = uniCause;
        this.businessDataJSON = businessDataJSON;
    }

    /**
     * One shared instance backs every empty() call. All of its fields are final and null, so
     * callers cannot change what others see.
     */
    private static final GatewayBusinessLayer EMPTY =
            new GatewayBusinessLayer(null, null, null, null, null);

    public static GatewayBusinessLayer empty() {
        return EMPTY;
    }
}
