package com.caltanix.sdk.utils.notch;

/**
 * Insets in pixels that keep content clear of the display cutout, one per screen edge.
 */
public class DisplayMarginSize {
    /**
     * All fields are final, so an instance never changes after it is built and callers can share
     * it.
     */
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * @param left   left inset in px.
     * @param top    top inset in px.
     * @param right  right inset in px.
     * @param bottom bottom inset in px.
     */
    public DisplayMarginSize(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** @return the left inset in px. */
    public int getLeft() {
        return left;
    }

    /** @return the top inset in px. */
    public int getTop() {
        return top;
    }

    /** @return the right inset in px. */
    public int getRight() {
        return right;
    }

    /** @return the bottom inset in px (the name is spelled as its callers call it). */
    public int getBootom() {
        return bottom;
    }

    @Override
    public String toString() {
        // Used for log lines; the key reads "bottom" even though the getter is spelled getBootom.
        return "DisplayMarginSize{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
    }
}
