/*
 * Provides two static helpers that play a slide animation from the app's animation resources on a
 * view and set its visibility around the animation: showing it when the slide down starts and
 * hiding it when the slide up ends.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.amazon.ihm.richard.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnimationUtil {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AnimationUtil.class);

	private AnimationUtil() {
		// No instantiation
	}

	public static void slideDown(final View view, Context ctx) {
		final Animation animation = AnimationUtils.loadAnimation(ctx,
				R.anim.fade_down);
		// The view is made visible in onAnimationStart rather than before startAnimation, so it
		// only appears once the animation is actually running.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				LOGGER.debug("onAnimationStart slideDown");
				// required to make the view visible
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOGGER.debug("onAnimationEnd slideDown");
			}
		});
		view.startAnimation(animation);
	}

	public static void slideUp(final View view, Context ctx) {
		final Animation animation = AnimationUtils.loadAnimation(ctx,
				R.anim.fade_up);
		// Hiding happens in onAnimationEnd so the view stays on screen for the whole slide;
		// INVISIBLE keeps its layout space, so surrounding views do not shift.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				LOGGER.debug("onAnimationStart slideUp");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOGGER.debug("onAnimationEnd slideUp");
				// hide the view once the animation is done
				view.setVisibility(View.INVISIBLE);
			}
		});
		view.startAnimation(animation);
	}
}
