/*
 * A FrameLayout that inflates trip_time_view and binds its one TextView, then shows a trip
 * duration as a short animation. setTripTime sets the full duration once as the accessibility
 * description, then runs a ValueAnimator whose listener redraws the text on each frame. Each frame
 * shows a count rising from 0 to the final seconds and a colour shifting from dimmed_text to
 * alt_base. Every frame formats the count with the same period type, worked out once from the
 * final value, and puts the text into the trip_time_text_format template through
 * TextUtils.expandTemplate.
 */
package com.amazon.ihm.richard.pasttrips;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.CustomFontSpan;
import com.amazon.ihm.richard.util.LongEvaluator;
import com.amazon.ihm.richard.util.SpanUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.PeriodType;

public class TripTimeView extends FrameLayout {

    @Bind(R.id.trip_time_text)
    TextView tripTimeTextView;

    public TripTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated before ButterKnife.bind, so that trip_time_text exists when the
        // field is looked up.
        inflate(context, R.layout.trip_time_view, this);
        ButterKnife.bind(this);
    }


    /**
     * The content description is set once with the final value, so accessibility services read the
     * real duration rather than the frames of the count.
     */
    public void setTripTime(long tripTimeSeconds) {
        Context context = tripTimeTextView.getContext();

        CustomFontSpan lightFontSpan = new CustomFontSpan(context, R.string.font_graphik_medium, "tnum");
        int fromColor = ContextCompat.getColor(context, R.color.dimmed_text);
        int toColor = ContextCompat.getColor(context, R.color.alt_base);

        setTripTimeContentDescription(context, tripTimeSeconds);
        // Worked out once from the final value and reused on every frame, so the count is always
        // formatted with the same period fields.
        PeriodType periodType = TripFormatUtils.getPeriodType(tripTimeSeconds);

        // The animated value is never read; the animator only supplies the elapsed fraction over
        // the configured duration.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0);
        valueAnimator.setDuration(context.getResources().getInteger(R.integer.trip_time_animation_ms));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
            final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
            final LongEvaluator longEvaluator = new LongEvaluator();
            final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The same fraction drives two curves: decelerate makes the count rise quickly and
                // then slow near the final value, while accelerate keeps the colour near fromColor
                // at first and changes it mostly towards the end.
                float fraction = animator.getAnimatedFraction();
                float decelerate = decelerateInterpolator.getInterpolation(fraction);
                float accelerate = accelerateInterpolator.getInterpolation(fraction);
                Long newSeconds = longEvaluator.evaluate(decelerate, 0L, tripTimeSeconds);
                Integer newColor = (Integer) argbEvaluator.evaluate(accelerate, fromColor, toColor);
                // Each frame builds a new span list; the font span object is reused and a fresh
                // colour span carries the interpolated colour.
                ImmutableList<Object> spans = ImmutableList.of(
                        lightFontSpan,
                        new ForegroundColorSpan(newColor));
                setTripTime(newSeconds, periodType, spans);
            }
        });
        valueAnimator.start();
    }

    /**
     * Formats the seconds, applies every span to the whole string through SpanUtils, and places
     * the result into the display template.
     */
    private void setTripTime(long seconds, PeriodType periodType, List<?> spans) {
        String dateStr = TripFormatUtils.getLongDurationString(periodType, seconds);

        final SpannableString dateString = new SpannableString(dateStr);
        for (Object span: spans) {
            SpanUtils.setSpan(dateString, span);
        }
        tripTimeTextView.setText(getDisplayTemplateText(dateString));
    }

    private void setTripTimeContentDescription(Context context, long tripTimeSeconds) {
        String tripTimeString = TripFormatUtils.getAccessibilityDurationString(context, tripTimeSeconds);
        tripTimeTextView.setContentDescription(getDisplayTemplateText(tripTimeString));
    }

    /**
     * TextUtils.expandTemplate replaces the template's ^1, ^2, … placeholders with the given texts
     * in order, and keeps the spans of those texts.
     */
    private CharSequence getDisplayTemplateText(CharSequence... text) {
        return TextUtils.expandTemplate(getContext().getString(R.string.trip_time_text_format), text);
    }
}
