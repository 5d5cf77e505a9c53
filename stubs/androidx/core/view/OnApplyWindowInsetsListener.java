// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (androidx.core is served only as an
// aar whose classes need generated R classes).
package androidx.core.view;

import android.view.View;

/**
 * Receives a view's window insets; returns the insets to pass on.
 */
public interface OnApplyWindowInsetsListener {
    /**
     * @param v      the view the listener is set on.
     * @param insets the insets applied to it.
     * @return the insets left for the view's children.
     */
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
