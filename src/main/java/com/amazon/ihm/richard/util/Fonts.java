package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.amazon.ihm.android.common.StricterMode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides simple methods to load fonts from the app's assets
 * and apply them to text views. Loaded typefaces are cached by name.
 */
public final class Fonts {
    private static final Logger LOGGER = LoggerFactory.getLogger(Fonts.class);
    /**
     * Plain HashMap without locking; every access is kept on the main thread by expectMainThread.
     */
    private static final Map<String, Typeface> TYPEFACE_CACHE = new HashMap<>();

    private Fonts() {
        // Use the static helpers rather than instantiating me plz
    }

    /**
     * Gets a typeface from the asset manager, given
     * the name of the font.
     *
     * @param ctx An application context
     * @param fontName The file name of the font to load
     *
     * @return The font, or null if it fails to draw from the asset
     * manager.
     */
    public static Typeface getTypeface(final Context ctx, final String fontName) {
        // Asserts the main thread before touching the unsynchronized cache.
        StricterMode.expectMainThread();
        Typeface typeface = TYPEFACE_CACHE.get(fontName);
        if (typeface == null) {
            // The name "Regular" loads "fonts/Regular.otf"; only .otf assets are looked up.
            final String filePath = "fonts/" + fontName + ".otf";
            try {
                typeface = Typeface.createFromAsset(ctx.getAssets(), filePath);
                TYPEFACE_CACHE.put(fontName, typeface);
            } catch (Exception e) {
                LOGGER.error("Could not load font from " + filePath);
                // Failures are not cached, so a later call tries the asset again.
                return null;
            }
        }
        return typeface;
    }

    /**
     * Takes a context, a TextView and the name of the
     * font, and configures that TextView with that Font
     * if it is available in the assets.
     *
     * @param ctx An application context
     * @param textView The TextView to configure with a typeface
     * @param fontName The file name of the font to load
     */
    public static void apply(final Context ctx, final TextView textView, final String fontName) {
        StricterMode.expectMainThread();
        final Typeface font = getTypeface(ctx, fontName);
        // When the font cannot be loaded, the view keeps its current typeface.
        if (font != null) {
            textView.setTypeface(font);
        }
    }
}
