package com.mivabex.reimu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The device's part in tests: starts activities as the system would and runs the main looper
 * while the app's background work (database, network) finishes.
 */
object Host {
    val app: TestReimuApp get() = RuntimeEnvironment.getApplication() as TestReimuApp

    /** Starts the manifest's launcher activity. */
    fun launchLauncher(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return launch(intent)
    }

    fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start, resume and visible, as the system does for a new activity.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The next activity the app asked the system to start, e.g. through a route. */
    fun started(timeoutMs: Long = 10_000): Intent {
        var intent: Intent? = null
        waitUntil(timeoutMs) {
            // Each call takes one intent off the queue, so it is seen only once.
            intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** Starts the activity the app asked for, which must be of the class given. */
    fun <T : Activity> follow(cls: Class<T>, timeoutMs: Long = 10_000): T {
        val intent = started(timeoutMs)
        // The message names the activity actually started, so a wrong route shows in the failure.
        check(intent.component!!.className == cls.name) { "started ${intent.component} instead of $cls" }
        return cls.cast(launch(intent))
    }

    /**
     * The renderer's part: a web view reports that its content grew to the height given, as it
     * does on a device once the page is laid out (Robolectric's WebView never lays out).
     */
    @Suppress("UNCHECKED_CAST")
    fun contentGrew(view: View, height: Int) {
        // Reaches hidden View fields by reflection. The list is null when no layout listener was
        // ever added.
        val info = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(view)
        val listeners = info.javaClass.getDeclaredField("mOnLayoutChangeListeners")
            .apply { isAccessible = true }.get(info) as List<View.OnLayoutChangeListener>?
        listeners?.toList()?.forEach { it.onLayoutChange(view, 0, 0, view.width, height, 0, 0, view.width, 0) }
    }

    /** A GET the renderer hands to a web view's client: a tapped link's, or one of the page's own. */
    fun webRequest(url: String, tapped: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = tapped
        override fun isRedirect() = false
        // A tapped link is a main-frame request with a gesture, while the page's own loads have
        // neither.
        override fun hasGesture() = tapped
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A finger's vertical swipe across the activity, as its gesture detectors see it. */
    fun swipe(activity: Activity, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up are 50 ms apart at x=100, with no move events, so detectors see only the two
        // ends.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, toY, 0))
    }

    /** Runs the main looper for a while, to see that nothing more happens. */
    fun idle(ms: Long) = repeat((ms / 50).toInt()) {
        // For example, 500 ms runs 10 rounds of 50 ms looper time. Each round also sleeps 10 ms so
        // background threads get real time.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    /** Runs database work off the main thread, as Room requires. */
    fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        // join() waits, so the result is set before it is read. An exception is rethrown on the
        // calling thread.
        Thread { result = runCatching(block) }.apply { start() }.join()
        return result!!.getOrThrow()
    }

    /**
     * Runs the main looper until the condition holds; with a view, draws it each round too, as
     * the screen would (animations such as a drawer's advance only when drawn).
     */
    fun waitUntil(timeoutMs: Long = 10_000, drawing: View? = null, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The drawn view must already be laid out, since a zero size fails createBitmap.
        val canvas = drawing?.let { Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)) }
        while (true) {
            // Looper time advances 50 ms a round while real time sleeps between rounds, so the
            // app's background work can finish.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            canvas?.let { drawing.draw(it) }
            if (condition()) return
            // The condition is checked before the deadline, so one that holds in the last round
            // still passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
