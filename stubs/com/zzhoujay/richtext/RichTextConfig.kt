// Stand-in for the com.zzhoujay.richtext library (not served by any registry): the settings for one
// render and the builder that RichText.from returns.
package com.zzhoujay.richtext

import android.widget.TextView

/** The settings of one render, made by [RichTextConfigBuild]. */
class RichTextConfig private constructor(builder: RichTextConfigBuild) {
    val source: String = builder.source
    val singleLoad: Boolean = builder.singleLoad
    val cacheType: CacheType = builder.cacheType
    val autoFix: Boolean = builder.autoFix
    val linkFix: LinkFixCallback? = builder.linkFix
    val urlClick: OnUrlClickListener? = builder.urlClick

    /**
     * Collects the settings; [into] renders. singleLoad and autoFix are about loading and sizing
     * images, which this stand-in drops, so they are kept but change nothing.
     */
    class RichTextConfigBuild internal constructor(internal val source: String) {
        internal var singleLoad = true
        internal var cacheType = CacheType.none
        internal var autoFix = true
        internal var linkFix: LinkFixCallback? = null
        internal var urlClick: OnUrlClickListener? = null

        fun singleLoad(singleLoad: Boolean) = apply { this.singleLoad = singleLoad }

        fun cache(cacheType: CacheType) = apply { this.cacheType = cacheType }

        fun autoFix(autoFix: Boolean) = apply { this.autoFix = autoFix }

        fun linkFix(callback: LinkFixCallback) = apply { linkFix = callback }

        fun urlClick(listener: OnUrlClickListener) = apply { urlClick = listener }

        /** Renders the HTML into [textView] now and returns the render. */
        fun into(textView: TextView): RichText =
            RichText(RichTextConfig(this)).also { it.into(textView) }
    }
}
