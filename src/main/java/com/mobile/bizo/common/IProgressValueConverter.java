package com.mobile.bizo.common;

/**
 * Handles conversion of SeekBar progress values to real values and the other way
 * @param <T> Type of real value
 */
public interface IProgressValueConverter<T> {
    /**
     * maxProgress is the SeekBar maximum; both directions must use the same value.
     */
    public T progressToValue(int progress, int maxProgress);
    public int valueToProgress(T value, int maxProgress);
}
