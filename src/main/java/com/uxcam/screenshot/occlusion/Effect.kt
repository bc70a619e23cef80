/*
 * The two effects a full-screen occlusion can declare: blocking or transforming.
 */
package com.uxcam.screenshot.occlusion

public enum class Effect { BLOCKING, TRANSFORM }
