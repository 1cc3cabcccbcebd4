/*
 * Runs the splash screen startup. init opens the Room database at a path chosen from storage
 * permission and API level, and loads or creates the settings row. It applies the cached remote
 * config, which may show a timed splash, then refreshes that config over the network. Finally it
 * routes to fingerprint auth, stays for the password flow, or goes home. checkPassword and unlock
 * finish the password path, and showBottomLayout asks for the dialog. Every route home goes
 * through go2next, which is blocked once a zero-countdown splash clears normal.
 */
package com.mivabex.reimu.ui.splash

import android.os.Build
import android.os.Environment
import android.widget.Toast
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.to
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.bean.ReimuConfig
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.AppConfig
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.AppUtil
import com.mivabex.reimu.utils.BiometricUtil
import com.mivabex.reimu.utils.CacheUtil
import com.mivabex.reimu.utils.EncryptUtil
import com.mivabex.reimu.utils.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SplashViewModel : BaseViewModel() {

    /**
     * Set to false only when a splash with countDown 0 is shown; go2next then returns without
     * navigating, even from checkPassword or unlock.
     */
    private var normal = true

    fun init(
        hasPermission: Boolean,
        dbNormal: Boolean
    ) = startWork {
        work {
            delay(500)
            initDataBasePath(hasPermission, dbNormal)
            // Creates the settings row on first run, so the non-null assertion on the next read
            // holds.
            RoomClient.dataBase.settingDao.getSettingInfo()
                ?: RoomClient.dataBase.settingDao.init()
            val settingEntity = RoomClient.dataBase.settingDao.getSettingInfo()!!
            AppHolder.useProxy = settingEntity.useProxy.toBool()
            var splash: ReimuConfig.Result.Splash? = null
            try {
                // This string was saved by getConfig on an earlier run; a parse failure is caught
                // below and just leaves splash null.
                if (AppConfig.reimuConfig.isNotEmpty()) {
                    AppHolder.reimuConfig = AppConfig.reimuConfig.to(ReimuConfig::class.java)
                    AppConfig.reimuIp = AppHolder.reimuConfig!!.result.ip
                    splash = AppConfig.reimuConfig.to(ReimuConfig::class.java).result.splash
                }
            } catch (e: Exception) {
                splash = null
            }
            if (splash != null && !splash.src.isNullOrEmpty()) {
                val startTime = splash.startTime
                val endTime = splash.endTime
                val currentTime = System.currentTimeMillis() / 1000
                // Times are in seconds: startTime 100, endTime 200 shows the splash at now 150 but
                // not at now 200, since endTime is exclusive.
                if (startTime <= currentTime && endTime > currentTime) {
                    getObserver(ReimuConfig.Result.Splash::class.java)
                        .value = splash
                    // A zero countdown ends work here, skipping the config refresh and all routing
                    // below.
                    if (splash.countDown == 0) {
                        normal = false
                        return@work
                    }
                    // countDown 3 waits 3000 ms before continuing.
                    delay(splash.countDown * 1000L)
                }
            }
            getConfig()
            if (
                settingEntity.useFinger.toBool()
                && BiometricUtil.canAuthenticate(AppUtil.application)
            ) {
                // Fingerprint takes priority. When a password is set without fingerprint, neither
                // branch navigates and the password flow continues through checkPassword.
                action.value = ViewAction.start(ACTION_AUTH_FINGER)
            } else if (!settingEntity.usePassword.toBool()) {
                CacheUtil.autoClearCache(AppUtil.application)
                go2next()
            }
        }
        onStart { true }
        // Any failure during startup still moves on to home, subject to normal.
        onError {
            go2next()
            true
        }
        onFinally { true }
    }

    /**
     * Stores the fetched config in AppConfig for the next launch and in AppHolder for this one;
     * network and parse errors are swallowed, leaving both unchanged.
     */
    private suspend fun getConfig() {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://git.example/someone/reimuConfig/raw/master/ReimuConfigV3.json")
                    .build()
                val call = OkHttpClient.Builder().build().newCall(request)
                // execute blocks until the response arrives, which is why this runs on
                // Dispatchers.IO.
                val configStr = call.execute().body?.string()
                if (!configStr.isNullOrEmpty()) {
                    AppConfig.reimuConfig = configStr
                    AppHolder.reimuConfig = configStr.to(ReimuConfig::class.java)
                    AppConfig.reimuIp = AppHolder.reimuConfig!!.result.ip
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Without permission, API 30+ uses the app external files directory and older versions use
     * RoomClient's default. With permission, the database always ends at appDataPath, seeded from
     * the sd card or internal copy when dbNormal allows.
     */
    private fun initDataBasePath(
        hasPermission: Boolean,
        dbNormal: Boolean
    ) {
        val defaultDatabasePath =
            "/data/data/com.mivabex.reimu/databases/data.db"
        val sdCardDataPath =
            "${Environment.getExternalStorageDirectory().absolutePath}${File.separator}.reimu${File.separator}data.db"
        val appDataPath =
            "${AppUtil.application.getExternalFilesDir(null)!!.absolutePath}${File.separator}data.db"
        val version = Build.VERSION.SDK_INT
        val finalPath: String
        if (!hasPermission) {
            if (version >= 30) {
                RoomClient.init(appDataPath)
            } else {
                RoomClient.init()
            }
            return
        } else {
            if (File(sdCardDataPath).exists()) {
                // An unwritable sd card copy is not read at all; the app path is used as is.
                if (!File(sdCardDataPath).canWrite()) {
                    finalPath = appDataPath
                } else {
                    // Copies only when no app copy exists yet, so current data is never replaced
                    // by the sd card file.
                    if (dbNormal && File(sdCardDataPath).exists() && !File(appDataPath).exists()) {
                        FileUtil.copyFile(sdCardDataPath, appDataPath)
                    } // 以上为在sdcard读取的恢复数据
                    finalPath = appDataPath
                }
            } else {
                if (File(defaultDatabasePath).exists() && dbNormal) {
                    FileUtil.copyFile(defaultDatabasePath, appDataPath)
                }
                finalPath = appDataPath
            }
            RoomClient.init(finalPath)
        }

    }

    fun checkPassword(password: String) = startWork {
        work {
            if (password.isEmpty()) {
                toast(R.string.empty_content_tip)
                return@work
            }
            val passwordHash = "${'\u2468'}"
            val settingEntity = RoomClient.dataBase.settingDao.getSettingInfo()
            var correct = settingEntity?.password
            // With no stored password, input is checked against the encrypted built-in default
            // string.
            if (correct.isNullOrEmpty()) {
                correct = EncryptUtil.encrypt(passwordHash)
            }
            // Both sides are compared in encrypted form and trimmed.
            if (correct.trim() == EncryptUtil.encrypt(password).trim()) {
                go2next()
            } else {
                toast(R.string.password_error_tip)
            }
        }
    }

    fun go2next() {
        if (!normal) {
            return
        }
        go("/home/", finish = true)
    }


    override fun showBottomLayout() = startWork {
        work {
            val settingEntity = RoomClient.dataBase
                .settingDao
                .getSettingInfo()
            val usePassword = settingEntity?.usePassword.toBool()
            if (usePassword) {
                action.value = ViewAction.start(ACTION_SHOW_PASSWORD_DIALOG)
            }
        }
    }

    override fun unlock() = startWork {
        work {
            toast(R.string.reset_password_tip, Toast.LENGTH_LONG)
            val passwordHash = "${'\u2468'}"
            // Resets the stored password to the encrypted default string, then continues to home.
            RoomClient.dataBase.settingDao.resetPassword(EncryptUtil.encrypt(passwordHash))
            go2next()
        }
    }

    /**
     * Codes posted through action for the view to react to.
     */
    companion object {
        const val ACTION_AUTH_FINGER = 222
        const val ACTION_SHOW_PASSWORD_DIALOG = 333
    }

}
