package com.mivabex.reimu.widgets.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * The app's dialogs: a plain AlertDialog, whose buttons and message subclasses may replace with
 * their own layout.
 */
open class BaseDialog(context: Context) : AlertDialog(context)
