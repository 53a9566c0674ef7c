package com.amazon.ihm.richard.util;

import android.animation.TypeEvaluator;

/**
 * Class for evaluating between two {@link Long} values.
 * The evaluate method is used to interpolate and retrieve a value between the start and end
 * values using the fraction.
 */
public class LongEvaluator implements TypeEvaluator<Long> {
    @Override
    public Long evaluate(float fraction, Long startValue, Long endValue) {
        // Example: fraction 0.25, start 100, end 200 gives 125. The cast truncates any fractional
        // part.
        return  (long) (startValue + (fraction * (endValue - startValue)));
    }
}
