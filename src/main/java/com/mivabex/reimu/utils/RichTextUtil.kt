/*
 * Builds a RichText configuration from a source string with caching of every type and auto fix
 * off. Links are tinted with the primary colour, and each link tap is sent to
 * ActionManager.openUrl and reported as handled.
 */
package com.mivabex.reimu.utils

import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour
import com.zzhoujay.richtext.CacheType
import com.zzhoujay.richtext.RichText
import com.zzhoujay.richtext.RichTextConfig

object RichTextUtil {

    fun from(source: String): RichTextConfig.RichTextConfigBuild {
        return RichText.from(source)
            .singleLoad(false)
            // use disk & memory cache
            .cache(CacheType.all)
            // turn off auto fix
            .autoFix(false)
            .linkFix {
                it.color = getColour(R.color.default_colorPrimary)
            }
            .urlClick {
                ActionManager.openUrl(it)
                true
            }
    }

}
