/*
 * Shows the settings screen and keeps it in sync with the single stored settings row. onCreate
 * binds every row's click handler, then loads the entity from Room once the activity is resumed
 * and fills each label and switch from it through refresh. Most handlers flip or edit a field on
 * the shared appSetting in place, persist the whole entity through updateDataBase and set the
 * matching view directly instead of re-reading the database. A few rows flip values kept in
 * AppConfig instead, which refresh also reads. The avatar is loaded from the e-mail address, and
 * the loaded bitmap is stored back into the entity as base64.
 */
package com.mivabex.reimu.ui.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import com.mivabex.reimu.BuildConfig
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.generateAvatarBitmap
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.toAvatarUrl
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.requestPermission
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.toBase64String
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.repo.local.entity.AppSettingEntity
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.BiometricUtil
import com.mivabex.reimu.utils.CacheUtil
import com.mivabex.reimu.utils.FlurryUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.utils.glide.transformation.BrightnessFilterTransformation
import com.mivabex.reimu.widgets.CircleImageView
import com.mivabex.reimu.widgets.dialog.BaseDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

/**
 * Registered under Constants.RouterPath.PROFILE so ARouter can open this screen by path instead of
 * by class.
 */
@Route(path = Constants.RouterPath.PROFILE)
class ProfileActivity : BaseActivity(R.layout.profile_activity) {
    /**
     * The one settings entity that every handler mutates in place. It stays null until the
     * coroutine in onCreate assigns it, so every handler guarded by appSetting?.let does nothing
     * before the load finishes. It is internal, so other code in the module, such as the listeners
     * that receive this activity, can reach it.
     */
    internal var appSetting: AppSettingEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.setting)
        findViewById<Toolbar>(R.id.custom_toolbar).elevation = 1f
        initViews()
        // The block starts once, when the activity first reaches the resumed state, and not on
        // every later resume. If the query yields null, no view is filled and the guarded handlers
        // stay inert.
        lifecycleScope.launchWhenResumed {
            appSetting = RoomClient.dataBase.settingDao.getSettingInfo()
            appSetting?.let { refresh(it) }
        }
    }

    /**
     * Each row gets either an inline singleClick block or a listener object, and every one is
     * given 800 as its time. The listeners that take this activity call back into its internal
     * members.
     */
    private fun initViews() {
        // 头像：打开 Gravatar 的说明页面
        findViewById<CircleImageView>(R.id.profile_avatar).let { it.setOnClickListener(GravatarClickListener(it, 800)) }

        // 昵称设置
        findViewById<FrameLayout>(R.id.profile_nickname_item).let { it.setOnClickListener(NicknameClickListener(it, 800, this)) }

        // 邮箱设置
        findViewById<FrameLayout>(R.id.profile_email_item).let { it.setOnClickListener(EmailClickListener(it, 800, this)) }

        // 订阅评论
        findViewById<FrameLayout>(R.id.profile_subscribe_comment_item).singleClick(time = 800) {
            // The string field is parsed with toBool, flipped, and written back as the literal
            // "true" or "false". The field changes before updateDataBase so that the launched
            // write sees the new value. The switch is then set directly without waiting for the
            // write to finish. The blog, tail and proxy rows below follow the same pattern.
            appSetting?.let { setting ->
                if (setting.subscribeComment.toBool()) {
                    setting.subscribeComment = "false"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_subscribe_comment_switch).isChecked = false
                } else {
                    setting.subscribeComment = "true"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_subscribe_comment_switch).isChecked = true
                }
            }
        }

        // 订阅博客
        findViewById<FrameLayout>(R.id.profile_subscribe_blog_item).singleClick(time = 800) {
            appSetting?.let { setting ->
                if (setting.subscribeBlog.toBool()) {
                    setting.subscribeBlog = "false"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_subscribe_blog_switch).isChecked = false
                } else {
                    setting.subscribeBlog = "true"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_subscribe_blog_switch).isChecked = true
                }
            }
        }

        // 评论追加尾巴
        findViewById<FrameLayout>(R.id.profile_use_tail_item).singleClick(time = 800) {
            appSetting?.let { setting ->
                if (setting.useTail.toBool()) {
                    setting.useTail = "false"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_use_tail_switch).isChecked = false
                } else {
                    setting.useTail = "true"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_use_tail_switch).isChecked = true
                }
            }
        }

        // 评论追加尾巴编辑
        findViewById<FrameLayout>(R.id.profile_tail_item).singleClick(time = 800) {
            // The dialog is prefilled with the current tail, or with an empty string before the
            // settings have loaded. Its callback stores the typed text, persists it and calls
            // refresh, so an emptied tail shows the summary hint again.
            ProfileDialog.showEditTextDialog(this@ProfileActivity,
                title = R.string.profile_tail, hintText = R.string.profile_tail_summary,
                text = appSetting?.tail ?: "") {
                appSetting?.let { setting ->
                    setting.tail = it
                    updateDataBase()
                    refresh(setting)
                }
            }
        }

        // 亮暗模式设置
        findViewById<FrameLayout>(R.id.profile_theme_followSystem_item).singleClick(time = 800) {
            // This flag is kept in AppConfig, not in the entity, so nothing is written to Room
            // here. When following the system is turned off, the current look is pinned. For
            // example, if AppTheme.isNightTheme() is true, the mode becomes MODE_NIGHT_YES.
            // AppCompat can recreate this activity after a mode change, which reruns onCreate and
            // the settings load.
            AppConfig.followSystemTheme = !AppConfig.followSystemTheme
            findViewById<SwitchMaterial>(R.id.profile_theme_followSystem_switch).isChecked = AppConfig.followSystemTheme
            setDefaultNightMode(if (AppConfig.followSystemTheme) MODE_NIGHT_FOLLOW_SYSTEM else if (AppTheme.isNightTheme()) MODE_NIGHT_YES else MODE_NIGHT_NO)
        }

        // 接口代理
        findViewById<FrameLayout>(R.id.profile_use_proxy_item).singleClick(time = 800) {
            appSetting?.let { setting ->
                if (setting.useProxy.toBool()) {
                    setting.useProxy = "false"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_use_proxy_switch).isChecked = false
                } else {
                    setting.useProxy = "true"
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_use_proxy_switch).isChecked = true
                }
            }
        }

        // 分页加载
        findViewById<FrameLayout>(R.id.profile_use_paging_item).let { it.setOnClickListener(PagingSwitchClickListener(it, 800, this)) }

        // 文章目录排序
        findViewById<FrameLayout>(R.id.profile_category_sort_item).let { it.setOnClickListener(CategorySortClickListener(it, 800)) }

        // 应用锁
        findViewById<FrameLayout>(R.id.profile_use_password_item).let { it.setOnClickListener(PasswordSwitchClickListener(it, 800, this)) }

        // 设置密码
        findViewById<FrameLayout>(R.id.profile_password_item).let { it.setOnClickListener(PasswordEditClickListener(it, 800, this)) }

        // 指纹解锁
        findViewById<FrameLayout>(R.id.profile_use_finger_item).singleClick(time = 800) {
            // Turning the lock off needs no check and also sets AppHolder.isPassed to 1. Turning
            // it on only happens inside the success callback of the biometric prompt, so an error
            // or a rejected attempt leaves the switch off.
            appSetting?.let { setting ->
                if (setting.useFinger.toBool()) {
                    setting.useFinger = "false"
                    AppHolder.isPassed = 1
                    updateDataBase()
                    findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked = false
                } else {
                    BiometricUtil.auth(this@ProfileActivity, callback = object :
                        BiometricPrompt.AuthenticationCallback() {

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // The callback runs later, after the user answers the prompt, so it
                            // reads appSetting again instead of reusing the captured value.
                            appSetting?.let { setting ->
                                setting.useFinger = "true"
                                updateDataBase()
                                findViewById<SwitchMaterial>(R.id.profile_use_finger_switch).isChecked = true
                            }
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // Only an error string equal to the literal "Cancel" gets the
                            // cancelled toast. Every other error shows its code and message.
                            toast(if (errString == "Cancel") "已取消认证" else "ErrCode:$errorCode ErrMsg:$errString")
                        }

                        // BiometricPrompt calls this when a biometric is read but not recognised,
                        // and the prompt stays open for another try.
                        override fun onAuthenticationFailed() { toast("未知错误，请重试") }
                    })
                }
            }
        }

        // 网盘目录设置
        findViewById<FrameLayout>(R.id.profile_pan_dir_item).let { it.setOnClickListener(PanDirClickListener(it, 800, this)) }

        // 网盘内部打开
        findViewById<FrameLayout>(R.id.profile_pan_internal_open_item).singleClick(time = 800) {
            // This is an AppConfig flag like the theme one, so nothing is written to Room.
            AppConfig.panOpenInternal = !AppConfig.panOpenInternal
            findViewById<SwitchMaterial>(R.id.profile_pan_internal_open_switch).isChecked = AppConfig.panOpenInternal
        }

        // 网盘清除Cookie
        findViewById<FrameLayout>(R.id.profile_pan_clear_cookie_item).let { it.setOnClickListener(ClearCookieClickListener(it, 800, this)) }

        // 清除缓存
        findViewById<FrameLayout>(R.id.profile_clear_cache_item).singleClick(time = 800) {
            // Glide requires clearMemory on the main thread and clearDiskCache off it. For that
            // reason the disk cache and cacheDir are deleted on a new thread, and the size label
            // is updated back on the UI thread after the deletion ends. The success toast appears
            // as soon as the thread has been started.
            runCatching {
                Glide.get(this@ProfileActivity).clearMemory()
                Thread {
                    Glide.get(this@ProfileActivity).clearDiskCache()
                    cacheDir.deleteRecursively()
                    runOnUiThread { findViewById<MaterialTextView>(R.id.profile_cache_size).text = CacheUtil.getCacheSize(this@ProfileActivity) }
                }.start()
            }.onSuccess {
                toast("缓存清除成功")
            }.onFailure {
                toast("缓存清除遇到了错误")
            }
        }

        // 检查更新
        findViewById<FrameLayout>(R.id.profile_checkUpdate_item).let { it.setOnClickListener(CheckUpdateClickListener(it, 800, this)) }

        // 查看日志
        findViewById<FrameLayout>(R.id.profile_use_update_log_item).singleClick(time = 800) { makeLog("updateLog") }

        // 关于
        findViewById<FrameLayout>(R.id.profile_about_item).let { it.setOnClickListener(AboutClickListener(it, 800)) }

        // 还原阅读标记
        findViewById<FrameLayout>(R.id.profile_restore_mark).let { it.setOnClickListener(RestoreMarkClickListener(it, 800, this)) }
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE. CopyMarkDataPermissionCallback runs with this activity when
     * the permission is granted. Both the explained case and the denied case show NoStorageToast.
     * The lint check named Recycle is suppressed for this method.
     */
    @SuppressLint("Recycle")
    internal fun copyMarkData() {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE) {
            granted = CopyMarkDataPermissionCallback(this@ProfileActivity)
            explained = NoStorageToast
            denied = NoStorageToast
        }
    }

    /**
     * Compares the version code from the remote config with 13. For example, a code of 14 opens
     * the download dialog, while 13 or lower shows the up-to-date toast. If any link in the config
     * chain is null, the failure toast is shown.
     */
    internal fun checkUpdate() {
        // Without the config's update info there is nothing to compare against.
        AppHolder.reimuConfig?.result?.updateInfo?.let { updateInfo ->
            if (updateInfo.code > 13) {
                BaseDialog(this).apply {
                    setTitle("检查到新版本")
                    setMessage(updateInfo.content)
                    setButton(DialogInterface.BUTTON_POSITIVE, "下载安装包") { dialog, _ ->
                        val dialogContext = (dialog as Dialog).context
                        CustomTabsIntent.Builder().setShowTitle(true)
                            .setStartAnimations(dialogContext, R.anim.anim_in_right, R.anim.anim_out_left)
                            .setExitAnimations(dialogContext, R.anim.anim_in_left, R.anim.anim_out_right)
                            .build().launchUrl(dialogContext, Uri.parse(updateInfo.url))
                    }
                    setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { dialog, _ -> dialog.cancel() }
                    create(); show()
                }
            } else toast("已经是最新版本了")
        } ?: toast("检查更新失败")
    }

    /**
     * The event name is logged before the config is checked, so it is recorded even when no update
     * log exists.
     */
    private fun makeLog(name: String) {
        FlurryUtil.log(name)
        // The update log is the description of the newest version in the remote config.
        val updateInfo = AppHolder.reimuConfig?.result?.updateInfo ?: return toast("暂无更新日志")
        BaseDialog(this).apply {
            setTitle("更新日志")
            setMessage(updateInfo.content)
            setButton(DialogInterface.BUTTON_POSITIVE, getStr(R.string.i_know), DismissClickListener)
            create(); show()
        }
    }

    /**
     * Every view is rewritten from the given entity and from AppConfig, and empty strings fall
     * back to their summary resources through ifEmpty. updateAvatar reads appSetting rather than
     * this parameter, so the avatar matches this entity only when appSetting holds it, as it does
     * for both callers here.
     */
    private fun refresh(setting: AppSettingEntity) {
        findViewById<MaterialTextView>(R.id.profile_nickname).text =
                setting.name.ifEmpty { getStr(R.string.profile_nickname_summary) }
        findViewById<MaterialTextView>(R.id.profile_email).text =
                setting.email.ifEmpty { getStr(R.string.profile_email_summary) }
        updateAvatar()
        findViewById<SwitchMaterial>(R.id.profile_subscribe_comment_switch)
            .isChecked = setting.subscribeComment.toBool()
        findViewById<SwitchMaterial>(R.id.profile_subscribe_blog_switch)
            .isChecked = setting.subscribeBlog.toBool()
        findViewById<SwitchMaterial>(R.id.profile_use_tail_switch)
            .isChecked = setting.useTail.toBool()
        findViewById<MaterialTextView>(R.id.profile_tail).text =
                setting.tail.ifEmpty { getStr(R.string.profile_tail_summary) }
        findViewById<SwitchMaterial>(R.id.profile_use_password_switch)
            .isChecked = setting.usePassword.toBool()
        // An empty password shows the summary hint as plain text.
        if (setting.password.isEmpty()) {
            // The input type is set before the text in both branches, so the hint is never masked
            // and a stored password is never shown unmasked.
            findViewById<MaterialTextView>(R.id.profile_password).inputType = InputType.TYPE_CLASS_TEXT
            findViewById<MaterialTextView>(R.id.profile_password).setText(R.string.profile_password_summary)
        } else {
            // A stored password is shown masked.
            findViewById<MaterialTextView>(R.id.profile_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            findViewById<MaterialTextView>(R.id.profile_password).text = setting.password
        }
        // On devices that cannot authenticate, the fingerprint row is hidden and its switch is
        // left untouched.
        if (BiometricUtil.canAuthenticate(this)) {
            findViewById<FrameLayout>(R.id.profile_use_finger_item).visible()
            findViewById<SwitchMaterial>(R.id.profile_use_finger_switch)
                .isChecked = setting.useFinger.toBool()
        } else findViewById<FrameLayout>(R.id.profile_use_finger_item).gone()
        findViewById<MaterialTextView>(R.id.profile_pan_dir).text =
                AppConfig.panDir.ifEmpty { getStr(R.string.profile_pan_dir_summary) }
        findViewById<SwitchMaterial>(R.id.profile_pan_internal_open_switch)
            .isChecked = AppConfig.panOpenInternal
        findViewById<SwitchMaterial>(R.id.profile_theme_followSystem_switch)
            .isChecked = AppConfig.followSystemTheme
        findViewById<SwitchMaterial>(R.id.profile_use_proxy_switch)
            .isChecked = setting.useProxy.toBool()
        findViewById<SwitchMaterial>(R.id.profile_use_paging_switch)
            .isChecked = setting.usePaging.toBool()
        // The cache size is computed again on every refresh, so it reflects any clearing done
        // since the last one.
        findViewById<MaterialTextView>(R.id.profile_cache_size).text =
                CacheUtil.getCacheSize(this)
    }

    /**
     * Does nothing unless both name and email are non-empty. The image URL comes from the e-mail
     * through toAvatarUrl. Both listener methods return false, so Glide still does its default
     * work: it shows the image on success and the error handling on failure.
     */
    internal fun updateAvatar() {
        if (appSetting?.name.isNullOrEmpty() || appSetting?.email.isNullOrEmpty()) return
        // The guard above ensures name is non-empty at this point.
        val name = appSetting?.name!!
        val builder = GlideApp.with(this)
            .load(appSetting?.email?.toAvatarUrl)
            .addListener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    toast("获取头像失败，请重试")
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    appSetting?.let { setting ->
                        val drawable = resource as BitmapDrawable
                        // The loaded avatar is kept in the entity as base64 text under key and
                        // persisted immediately.
                        setting.key = drawable.bitmap.toBase64String()
                        updateDataBase()
                    }
                    return false
                }
            })

        // The bitmap generated from the name is shown while the remote avatar loads.
        if (name.length > 0) {
            builder.placeholder(BitmapDrawable(resources, name.generateAvatarBitmap))
        }
        // In the night theme, a BrightnessFilterTransformation with -0.15F is applied before the
        // image reaches the view.
        if (AppTheme.isNightTheme()) builder.transform(BrightnessFilterTransformation(-0.15F))
        builder.into(findViewById<CircleImageView>(R.id.profile_avatar))
    }

    internal fun updateDataBase() {
        // Writes the whole entity on the IO dispatcher within the activity's lifecycle scope.
        // appSetting is read when the coroutine runs, not when it is launched, which is why
        // callers change the field first.
        lifecycleScope.launch(Dispatchers.IO) { RoomClient.dataBase.settingDao.updateSetting(appSetting!!) }
    }
}
