/*
 * Tests the splash screen's lock under Robolectric by writing the lock settings into the Room
 * setting row, launching the launcher activity, and driving it through swipes, the password sheet
 * and the shadowed biometric prompt. The lock helper must run before the launch it is meant to
 * affect. staysLocked and enter are the check and the input step that the cases share. All cases
 * run in sequence inside one test, so later cases find what earlier ones left behind, such as the
 * password the secret swipes reset.
 */
package com.mivabex.reimu.ui.splash

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.home.HomeActivity
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.EncryptUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockTest {

    /**
     * init runs first so that getSettingInfo finds a row, and the !! fails the test if it still
     * finds none. copy keeps every other setting and replaces only the three lock fields. The
     * flags are passed as the strings "true" and "false", and the default empty password means no
     * password is stored.
     */
    private fun lock(usePassword: String, useFinger: String, password: String = "") = runBlocking {
        RoomClient.dataBase.settingDao.init()
        val setting = RoomClient.dataBase.settingDao.getSettingInfo()!!
        RoomClient.dataBase.settingDao.updateSetting(setting.copy(usePassword = usePassword, useFinger = useFinger, password = password))
    }

    /** With the lock on, the splash does not go on by itself. */
    private fun staysLocked(splash: SplashActivity) {
        Host.idle(2_000)
        assertFalse(splash.isFinishing)
        // nextStartedActivity takes the next queued started intent off the queue, so null means
        // nothing was started since the last read.
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    private fun enter(splash: SplashActivity, password: String) {
        // The fragment is looked up again on every call because the sheet is added and removed
        // over the course of the test.
        val sheet = { splash.supportFragmentManager.findFragmentByTag("password") }
        // Typing waits until the sheet has a view and is visible; otherwise requireView would
        // throw.
        Host.waitUntil { sheet()?.view != null && sheet()!!.isVisible }
        sheet()!!.requireView().findViewById<EditText>(R.id.password_content).setText(password)
        sheet()!!.requireView().findViewById<View>(R.id.password_confirm).performClick()
        // Waiting for the sheet to hide lets the next swipe open a fresh sheet instead of finding
        // the old one.
        Host.waitUntil { sheet()?.isVisible != true }
    }

    @Test
    fun lockAsksForThePasswordTheSecretSwipesOrAFinger() {
        // Both the database flag and the storage permission are set before any launch, and they
        // stay set for every later case.
        AppConfig.dbStatusInitialized = true
        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        lock("true", "false")

        // a swipe up from the bottom quarter opens the password sheet; no password stored means ⑨
        val splash = Host.launchLauncher() as SplashActivity
        staysLocked(splash)
        // Here the first coordinate is larger than the second, the same order the secret sequence
        // below uses for an upward swipe.
        Host.swipe(splash, 450f, 200f)
        enter(splash, "")
        // The toast is read right after enter returns, with no wait, because the empty-input tip
        // is already showing by then.
        assertEquals(getStr(R.string.empty_content_tip), ShadowToast.getTextOfLatestToast())
        Host.swipe(splash, 450f, 200f)
        enter(splash, "123")
        // The error tip is waited for, not read at once, and no activity may have been started
        // afterwards.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == getStr(R.string.password_error_tip) }
        assertNull(shadowOf(Host.app).nextStartedActivity)
        Host.swipe(splash, 450f, 200f)
        enter(splash, "⑨")
        Host.follow(HomeActivity::class.java)

        // the stored password opens it
        lock("true", "false", EncryptUtil.encrypt("reimu"))
        val second = Host.launchLauncher() as SplashActivity
        staysLocked(second)
        Host.swipe(second, 450f, 200f)
        enter(second, "reimu")
        Host.follow(HomeActivity::class.java)

        // the secret swipes reset the password to ⑨ and go on
        val third = Host.launchLauncher() as SplashActivity
        staysLocked(third)
        "↑↑↓↓↑↓↑↓".forEach { if (it == '↑') Host.swipe(third, 300f, 100f) else Host.swipe(third, 100f, 300f) }
        Host.follow(HomeActivity::class.java)
        assertEquals(getStr(R.string.reset_password_tip), ShadowToast.getTextOfLatestToast())
        // The DAO is read inside runBlocking, as lock writes it; the stored value must equal the
        // encrypted form of ⑨.
        assertEquals(EncryptUtil.encrypt("⑨"), runBlocking { RoomClient.dataBase.settingDao.getSettingInfo()!!.password })

        // with the fingerprint on, a failed prompt keeps the splash, a good one goes on
        val biometric = Host.app.getSystemService(BiometricManager::class.java)
        // The shadow has to report that authentication is possible before the launch, so the
        // splash reaches the prompt.
        Shadow.extract<ShadowBiometricManager>(biometric).setCanAuthenticate(true)
        // The password lock is off and the fingerprint lock is on for the last two launches.
        lock("false", "true")
        val finger = Host.launchLauncher() as SplashActivity
        Host.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // An error ends the prompt's session without success, which leaves the splash where it is.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "too many attempts")
        staysLocked(finger)
        // Clearing the shadow's prompt makes the next wait see the new activity's prompt and not
        // the one that failed.
        ShadowBiometricPrompt.reset()
        val again = Host.launchLauncher() as SplashActivity
        Host.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.follow(HomeActivity::class.java)
        // After a successful prompt, the splash finishes itself as well as starting HomeActivity.
        assertTrue(again.isFinishing)
    }
}
