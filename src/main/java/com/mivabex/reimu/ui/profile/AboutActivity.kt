/*
 * Shows the about screen with a fixed version label. Tapping the icon nine times flips the stored
 * oldDriver setting and shows a toast.
 */
package com.mivabex.reimu.ui.profile

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.FlurryUtil
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.launch

@Route(path = Constants.RouterPath.ABOUT)
class AboutActivity : BaseActivity(R.layout.about_activity) {

    private var clickCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.toolbar_title).text = getStr(R.string.profile_about_title)
        findViewById<MaterialTextView>(R.id.about_version_name).text = "版本: v3.1"
        findViewById<AppCompatImageView>(R.id.about_icon).setOnClickListener {
            clickCount++
            if (9 == clickCount) {
                becomeOldDriver()
            }
            // reset the tap counter after a pause
            it.postDelayed({ clickCount = 0 }, 3000)
        }
    }

    private fun becomeOldDriver() {
        lifecycleScope.launch {
            val setting = RoomClient.dataBase.settingDao.getSettingInfo()
            // The flag is stored as text: the first branch clears it and the second sets it to
            // "true", so each ninth tap flips it.
            if (setting?.oldDriver.toBool()) {
                toast("你已经是个好孩子了")
                setting?.oldDriver = ""
            } else {
                toast("恭喜你成为老司机")
                // Only becoming oldDriver is logged to Flurry.
                FlurryUtil.log("become oldDriver")
                setting?.oldDriver = "true"
            }
            RoomClient.dataBase.settingDao.updateSetting(setting!!)
        }
    }

}
