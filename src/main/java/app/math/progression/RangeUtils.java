package app.math.progression;

import ranges.ProgressionFactory;

public abstract class RangeUtils {

    public static final ProgressionFactory DEFAULT_PROGRESSION = new ProgressionFactory(0);

    // Returns the last value reached when stepping from first towards last.
    public static final int lastInProgression(int first, int last, int step) {
        // Empty or one-value ranges return last unchanged. Example: first 0, last 10, step 3 gives
        // 9; first 10, last 0, step -3 gives 1.
        if (step > 0) {
            if (first < last) {
                // % keeps the sign of the dividend, so a negative remainder is moved into
                // 0..step-1, e.g. -7 % 3 is -1, adjusted to 2.
                int remainder2 = last % step;
                if (remainder2 < 0) {
                    remainder2 += step;
                }
                int remainder3 = first % step;
                if (remainder3 < 0) {
                    remainder3 += step;
                }
                int difference = remainder2 - remainder3;
                if (difference < 0) {
                    difference += step;
                }
                return last - difference;
            }
            return last;
        }
        // Only a step of zero reaches here.
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        if (first <= last) {
            return last;
        }
        int stepMagnitude = -step;
        int remainder4 = first % stepMagnitude;
        if (remainder4 < 0) {
            remainder4 += stepMagnitude;
        }
        int remainder5 = last % stepMagnitude;
        if (remainder5 < 0) {
            remainder5 += stepMagnitude;
        }
        int difference2 = remainder4 - remainder5;
        if (difference2 < 0) {
            difference2 += stepMagnitude;
        }
        return last + difference2;
    }
}
