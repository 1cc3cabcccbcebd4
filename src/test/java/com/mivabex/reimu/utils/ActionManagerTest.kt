/*
 * Checks how ActionManager.openUrl routes each kind of link and how parseBaiduFileInfo reads save
 * codes. Each call is followed by a read of its result: the latest toast, the clipboard's first
 * item, or the intent that Host.started returns. The cases share the clipboard and
 * AppConfig.panOpenInternal, and the pan case leaves that flag false for the cases after it.
 */
package com.mivabex.reimu.utils

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.mivabex.reimu.Host
import com.mivabex.reimu.repo.bean.BaiduFileInfo
import com.mivabex.reimu.ui.author.AuthorActivity
import com.mivabex.reimu.ui.baidupan.BaiduPanActivity
import com.mivabex.reimu.ui.common.activity.BrowserActivity
import com.mivabex.reimu.ui.detail.DetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionManagerTest {

    @Test
    fun linksAndRapidSaveCodesGoWhereTheyBelong() {
        // Each copy replaces the primary clip, so item 0 always holds the latest copied text.
        val clipboard = Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // An empty URL opens nothing and only shows a toast.
        ActionManager.openUrl("")
        assertEquals("无效链接", ShadowToast.getTextOfLatestToast())
        // A magnet link is copied to the clipboard whole.
        ActionManager.openUrl("magnet:?xt=urn:btih:aaf4c61d")
        assertEquals("magnet:?xt=urn:btih:aaf4c61d", clipboard.primaryClip!!.getItemAt(0).text)
        ActionManager.openUrl("cb://ys25")
        assertEquals("ys25", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast())

        ActionManager.openUrl("https://blog.reimu.net/archives/5001")
        Host.started().let {
            assertEquals(DetailActivity::class.java.name, it.component!!.className)
            assertEquals("https://blog.reimu.net/archives/5001", it.getStringExtra(ActionManager.KEY_ARTICLE_URL))
        }
        // The last path segment of an author link becomes the author id extra.
        ActionManager.openUrl("https://blog.reimu.net/archives/author/marisa")
        Host.started().let {
            assertEquals(AuthorActivity::class.java.name, it.component!!.className)
            assertEquals("marisa", it.getStringExtra(ActionManager.KEY_AUTHOR_ID))
        }
        // This author link ends in a toast rather than an opened page.
        ActionManager.openUrl("https://blog.reimu.net/archives/author/gosho")
        assertEquals("该作者是野生投稿姬", ShadowToast.getTextOfLatestToast())

        // pan links: inside when so set, else like any other link in an outside browser
        AppConfig.panOpenInternal = true
        ActionManager.openUrl("https://pan.baidu.com/s/1YaSuZu5025")
        Host.started().let {
            assertEquals(BrowserActivity::class.java.name, it.component!!.className)
            assertEquals("https://pan.baidu.com/s/1YaSuZu5025", it.getStringExtra("url"))
        }
        AppConfig.panOpenInternal = false
        // With the flag off, the link becomes an ACTION_VIEW intent whose data is the URL.
        ActionManager.openUrl("https://pan.baidu.com/s/1YaSuZu5025")
        Host.started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://pan.baidu.com/s/1YaSuZu5025", it.dataString)
        }
        // A link to any other site is also sent out as ACTION_VIEW.
        ActionManager.openUrl("https://example.org/friend")
        assertEquals("https://example.org/friend", Host.started().dataString)

        // rapid-save codes, one of each version, one a line, as the page's selection gives them
        ActionManager.parseBaiduFileInfo(
            "bdpan://UmVpbXVfUlBHX1BhY2sxLjd6fDczNDAwMzIwMHwxNGM3ODBlZTE2NjJmZjBmODY0ZWVlYjJkYmFhNTMxOHwxMDQ3NjQ0ZDg3ZTFmMTU4M2RmNWExZmIyMDYxMjRhNg==" +
                "\\nF9C14BFDD761C3EABE9B74F8EC5BAEAD#F4D9908A8643D1D880211C39661CA44E#524288000#[御所]经典RPG合集_part2.zip"
        )
        // The two codes in the input are joined by the two characters backslash and n, not by a
        // newline. The second code's '#' fields give two hex values, a size and a name, and its
        // upper-case hex comes back lower-cased, for example "F9C14BFD…" becomes "f9c14bfd…".
        val files = Host.started().let {
            assertEquals(BaiduPanActivity::class.java.name, it.component!!.className)
            it.getParcelableArrayListExtra<BaiduFileInfo>("data")!!
        }
        // The list keeps the input order, and the size is kept as a string.
        assertEquals(
            listOf(
                BaiduFileInfo("14c780ee1662ff0f864eeeb2dbaa5318", "10fe9d9161d26176c5157fc4225bf798", "734003200", "Reimu_RPG_Pack1.7z"),
                BaiduFileInfo("f9c14bfdd761c3eabe9b74f8ec5baead", "f4b023368f736a683a45bbe8d8221dbd", "524288000", "[御所]经典RPG合集_part2.zip")
            ),
            files
        )
        // Text that holds no save code gives a toast.
        ActionManager.parseBaiduFileInfo("提取码：ys25")
        assertEquals("没有提取到秒传链接", ShadowToast.getTextOfLatestToast())
    }
}
