package com.amazon.ihm.richard.util;

import android.app.Dialog;

public final class UiUtils {

    private UiUtils() {
        // Not instantiable
    }

    /**
     * Dismisses the dialog if it isn't null. Always returns {@code null}.
     *
     * @param dialog Dialog to be dismissed.
     * @return {@code null}
     */
    public static <T extends Dialog> T dismissIfPresent(final T dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Returning null lets callers clear their field in one step: dialog =
        // dismissIfPresent(dialog).
        return null;
    }

    /**
     * Dismisses the old dialog if present and shows the given dialog.
     *
     * @param oldDialog The old dialog to dismiss and replace; may be <tt>null</tt>.
     * @param newDialog The dialog to show.
     * @return The <tt>newDialog</tt> reference for easy assignment to a var.
     */
    public static <T extends Dialog> T replaceDialog(Dialog oldDialog, T newDialog) {
        // The old dialog is dismissed first, so the two are never shown together; newDialog must
        // not be null.
        dismissIfPresent(oldDialog);

        newDialog.show();

        return newDialog;
    }
}
