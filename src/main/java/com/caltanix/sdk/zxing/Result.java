package com.caltanix.sdk.zxing;

/**
 * What the QR scanner read from a code.
 */
public final class Result {

    /**
     * Holds the text as given, null included.
     */
    private final String text;

    /**
     * Wraps the text read from a code.
     */
    public Result(String text) {
        this.text = text;
    }

    /**
     * Returns the text the code holds.
     */
    public String getText() {
        return text;
    }
}
