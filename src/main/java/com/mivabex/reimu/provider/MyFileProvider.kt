/*
 * Subclasses FileProvider without adding or overriding any behavior.
 */
package com.mivabex.reimu.provider

import androidx.core.content.FileProvider

class MyFileProvider: FileProvider() {
}
