// Stand-in for the com.zzhoujay.richtext library (not served by any registry): renders HTML into a
// TextView with coloured, clickable links.
package com.zzhoujay.richtext

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.LruCache
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * One render of [config]. The text is set as a Spannable in which every link is a ClickableSpan;
 * images are left out (nothing is fetched). The movement method is left to the caller.
 */
class RichText internal constructor(private val config: RichTextConfig) {

    internal fun into(textView: TextView) {
        val text = SpannableStringBuilder(parse(config.source, config.cacheType))
        val defaultColor = textView.linkTextColors?.defaultColor ?: textView.currentTextColor
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val holder = LinkHolder(span.url, defaultColor)
            config.linkFix?.fix(holder)
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val flags = text.getSpanFlags(span)
            text.removeSpan(span)
            text.setSpan(LinkSpan(holder.url, holder.color, config.urlClick), start, end, flags)
        }
        textView.setText(text, TextView.BufferType.SPANNABLE)
    }

    /** A link drawn in [color], underlined, whose click goes to [listener] (if any). */
    private class LinkSpan(
        private val url: String,
        private val color: Int,
        private val listener: OnUrlClickListener?
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener?.urlClicked(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = true
        }
    }

    companion object {
        private val cache = LruCache<String, Spanned>(64)

        /** Starts the settings for rendering the HTML [source]. */
        @JvmStatic
        fun from(source: String): RichTextConfig.RichTextConfigBuild =
            RichTextConfig.RichTextConfigBuild(source)

        /**
         * The HTML as styled text without images and without the blank lines that closing block
         * tags leave at the end; with CacheType.all it is kept for the next render of the source.
         */
        private fun parse(source: String, cacheType: CacheType): Spanned {
            if (cacheType == CacheType.all) cache.get(source)?.let { return it }
            val text = SpannableStringBuilder(
                HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY)
            )
            // Images are removed here and never fetched, whereas the RichText library downloads
            // and shows them.
            val images = text.getSpans(0, text.length, ImageSpan::class.java)
            images.sortByDescending { text.getSpanStart(it) }
            for (image in images) {
                val start = text.getSpanStart(image)
                val end = text.getSpanEnd(image)
                text.removeSpan(image)
                text.delete(start, end)
            }
            var end = text.length
            while (end > 0 && text[end - 1].isWhitespace()) end--
            text.delete(end, text.length)
            val result = SpannedString(text)
            if (cacheType == CacheType.all) cache.put(source, result)
            return result
        }
    }
}
