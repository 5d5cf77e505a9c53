// Stand-in for androidx.core.view.ViewCompat (androidx.core is served only as an aar whose
// classes need generated R classes). Only the member callers use, on the framework's View.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

/**
 * Helpers on {@link View}.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    /**
     * Sets (or, with null, clears) the view's window insets listener.
     */
    public static void setOnApplyWindowInsetsListener(View v, final OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            v.setOnApplyWindowInsetsListener(null);
            return;
        }
        // Unlike androidx, no API 21 check; calls the framework directly.
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                WindowInsetsCompat result = listener.onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets));
                return result == null ? null : result.toWindowInsets();
            }
        });
    }
}
