// Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core is served only as an aar
// whose classes need generated R classes). A thin wrapper on the framework's WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

/**
 * Wraps the framework's {@link WindowInsets}.
 */
public class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /** @return the insets wrapped. */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        // Accepts null, unlike androidx, which rejects it.
        return new WindowInsetsCompat(insets);
    }

    /** @return the framework insets. */
    public WindowInsets toWindowInsets() {
        return insets;
    }
}
