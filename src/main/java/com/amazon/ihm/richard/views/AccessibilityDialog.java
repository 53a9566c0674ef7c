/*
 * A Dialog with the two standard constructors whose only change is how it fills accessibility
 * events.
 */
package com.amazon.ihm.richard.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.accessibility.AccessibilityEvent;

/**
 * An Android Dialog implementation that ignores all accessibility requests.
 */
public class AccessibilityDialog extends Dialog {
    public AccessibilityDialog(@NonNull Context context) {
        super(context);
    }

    public AccessibilityDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Returning true without calling super marks the event as handled, so nothing the
        // superclass would add to it is added.
        return true;
    }
}
