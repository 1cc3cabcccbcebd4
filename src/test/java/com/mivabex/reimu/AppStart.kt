package com.mivabex.reimu

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.widgets.StateLayout
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command of the README (`mvn test -Dtest=AppStart`): the blog stand-in, the launcher
 * activity, the first-run question, Home with the stand-in's articles and its drawer. Each screen
 * passed is written to target/screens and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun start() {
        // This is set before launching, so the app's very first requests already reach the local
        // server.
        AppConfig.reimuIp = "127.0.0.1"
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val splash = Host.launchLauncher()
        show(splash.window.decorView, "1-splash")
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        show(question.window!!.decorView, "2-first-run-question")
        // The neutral button is the answer that leads on to Home.
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        val home = Host.follow(HomeActivity::class.java)
        Host.waitUntil { home.findViewById<StateLayout>(R.id.article_stateLayout).currentState() == StateLayout.NORMAL_STATE }
        show(home.window.decorView, "3-home")

        home.findViewById<View>(R.id.home_avatar).performClick()
        val drawer = home.findViewById<DrawerLayout>(R.id.home_drawerLayout)
        // The decor view is drawn on every round because the drawer's animation only advances when
        // drawn. Without it the drawer never reports open.
        Host.waitUntil(drawing = home.window.decorView) { drawer.isDrawerOpen(GravityCompat.START) }
        show(home.window.decorView, "4-drawer")
    }

    private fun show(view: View, name: String) {
        // A view that has not been laid out has zero width, and createBitmap throws on a zero
        // size.
        Host.waitUntil { view.width > 0 }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its folder is created on first use.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name ($file)")
        texts(view).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree, and blank TextViews are filtered out.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
