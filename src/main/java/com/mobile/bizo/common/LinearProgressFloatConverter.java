/*
 * Maps SeekBar progress to a float value and back using two straight segments: progress 0 to
 * maxProgress/2 covers minValue to middleValue, and maxProgress/2 to maxProgress covers
 * middleValue to maxValue. With the two-argument constructor the middle is the mean, so both
 * segments share one slope. Example with min 0, middle 1, max 5 and maxProgress 100: progress 25
 * gives 0.5, progress 75 gives 5 − 4·25/50 = 3, and valueToProgress(3) gives 100 − (int)(50·2/4) =
 * 75.
 */
package com.mobile.bizo.common;

/**
 * Simple implementation of class when SeekBar has to be divided into two linear parts -
 * there is middle value to which minValue is mapped to middle of SeekBarProgress,
 * and maxValue had mapped from middle of SeekBarProgress
 *
 */
public class LinearProgressFloatConverter implements IProgressValueConverter<Float> {
    private float minValue;
    private float middleValue;
    private float maxValue;

    public LinearProgressFloatConverter(float minValue, float maxValue) {
        this(minValue, (minValue + maxValue) / 2.0f, maxValue);
    }

    public LinearProgressFloatConverter(float minValue, float middleValue, float maxValue) {
        this.minValue = minValue;
        this.middleValue = middleValue;
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMiddleValue(float middleValue) {
        this.middleValue = middleValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMiddleValue() {
        return middleValue;
    }

    @Override
    public Float progressToValue(int progress, int maxProgress) {
        float middle =(float) maxProgress / 2.0f;

        // Progress exactly at the midpoint takes this branch and yields middleValue.
        if(progress <= middle) {
            // Math.max clamps negative progress so the result never drops below minValue.
            return minValue + Math.max(0.0f, (middleValue - minValue) * (float) progress / middle);
        }
        else {
            // Progress above maxProgress makes the term negative; the clamp then returns maxValue.
            return maxValue - Math.max(0.0f, (maxValue - middleValue) * (float) (maxProgress - progress) / middle);
        }
    }

    @Override
    public int valueToProgress(Float value, int maxProgress) {
        float middle = (float)maxProgress / 2.0f;

        if(value <= middleValue) {
            // Values below minValue clamp to progress 0; the int cast truncates toward zero.
            return (int) Math.max(0.0f, middle * (value - minValue) / (middleValue - minValue));
        }
        else {
            // Values above maxValue clamp to maxProgress.
            return maxProgress - (int)Math.max(0.0f, middle * (maxValue - value) / (maxValue - middleValue));
        }
    }
}
