package com.amazon.ihm.richard.util;

import android.graphics.Color;

import com.google.common.base.Strings;

import java.util.Locale;

/**
 * MSAImageHelper is a utility class that provides methods to turn image urls from the MSA system into
 * something a client can use directly.
 */
public final class MSAImageHelper {
    private MSAImageHelper() { }

    /**
     * Returns a new image url that is properly sized such as the MSA server can process it
     * @param originalUrl url of our image
     * @param squareSize size of our square
     * @return new image url that points to a squared image
     */
    public static String getMSAUrlForSquareSize(String originalUrl, int squareSize) {
        return getMSAUrl(originalUrl, getMSAStyleForSquareSize(squareSize));
    }

    /**
     * Returns a new image url that is properly resized such as the MSA server can process it
     * @param originalUrl
     * @param resizeHeight
     * @param resizeWidth
     * @return new image url that points to a resized image
     */
    public static String getMSAUrlForSize(String originalUrl, int resizeHeight, int resizeWidth) {
        return getMSAUrl(originalUrl, getMSAStyleForSize(resizeHeight, resizeWidth));
    }

    /**
     * Returns a new image url that includes the provided border width and color
     * @param originalUrl
     * @param borderWidth
     * @param borderStyle
     * @param borderColor
     * @return new image url that points to a styled image
     */
    public static String getMSAUrlWithBorder(String originalUrl, int borderWidth, int borderStyle,
                                             int borderColor) {
        return getMSAUrl(originalUrl, getMSAStyleForBorder(borderWidth, borderStyle, borderColor));
    }

    /**
     * Returns a new image url that will be scaled to the max width provided
     * @param originalUrl
     * @param maxWidth
     * @return new image url with max width applied
     */
    public static String getMSAUrlWithMaxWidth(String originalUrl, int maxWidth) {
        return getMSAUrl(originalUrl, getMSAStyleForMaxWidth(maxWidth));
    }

    /**
     * Applies the provided style to the image url if possible
     * @param originalUrl
     * @param msaImageStyle
     * @return new image url
     */
    private static String getMSAUrl(String originalUrl, String msaImageStyle) {
        // Null or empty input is returned unchanged.
        if (Strings.isNullOrEmpty(originalUrl)) {
            return originalUrl;
        }

        // Extract image file name from url
        int lastSlashIndex = originalUrl.lastIndexOf("/");
        int lastDotIndex = originalUrl.lastIndexOf(".");
        // URLs with no slash, or whose last dot comes before the last slash, have no file
        // extension to anchor the style to. These are returned unchanged.
        if ((lastDotIndex == -1 && lastDotIndex == lastSlashIndex)
                || lastSlashIndex == -1
                || lastSlashIndex > lastDotIndex) {
            return originalUrl;
        }

        // Determine if there are already any styling instructions pre-applied
        int styleStartIndex = originalUrl.indexOf("._");
        // Example: "a/abc.jpg" with square size 100 gives "a/abc._AC_US100_.jpg". If "._" already
        // occurs, everything from its first occurrence up to the last dot is replaced, so
        // "a/abc._SX50_.jpg" gives the same result.
        return styleStartIndex == -1
                ? originalUrl.substring(0, lastDotIndex) + msaImageStyle + originalUrl.substring(
                        lastDotIndex)
                : originalUrl.substring(0, styleStartIndex) + msaImageStyle + originalUrl.substring(
                        lastDotIndex);
    }

    /**
     * Converts a square size into an MSA image instruction string
     * @param size
     * @return MSA image instruction string that resizes an image to a square of the provided size
     */
    private static String getMSAStyleForSquareSize(int size) {
        // Example: 100 gives "._AC_US100_".
        return String.format(Locale.getDefault(), "._AC_US%d_", size);
    }

    /**
     * Converts height and width into an MSA image instruction string
     * @param height
     * @param width
     * @return MSA image instruction string that resizes an image to the provided size
     */
    private static String getMSAStyleForSize(int height, int width) {
        // Height fills the first and last slots, width the third. Example: height 200 and width
        // 300 give "._UY200_CR0,0,300,200_".
        return String.format(Locale.getDefault(), "._UY%d_CR0,0,%d,%d_", height, width, height);
    }

    /**
     * Converts border size into an MSA image instruction string
     * @param borderWidth
     * @param borderStyle
     * @param borderColor
     * @return MSA image instruction string that applies a border to the image
     */
    public static String getMSAStyleForBorder(int borderWidth, int borderStyle, int borderColor) {
        // Style goes after US and width after BO, then the red, green and blue parts; alpha is
        // dropped. Example: width 2, style 100, pure red gives "._US100_BO2,255,0,0_".
        return String.format(Locale.getDefault(), "._US%d_BO%d,%d,%d,%d_",
                borderStyle,
                borderWidth,
                Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
    }

    /**
     * Converts a max width into an MSA image instruction string
     * @param maxWidth
     * @return MSA image instruction that will resize an image such that the image's width is no
     *         greater than the provided width and will maintain aspect ratio
     */
    public static String getMSAStyleForMaxWidth(int maxWidth) {
        // Example: 300 gives "._SX300_".
        return String.format(Locale.getDefault(), "._SX%d_", maxWidth);
    }
}
