/*
 * Sets up process-wide libraries once at start: AppUtil gets the application first, debug builds
 * turn on ARouter debug mode and a tagged pretty logger, then ARouter, default refresh header and
 * footer factories, and Flurry analytics with uncaught-exception capture start. On low memory
 * Glide is asked to release memory before the platform callback.
 */
package com.mivabex.reimu

import android.app.Application
import com.mivabex.reimu.utils.AppUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.alibaba.android.arouter.launcher.ARouter
import com.flurry.android.FlurryAgent
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

open class ReimuApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUtil.init(this)
        if (BuildConfig.DEBUG) {
            // ARouter's debug mode has to be turned on before ARouter.init for it to apply.
            ARouter.openDebug()
            Logger.addLogAdapter(
                AndroidLogAdapter(
                    PrettyFormatStrategy.newBuilder().tag("reimuLog").build()
                )
            )
        }
        ARouter.init(this)

        //Smart refresh layout
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            ClassicsHeader(context).apply { setEnableLastTime(false) }
        }

        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(context)
        }

        FlurryAgent.Builder().withLogEnabled(BuildConfig.DEBUG)
            .withCaptureUncaughtExceptions(true)
            .build(this, Constants.FLURRY_KEY)

    }

    override fun onLowMemory() {
        GlideApp.with(this).onLowMemory()
        super.onLowMemory()
    }
}
