// Stand-in for the HERE SDK's SupportMapFragment (com.here.android.mpa.mapping, not served by any registry): a support Fragment showing a plain view in place of the map.
package com.here.android.mpa.mapping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;

/**
 * Shows a plain grey view where the map would be drawn. {@link #init} starts the engine and makes
 * the {@link Map}; the listener hears {@link OnEngineInitListener.Error#NONE} on the main thread.
 * A tap on the view goes to the {@link MapGesture} listeners.
 */
public class SupportMapFragment extends Fragment {
    private final MapGesture mapGesture = new MapGesture();
    private Map map;

    public void init(final Context context, final OnEngineInitListener listener) {
        if (map == null) {
            map = new Map(context);
            final View view = getView();
            if (view != null && view.getWidth() > 0) {
                map.setViewSize(view.getWidth(), view.getHeight());
            }
        }
        MapEngine.getInstance().init(context, listener);
    }

    /** Null until {@link #init} has been called. */
    public Map getMap() {
        return map;
    }

    public MapGesture getMapGesture() {
        return mapGesture;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right,
                                       final int bottom, final int oldLeft, final int oldTop,
                                       final int oldRight, final int oldBottom) {
                if (map != null) {
                    map.setViewSize(right - left, bottom - top);
                }
            }
        });
        final GestureDetector tapDetector = new GestureDetector(inflater.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(final MotionEvent event) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(final MotionEvent event) {
                        return mapGesture.dispatchTap(new PointF(event.getX(), event.getY()));
                    }
                });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        });
        return view;
    }
}
