package com.amazon.ihm.android.common;

@SuppressWarnings("all")

/**
 * Hand-written resource class for this library.
 */
public final class R {

    private R() {

    }

    public static final class string {
        public static final int default_currency_code = 2131755202;

        private string() {

        }
    }
}
