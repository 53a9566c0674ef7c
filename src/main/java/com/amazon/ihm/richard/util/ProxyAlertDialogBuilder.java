/*
 * Wraps one of two alert-dialog builders behind a single chainable API: the AppCompat builder in
 * normal runs, or the framework builder when the Robolectric classes are found on the classpath.
 * The choice is made once per instance in the constructor. Every setter and create then forwards
 * to whichever builder was made, and the setters return this so calls chain as with a real
 * builder. show builds the dialog through create, displays it, and hands it back to the caller.
 */
package com.amazon.ihm.richard.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * An {@link AlertDialog.Builder} that also functions in Robolectric unit tests.
 *
 * When running under Robolectric the framework's {@link android.app.AlertDialog.Builder} is used
 * instead of the AppCompat {@link AlertDialog.Builder}.
 */
public class ProxyAlertDialogBuilder {

    /**
     * Cached probe result: null until the first check, then kept for the rest of the process, so
     * the class lookup is not repeated for each new builder.
     */
    private static Boolean isRobolectricTest;

    /**
     * @return {@code true} if this is an instrumented Robolectric unit test.
     */
    public static boolean isARobolectricUnitTest() {
        // Loading the class by name succeeds only when the Robolectric library is on the
        // classpath, and a ClassNotFoundException marks a normal run; the boxed result is unboxed
        // on return.
        if (isRobolectricTest == null) {
            try {
                Class.forName("org.robolectric.Robolectric");
                isRobolectricTest = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                isRobolectricTest = Boolean.FALSE;
            }
        }

        return isRobolectricTest;
    }

    /**
     * Exactly one of these two is non-null, fixed in the constructor; every method below tests
     * builder first and otherwise uses legacyBuilder, so the null one is never dereferenced.
     */
    private final AlertDialog.Builder builder;
    private final android.app.AlertDialog.Builder legacyBuilder;

    public ProxyAlertDialogBuilder(Context context) {
        // The same context goes to whichever builder is chosen; under Robolectric the AppCompat
        // builder is never constructed at all.
        if (isARobolectricUnitTest()) {
            this.builder = null;
            this.legacyBuilder = new android.app.AlertDialog.Builder(context);
        } else {
            this.builder = new AlertDialog.Builder(context);
            this.legacyBuilder = null;
        }
    }

    public Context getContext() {
        if (builder != null) {
            return builder.getContext();
        } else {
            return legacyBuilder.getContext();
        }
    }

    /**
     * The resource-id and CharSequence overloads for title, message and each button pass their
     * arguments unchanged to the matching builder method.
     */
    public ProxyAlertDialogBuilder setTitle(int titleId) {
        if (builder != null) {
            builder.setTitle(titleId);
        } else {
            legacyBuilder.setTitle(titleId);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setTitle(CharSequence title) {
        if (builder != null) {
            builder.setTitle(title);
        } else {
            legacyBuilder.setTitle(title);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setMessage(int  messageId) {
        if (builder != null) {
            builder.setMessage(messageId);
        } else {
            legacyBuilder.setMessage(messageId);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setMessage(CharSequence message) {
        if (builder != null) {
            builder.setMessage(message);
        } else {
            legacyBuilder.setMessage(message);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setPositiveButton(int textId,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setPositiveButton(textId, listener);
        } else {
            legacyBuilder.setPositiveButton(textId, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setPositiveButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setPositiveButton(text, listener);
        } else {
            legacyBuilder.setPositiveButton(text, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setNegativeButton(int textId,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setNegativeButton(textId, listener);
        } else {
            legacyBuilder.setNegativeButton(textId, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setNegativeButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setNegativeButton(text, listener);
        } else {
            legacyBuilder.setNegativeButton(text, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setNeutralButton(int textId,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setNeutralButton(textId, listener);
        } else {
            legacyBuilder.setNeutralButton(textId, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setNeutralButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setNeutralButton(text, listener);
        } else {
            legacyBuilder.setNeutralButton(text, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setCancelable(boolean cancelable) {
        if (builder != null) {
            builder.setCancelable(cancelable);
        } else {
            legacyBuilder.setCancelable(cancelable);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (builder != null) {
            builder.setOnCancelListener(listener);
        } else {
            legacyBuilder.setOnCancelListener(listener);
        }
        return this;
    }

    /**
     * Items and a custom view are forwarded as given; how they combine with a message is left to
     * the underlying builder.
     */
    public ProxyAlertDialogBuilder setItems(CharSequence[] items,
            DialogInterface.OnClickListener listener) {
        if (builder != null) {
            builder.setItems(items, listener);
        } else {
            legacyBuilder.setItems(items, listener);
        }
        return this;
    }

    public ProxyAlertDialogBuilder setView(View view) {
        if (builder != null) {
            builder.setView(view);
        } else {
            legacyBuilder.setView(view);
        }
        return this;
    }

    /**
     * Returns the common Dialog supertype, since the two builders produce different AlertDialog
     * classes.
     */
    public Dialog create() {
        if (builder != null) {
            return builder.create();
        } else {
            return legacyBuilder.create();
        }
    }

    /**
     * Each call creates a fresh dialog from the current settings before showing it, so calling
     * show twice yields two separate dialogs.
     */
    public Dialog show() {
        Dialog dialog = create();
        dialog.show();
        return dialog;
    }
}
