/*
 * Switches between a day and a night theme and serves as the color resolver for ThemeUtils. The
 * choice is stored as a string in AppConfig.currentTheme, and any value other than "night" counts
 * as day. initTheme applies the stored choice to an activity, and changeTheme applies the opposite
 * style and stores it. syncSystemNightMode overwrites the choice from the system UI mode when
 * following the system is enabled. The init block registers this object with ThemeUtils on first
 * access to AppTheme.
 */
package com.mivabex.reimu.utils

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.akashic.theme.interfaces.ThemeSwitcher
import com.akashic.theme.utils.ThemeUtils
import com.mivabex.reimu.R

object AppTheme : ThemeSwitcher {

    // day color id -> night color id
    private val dayNightColorMap = hashMapOf(
        *arrayOf(
            Pair(R.color.colorPrimary, R.color.colorPrimary),
            Pair(R.color.textColorPrimaryNoDisable, R.color.night_textColorPrimaryNoDisable),
            Pair(R.color.textColorSecondary, R.color.night_textColorSecondary),
            Pair(R.color.content_background_color, R.color.night_contentBackground),
            Pair(R.color.background_color, R.color.night_background),
            Pair(R.color.splash_background_color, R.color.night_splashBackground),
            Pair(R.color.image_mask_color, R.color.night_image_mask_color),
            Pair(R.color.avatar_border_color, R.color.night_avatar_border_color),
            Pair(R.color.fab_color, R.color.night_fab_color)
        )
    )

    init {
        ThemeUtils.init(this)
    }

    fun syncSystemNightMode() {
        // Below API 28, when not following the system, or for MODE_NIGHT_AUTO, the stored theme is
        // left as it is.
        if (Build.VERSION.SDK_INT >= 28 && AppConfig.followSystemTheme) {
            val uimm = AppUtil.application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            when (uimm.nightMode) {
                UiModeManager.MODE_NIGHT_YES -> AppConfig.currentTheme = "night"
                UiModeManager.MODE_NIGHT_NO -> AppConfig.currentTheme = "default"
                UiModeManager.MODE_NIGHT_AUTO -> {
                    /* nop */
                }
            }
        }
    }

    fun changeTheme(activity: AppCompatActivity) {
        if (AppConfig.currentTheme == "night") {
            activity.setTheme(R.style.DefaultTheme)
            AppConfig.currentTheme = "default"
        } else {
            activity.setTheme(R.style.NightTheme)
            AppConfig.currentTheme = "night"
        }
    }

    fun initTheme(activity: AppCompatActivity) {
        if (AppConfig.currentTheme == "night") {
            activity.setTheme(R.style.NightTheme)
        } else {
            activity.setTheme(R.style.DefaultTheme)
        }
    }

    fun isNightTheme() = AppConfig.currentTheme == "night"


    override fun getColorByAttr(context: Context?, attrId: Int): Int {
        return 0
    }

    override fun getColorById(context: Context?, colorId: Int): Int {
        if (isNightTheme()) {
            val darkColorId = dayNightColorMap[colorId] ?: R.color.transparent
            return ContextCompat.getColor(context!!, darkColorId)
        }

        return ContextCompat.getColor(context!!, colorId)
    }
}
