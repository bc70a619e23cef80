package com.uxcam.screenshot.viewocclusion

/** Origin of a registry entry. */
enum class Source { MANUAL, AUTO }
