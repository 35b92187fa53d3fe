/*
 * Wraps common View and Context calls so each does nothing, or returns null, 0 or false, when the
 * view or context it needs is null. Callers can therefore pass views that may be missing from a
 * layout without checking them first.
 */
package common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Null-safe view shortcuts.
 */
public final class ViewHelper {
    private ViewHelper() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Returns the view it was given, so a lookup and a listener can be chained in one expression.
     */
    public static <T extends View> T setOnClickListener(T view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public static <T extends View> T findViewById(View parent, int id) {
        // The result type is inferred at the call site, so a view of another type fails only where
        // the result is used, with a ClassCastException.
        return parent != null ? parent.findViewById(id) : null;
    }

    public static int getColor(Context context, int colorRes) {
        // A null context gives 0, which as a colour is fully transparent.
        return context != null ? context.getColor(colorRes) : 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null && permission != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void startAnimation(View view, Context context, int animRes, long duration, long startOffset) {
        if (view != null && context != null) {
            Animation animation = AnimationUtils.loadAnimation(context, animRes);
            // The given duration and start offset replace those in the animation resource.
            animation.setDuration(duration);
            animation.setStartOffset(startOffset);
            view.startAnimation(animation);
        }
    }

    public static void stopAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    public static void startMarquee(TextView view) {
        if (view != null) {
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the scroll forever. The marquee only runs on a selected view, hence
            // setSelected(true).
            view.setMarqueeRepeatLimit(-1);
            view.setSelected(true);
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null && listener != null) {
            // Removes the listener through the view's current tree observer.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
