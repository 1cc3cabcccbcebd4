/*
 * Holds the Application and tracks the most recently resumed activity through one registered
 * callback instance. After init, each onActivityResumed replaces the weak reference in
 * currentActivity.
 */
package com.mivabex.reimu.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class AppUtil : Application.ActivityLifecycleCallbacks {

    companion object {
        private var currentActivity: WeakReference<Activity>? = null
        lateinit var application: Application
        private val INSTANCE = AppUtil()

        /**
         * Must run before application or getTopActivity() is read.
         */
        fun init(application: Application) {
            this.application = application
            application.registerActivityLifecycleCallbacks(INSTANCE)
        }

        /**
         * Throws if no activity has resumed since init or if the last resumed one was garbage
         * collected.
         */
        fun getTopActivity() = currentActivity!!.get()!!

    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }
}
