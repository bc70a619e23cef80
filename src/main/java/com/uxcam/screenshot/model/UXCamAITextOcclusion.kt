/*
 * Describes a text occlusion that also carries an MLKit script choice. Instances come only from
 * Builder, whose setters return the same Builder so calls can be chained. build() passes the
 * Builder's current values to the private constructor, so later setter calls on the Builder leave
 * an already built object unchanged.
 */
package com.uxcam.screenshot.model

public class UXCamAITextOcclusion private constructor(
    private val withoutGesture: Boolean,
    private val toScreens: List<String>?,
    private val excludeMentionedScreens: Boolean,
    public val language: MLKitLanguage
) : UXCamOcclusion {
    public override fun isWithoutGesture(): Boolean = withoutGesture

    /**
     * Null when screens() was never called on the Builder.
     */
    public override fun getScreens(): List<String>? = toScreens

    public override fun getExcludeMentionedScreens(): Boolean = excludeMentionedScreens

    public class Builder {
        private var withoutGesture: Boolean = true
        private var toScreens: List<String>? = null
        private var excludeMentionedScreens: Boolean = false
        /**
         * Stays LATIN unless language() is called before build().
         */
        private var language: MLKitLanguage = MLKitLanguage.LATIN

        public fun withoutGesture(withoutGesture: Boolean): Builder {
            this.withoutGesture = withoutGesture
            return this
        }

        /**
         * Keeps the list reference as given, and calling it again replaces the earlier list rather
         * than merging with it.
         */
        public fun screens(screens: List<String>): Builder {
            this.toScreens = screens
            return this
        }

        public fun excludeMentionedScreens(exclude: Boolean): Builder {
            this.excludeMentionedScreens = exclude
            return this
        }

        public fun language(language: MLKitLanguage): Builder {
            this.language = language
            return this
        }

        public fun build(): UXCamAITextOcclusion {
            return UXCamAITextOcclusion(withoutGesture, toScreens, excludeMentionedScreens, language)
        }
    }
}
