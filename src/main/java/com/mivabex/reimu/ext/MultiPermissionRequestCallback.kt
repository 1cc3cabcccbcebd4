/*
 * Holds reassignable multi-permission result handlers, each a no-op by default.
 */
package com.mivabex.reimu.ext

class MultiPermissionRequestCallback {
    var allGranted = fun() { }
    var denied = fun(_: List<String>) { }
    var explained = fun(_: List<String>) { }
}
