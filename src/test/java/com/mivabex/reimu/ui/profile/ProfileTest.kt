/*
 * Sets every value on the settings screen through its rows and dialogs, checks the stored settings
 * row, then opens a new settings screen and reads everything back. open() returns a screen only
 * after its settings are loaded, tap() clicks a row, and enter() types into the latest edit dialog
 * and confirms. Rejected input leaves the same dialog open, so the next enter() types into it
 * again.
 */
package com.mivabex.reimu.ui.profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.EncryptUtil
import com.mivabex.reimu.widgets.dialog.EditDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun open(): ProfileActivity {
        go("/profile/")
        // The activity is returned only once appSetting is set, since the rows act on that loaded
        // setting.
        return Host.follow(ProfileActivity::class.java).also { profile -> Host.waitUntil { profile.appSetting != null } }
    }

    private fun ProfileActivity.tap(id: Int) = findViewById<android.view.View>(id).performClick()

    private fun enter(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as EditDialog
        dialog.findViewById<EditText>(R.id.edit_dialog_edit).setText(text)
        dialog.findViewById<android.view.View>(R.id.edit_dialog_confirm).performClick()
        Thread.sleep(850) // the confirm button takes one tap in 800 ms
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ProfileActivity.on(id: Int) = findViewById<SwitchMaterial>(id).isChecked

    @Test
    fun everyRowPersists() {
        runBlocking { RoomClient.dataBase.settingDao.init() }
        val profile = open()

        profile.tap(R.id.profile_nickname_item)
        // An empty nickname is refused with a toast; the valid name is then typed into the same
        // dialog.
        enter("")
        assertEquals(getStr(R.string.empty_nickname_tip), ShadowToast.getTextOfLatestToast())
        enter("灵梦")
        profile.tap(R.id.profile_email_item)
        // An address with nothing after the @ is refused.
        enter("reimu@")
        assertEquals(getStr(R.string.invalid_email_tip), ShadowToast.getTextOfLatestToast())
        enter("reimu@blog.reimu.net")
        // Each of these seven rows is tapped once from its default, which turns it on; the stored
        // flags and switches checked later depend on this.
        listOf(
            R.id.profile_subscribe_comment_item, R.id.profile_subscribe_blog_item, R.id.profile_use_tail_item,
            R.id.profile_theme_followSystem_item, R.id.profile_use_proxy_item, R.id.profile_use_paging_item,
            R.id.profile_pan_internal_open_item
        ).forEach { profile.tap(it) }
        // the fingerprint turns on only once a finger is accepted
        Shadow.extract<ShadowBiometricManager>(Host.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The biometric manager was made to report that it can authenticate just above, and this
        // row then opens a prompt.
        profile.tap(R.id.profile_use_finger_item)
        Host.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Error 7 comes back as the toast "ErrCode:7 ErrMsg:too many attempts", and both the
        // switch and the stored flag stay off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "too many attempts")
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "ErrCode:7 ErrMsg:too many attempts" }
        assertFalse(profile.on(R.id.profile_use_finger_switch))
        assertEquals("false", runBlocking { RoomClient.dataBase.settingDao.getSettingInfo()!! }.useFinger)
        // The prompt is reset and the single-tap window waited out before the second try.
        ShadowBiometricPrompt.reset()
        Thread.sleep(850)
        profile.tap(R.id.profile_use_finger_item)
        Host.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.waitUntil { profile.on(R.id.profile_use_finger_switch) }
        profile.tap(R.id.profile_tail_item)
        enter("——来自御所")
        profile.tap(R.id.profile_pan_dir_item)
        // A folder without a leading slash is refused; the same name with one is accepted.
        enter("资源")
        assertEquals(getStr(R.string.padn_dir_error_tip), ShadowToast.getTextOfLatestToast())
        enter("/资源")

        // the lock: the first time tells the default password
        profile.tap(R.id.profile_use_password_item)
        val tip = ShadowDialog.getLatestDialog() as AlertDialog
        // The message only has to contain this symbol; the rest of it is not checked.
        assertTrue(tip.findViewById<TextView>(android.R.id.message).text.contains("⑨"))
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the password is stored encrypted and shown decrypted for editing
        profile.tap(R.id.profile_password_item)
        enter("")
        assertEquals(getStr(R.string.empty_password_tip), ShadowToast.getTextOfLatestToast())
        // An empty password is refused; 123456 is then accepted.
        enter("123456")

        // Saving runs in the background, so the row is read only after a non-empty password has
        // been stored.
        Host.waitUntil { runBlocking { RoomClient.dataBase.settingDao.getSettingInfo()!! }.password.isNotEmpty() }
        val stored = runBlocking { RoomClient.dataBase.settingDao.getSettingInfo()!! }
        assertEquals(EncryptUtil.encrypt("123456"), stored.password)
        assertTrue(stored.password != "123456")
        // flags are the strings "true" and "false"
        assertEquals(
            listOf("true", "true", "true", "true", "true", "true", "true", "false"),
            with(stored) { listOf(subscribeComment, subscribeBlog, useTail, useProxy, usePaging, usePassword, useFinger, oldDriver) }
        )
        profile.tap(R.id.profile_password_item)
        // Reopening the editor must show the plain 123456 again, not the stored encrypted form.
        assertEquals("123456", (ShadowDialog.getLatestDialog() as EditDialog).findViewById<EditText>(R.id.edit_dialog_edit).text.toString())
        // Dismissed so this dialog is not left showing when the next screen opens.
        ShadowDialog.getLatestDialog().dismiss()

        // a new settings screen reads it all back
        val again = open()
        assertEquals("灵梦", again.text(R.id.profile_nickname))
        assertEquals("reimu@blog.reimu.net", again.text(R.id.profile_email))
        assertEquals("——来自御所", again.text(R.id.profile_tail))
        assertEquals("/资源", again.text(R.id.profile_pan_dir))
        assertTrue(
            listOf(
                R.id.profile_subscribe_comment_switch, R.id.profile_subscribe_blog_switch, R.id.profile_use_tail_switch,
                R.id.profile_theme_followSystem_switch, R.id.profile_use_proxy_switch, R.id.profile_use_paging_switch,
                R.id.profile_use_password_switch, R.id.profile_pan_internal_open_switch
            ).all { again.on(it) }
        )
        // These two options are not among the stored flags listed above, so they are checked
        // through AppConfig instead.
        assertTrue(AppConfig.followSystemTheme && AppConfig.panOpenInternal)
    }
}
