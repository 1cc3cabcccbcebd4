/*
 * Opens an author link and checks that the author screen fills its article list, name and bio,
 * then stores the author's avatar in the local database.
 */
package com.mivabex.reimu.ui.author

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun authorPageShowsWhoAndWhatTheyWrote() {
        AppConfig.reimuIp = "127.0.0.1"
        // an author link of the blog carries only the id: the page tells the rest
        ActionManager.openUrl("https://blog.reimu.net/archives/author/reimu")
        val author = Host.follow(AuthorActivity::class.java)
        val list = author.findViewById<RecyclerView>(R.id.articleListView)
        // The list loads asynchronously, so the test polls for its ten items before reading any
        // text.
        Host.waitUntil { list.adapter!!.itemCount == 10 }
        assertEquals("博丽灵梦", author.findViewById<TextView>(R.id.author_name).text.toString())
        // Only the start of the bio is compared, so the rest of the text can change without
        // failing.
        assertTrue(author.findViewById<TextView>(R.id.author_bio).text.startsWith("御所的巫女"))
        // the avatar is looked up by the name among the blog's users
        Host.waitUntil { Host.io { RoomClient.dataBase.avatarDao.getAvatar("博丽灵梦") } != null }
    }
}
