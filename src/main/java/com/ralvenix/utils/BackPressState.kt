/*
 * Keeps one deadline: markBackPress sets it windowMs ahead, and canExit stays true until that
 * moment passes.
 */
package com.ralvenix.utils

/** "Press back again to exit": a second press within the window of the first exits. */
object BackPressState {
    private var exitUntil = 0L

    fun canExit(): Boolean = System.currentTimeMillis() < exitUntil

    fun markBackPress(windowMs: Long) {
        exitUntil = System.currentTimeMillis() + windowMs
    }
}
