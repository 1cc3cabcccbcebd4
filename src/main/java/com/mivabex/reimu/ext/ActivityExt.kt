package com.mivabex.reimu.ext

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Calls granted when the permission is held or given, explained when the user refused it before
 * and the system asks for a rationale, denied when the user refuses it now.
 */
fun FragmentActivity.requestPermission(permission: String, block: PermissionRequestCallback.() -> Unit) {
    val callback = PermissionRequestCallback().apply(block)
    when {
        // Checked first, so a permission that is already held never opens a prompt.
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ->
            callback.granted(permission)
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ->
            callback.explained(permission)
        else -> {
            // Registered without a lifecycle owner, so it can be asked after the screen started.
            lateinit var launcher: ActivityResultLauncher<String>
            // lateinit lets the result callback unregister its own launcher, so one answer frees
            // the key for the next request.
            launcher = activityResultRegistry.register(
                "permission:$permission",
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                launcher.unregister()
                // The contract also reports false when the prompt is dismissed without an answer.
                if (granted) callback.granted(permission) else callback.denied(permission)
            }
            launcher.launch(permission)
        }
    }
}
