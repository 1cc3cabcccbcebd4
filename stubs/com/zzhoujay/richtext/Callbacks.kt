// Stand-in for the com.zzhoujay.richtext library (not served by any registry): the cache choice and
// the link callbacks of RichTextConfig.RichTextConfigBuild.
package com.zzhoujay.richtext

/** Whether rendered HTML is kept in memory for the next render of the same source. */
enum class CacheType {
    none,
    all
}

/** One link of the text, handed to LinkFixCallback to choose its look. */
class LinkHolder(val url: String, var color: Int)

/** Called once for every link before it is shown; may change the holder's colour. */
fun interface LinkFixCallback {
    fun fix(holder: LinkHolder)
}

/** Told the url of a tapped link; returns true when it handled the click. */
fun interface OnUrlClickListener {
    fun urlClicked(url: String): Boolean
}
