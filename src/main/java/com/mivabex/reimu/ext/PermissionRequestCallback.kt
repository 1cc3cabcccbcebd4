/*
 * Holds reassignable handlers taking one String each; all default to no-op.
 */
package com.mivabex.reimu.ext

class PermissionRequestCallback {
    var granted = fun(_: String) { }
    var denied = fun(_: String) { }
    var explained = fun(_: String) { }
}
