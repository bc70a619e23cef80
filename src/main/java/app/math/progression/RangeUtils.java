/*
 * Holds a shared ProgressionFactory and a helper that finds the last element a stepped integer
 * progression from first reaches without passing last.
 */
package app.math.progression;

import ranges.ProgressionFactory;

public abstract class RangeUtils {

    public static final ProgressionFactory DEFAULT_PROGRESSION = new ProgressionFactory(0);

    // Returns the last value reached when stepping from first towards last.
    public static final int lastInProgression(int first, int last, int step) {
        if (step > 0) {
            if (first < last) {
                // Remainders mod step, made non-negative because Java's % keeps the dividend's
                // sign, give how far last overshoots the final element: first 1, last 10, step 4
                // gives 2 minus 1, so 9.
                int lastRemainder = last % step;
                if (lastRemainder < 0) {
                    lastRemainder += step;
                }
                int firstRemainder = first % step;
                if (firstRemainder < 0) {
                    firstRemainder += step;
                }
                int difference = lastRemainder - firstRemainder;
                if (difference < 0) {
                    difference += step;
                }
                return last - difference;
            }
            return last;
        }
        if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        }
        if (first <= last) {
            return last;
        }
        // Mirror case for a negative step: first 10, last 1, step -4 gives remainders 2 and 1, so
        // 1 + 1 = 2.
        int stepMagnitude = -step;
        int firstRemainder = first % stepMagnitude;
        if (firstRemainder < 0) {
            firstRemainder += stepMagnitude;
        }
        int lastRemainder = last % stepMagnitude;
        if (lastRemainder < 0) {
            lastRemainder += stepMagnitude;
        }
        int difference = firstRemainder - lastRemainder;
        if (difference < 0) {
            difference += stepMagnitude;
        }
        return last + difference;
    }
}
