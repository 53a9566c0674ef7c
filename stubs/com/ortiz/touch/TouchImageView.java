// Stand-in for TouchImageView (com.ortiz.touch, not served by any registry): an ImageView that zooms with a pinch and pans with a drag.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows its drawable fitted into the view and centered, times a zoom factor, moved by a pan
 * offset. A pinch changes the zoom within the minimum and maximum zoom; a drag moves the image
 * while it is larger than the view. Each change made by touch is reported to the
 * {@link OnTouchImageViewListener}.
 */
public class TouchImageView extends ImageView {
    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener touchImageViewListener;

    private float zoom = 1f;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float panX;
    private float panY;
    private float lastTouchX;
    private float lastTouchY;

    public TouchImageView(final Context context) {
        super(context);
        setUp(context);
    }

    public TouchImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public TouchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(final Context context) {
        imageMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                final float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                if (newZoom != zoom) {
                    zoom = newZoom;
                    updateMatrix();
                    onMoved();
                }
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    /** Sets the zoom factor; 1 shows the whole image fitted into the view. */
    public void setZoom(final float scale) {
        zoom = scale;
        panX = 0;
        panY = 0;
        updateMatrix();
    }

    /** The smallest zoom a pinch can reach. */
    public void setMinZoom(final float min) {
        minZoom = min;
    }

    /** The largest zoom a pinch can reach. */
    public void setMaxZoom(final float max) {
        maxZoom = max;
    }

    public void setOnTouchImageViewListener(final OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    /** Lets screen readers focus the image (it needs a content description then). */
    public void setAccessibilityEnabled(final boolean enabled) {
        setFocusable(enabled);
        setImportantForAccessibility(enabled ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateMatrix();
    }

    private boolean handleTouch(final MotionEvent event) {
        if (!isEnabled() || getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    final float oldPanX = panX;
                    final float oldPanY = panY;
                    panX += event.getX() - lastTouchX;
                    panY += event.getY() - lastTouchY;
                    updateMatrix();
                    if (panX != oldPanX || panY != oldPanY) {
                        onMoved();
                    }
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    private void onMoved() {
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
    }

    /** Fits, zooms and centers the drawable, keeping the pan within the zoomed image's overhang. */
    private void updateMatrix() {
        final Drawable drawable = getDrawable();
        // Called from ImageView's constructor, before setUp has run.
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float fit = Math.min(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight());
        final float scale = fit * zoom;
        final float imageWidth = drawable.getIntrinsicWidth() * scale;
        final float imageHeight = drawable.getIntrinsicHeight() * scale;
        final float overhangX = Math.max(0f, (imageWidth - viewWidth) / 2);
        final float overhangY = Math.max(0f, (imageHeight - viewHeight) / 2);
        panX = Math.max(-overhangX, Math.min(overhangX, panX));
        panY = Math.max(-overhangY, Math.min(overhangY, panY));
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - imageWidth) / 2 + panX, (viewHeight - imageHeight) / 2 + panY);
        setImageMatrix(imageMatrix);
    }

    /**
     * Told when the user zooms or pans the image.
     */
    public interface OnTouchImageViewListener {

        void onMove();
    }
}
