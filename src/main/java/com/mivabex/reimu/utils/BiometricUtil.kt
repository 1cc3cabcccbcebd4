/*
 * Checks for and runs a weak biometric prompt. canAuthenticate says whether a weak biometric can
 * be used now. auth shows the prompt over the given activity with a cancel button and sends the
 * results to the callback on the main thread.
 */
package com.mivabex.reimu.utils

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricUtil {

    /**
     * Any status other than success, such as no hardware or nothing enrolled, gives false.
     */
    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS

    fun auth(
        activity: FragmentActivity,
        title: String = "指纹解锁",
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText("取消")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
