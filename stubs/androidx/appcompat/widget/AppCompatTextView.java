// Stand-in for androidx.appcompat.widget.AppCompatTextView (appcompat is served only as an aar
// whose classes need generated R classes). A thin TextView with the constructors callers use.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A plain framework TextView under the appcompat name.
 */
public class AppCompatTextView extends TextView {

    /** @param context the view's context. */
    public AppCompatTextView(Context context) {
        // Unlike appcompat's class, no background tinting or compat auto-sizing.
        super(context);
    }

    /**
     * @param context the view's context.
     * @param attrs   its XML attributes.
     */
    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the view's context.
     * @param attrs        its XML attributes.
     * @param defStyleAttr its default style attribute.
     */
    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
