package com.mivabex.reimu

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the activity the app asked the system for last, e.g. through a route. */
    fun <T : Activity> follow(cls: Class<T>, timeoutMs: Long = 10_000): T {
        var intent: Intent? = null
        waitUntil(timeoutMs) {
            intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        check(intent!!.component!!.className == cls.name) { "started ${intent!!.component} instead of $cls" }
        return cls.cast(launch(intent!!))
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
