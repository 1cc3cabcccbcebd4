/*
 * A splash screen that asks for storage permission and then starts the view model's setup. It
 * turns the model's actions into a biometric prompt or a password sheet, and shows an image from
 * the observed Splash config. Every touch is also sent to the model for gesture unlock before
 * normal dispatch.
 */
package com.mivabex.reimu.ui.splash

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.base.view.attach
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.requestPermission
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.repo.bean.ReimuConfig
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.BiometricUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.widgets.dialog.BaseDialog
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.splash_activity.*

class SplashActivity : BaseActivity(R.layout.splash_activity) {

    // The model drives the flow; this activity only renders its actions and results.
    internal val model: SplashViewModel by viewModels()
    // Cached, so every password prompt reuses the same sheet and listener.
    private var passwordFragment: PasswordFragment? = null

    // 请求存储权限
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the night-mode setting is updated before the base class
        // runs.
        AppTheme.syncSystemNightMode()
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .transparentNavigationBar()
            .navigationBarColor("#000000")
            .init()
        // Attaching routes the model's actions into onActionComing.
        model.action.attach(this)
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Every outcome reaches init, but only a granted permission passes true as accessFile.
        requestPermission(permission) {
            granted = { init(true) }
            explained = { init(false) }
            denied = { init(false) }
        }
        // Each Splash result the model publishes is rendered by showSplash.
        model.getObserver(ReimuConfig.Result.Splash::class.java).observe(this, ::showSplash)
    }

    private fun init(accessFile: Boolean) {
        // While the flag is unset, a dialog asks whether the previous version crashed on startup.
        // Yes calls model.init(accessFile, false) and No calls model.init(accessFile, true). Both
        // answers set the flag, so later launches skip the dialog and always pass true.
        if (!AppConfig.dbStatusInitialized) {
            BaseDialog(this).apply {
                setTitle(getString(R.string.tip))
                setMessage("上个版本启动闪退吗？")
                setButton(DialogInterface.BUTTON_POSITIVE, getStr(R.string.yes)) { dialog, _ ->
                    dialog.dismiss()
                    AppConfig.dbStatusInitialized = true
                    model.init(accessFile, false)
                }
                setButton(DialogInterface.BUTTON_NEUTRAL, getStr(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                    AppConfig.dbStatusInitialized = true
                    model.init(accessFile, true)
                }
                create()
            }.show()
        } else {
            model.init(accessFile, true)
        }
    }

    override fun onActionComing(viewAction: ViewAction) {
        when (viewAction.value) {
            SplashViewModel.ACTION_AUTH_FINGER -> {
                startAuth()
            }
            SplashViewModel.ACTION_SHOW_PASSWORD_DIALOG -> {
                showPasswordDialog()
            }
            else -> Unit
        }
    }

    private fun startAuth() {
        // Errors and failed attempts are ignored, so the user stays on the splash. Only a success
        // moves on, after 500 ms posted on splash_cover.
        BiometricUtil.auth(this, callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // 延迟跳转
                splash_cover.postDelayed({ model.go2next() }, 500)
            }
            override fun onAuthenticationFailed() {}
        })
    }

    private fun showSplash(splash: ReimuConfig.Result.Splash) {
        // 状态栏前景色
        useStatusBarDarkFont(splash.statusBarDarkFont)
        // 加载图片
        GlideApp.with(this).load(splash.src).transition(DrawableTransitionOptions.withCrossFade())
            .into(splash_cover)
        // 使用属性动画移动logo
        val startY = splash_logo.y
        val endY = splash_cover.y

        // The offset uses y positions read when this runs, with integer division of the height.
        // For example, logo y 1200, cover y 0 and height 300 give 1200 - 0 - 100 = 1100 px, while
        // the logo shrinks to 80%.
        splash_logo.animate().translationY(startY - endY - splash_logo.height / 3).apply {
            scaleX(0.8f)
            scaleY(0.8f)
            start()
        }
        // 设置点击事件(跳转到网址)
        splash_cover.singleClick(800) {
            ActionManager.openUrl(splash.link)
        }
    }

    private fun showPasswordDialog() {
        // Created on first use only. Its listener hands the password to model.checkPassword and
        // dismisses the sheet.
        if (passwordFragment == null) {
            passwordFragment = PasswordFragment()

            passwordFragment!!.setOnPasswordConfirmListener(object : PasswordFragment.OnPasswordConfirmListener {
                override fun onClick(password: String) {
                    model.checkPassword(password)
                    passwordFragment!!.dismiss()
                }
            })
        }

        // Shown under the tag "password" each time the model asks for it.
        passwordFragment?.show(supportFragmentManager, "password")
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The model sees each non-null event first, and the result of super is returned unchanged.
        ev?.run { model.gestureUnlock(this) }

        return super.dispatchTouchEvent(ev)
    }
}
