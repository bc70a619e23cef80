package com.uxcam.screenshot.occlusion

import java.util.Locale

/**
 * Normalised screen identifier. Trims whitespace and lowercases so that
 * callers never need to be careful about casing or padding.
 *
 * The [key] is the canonical key used for equality and hashing;
 * [raw] preserves the original string we were given.
 */
internal data class ScreenId(val raw: String) {
    /**
     * For example, " Home " and "HOME" both give key "home". ROOT keeps lowercasing independent of
     * the device locale.
     */
    val key: String = raw.trim().lowercase(Locale.ROOT)

    /**
     * raw is ignored here, but the generated copy and component1 still use raw.
     */
    override fun equals(other: Any?): Boolean = other is ScreenId && key == other.key

    override fun hashCode(): Int = key.hashCode()

    /**
     * Returns the normalised key, not raw.
     */
    override fun toString(): String = key
}
