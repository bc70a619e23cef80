package com.uxcam.screenshot.capture

/**
 * Horizontal and vertical scroll delta.
 *
 * @property dx Horizontal delta
 * @property dy Vertical delta
 */
internal data class ScrollDelta(
    val dx: Float,
    val dy: Float
) {
    /**
     * Computes the Euclidean magnitude of this delta.
     */
    fun magnitude(): Float {
        // Squares are summed in Float before widening to Double; dx=3, dy=4 gives 5.
        return kotlin.math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * Computes the manhattan distance (sum of absolute values).
     */
    fun manhattanDistance(): Float {
        // dx=3, dy=-4 gives 7.
        return kotlin.math.abs(dx) + kotlin.math.abs(dy)
    }
}
