/*
 * Shows a dialog whose text area grows line by line as appendContent is called.
 */
package com.mivabex.reimu.widgets.dialog

import android.content.Context
import android.os.Bundle
import com.akashic.theme.widgets.TintTextView
import com.mivabex.reimu.R

class SaveDialog constructor(context: Context) : BaseDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.save_dialog)
    }

    /**
     * Call only after show(), since the layout is set in onCreate; new text is joined to the old
     * with a newline.
     */
    fun appendContent(content: String) {
        val oldTxt = findViewById<TintTextView>(R.id.save_dialog_content).text.toString()
        if (oldTxt.isEmpty()) {
            findViewById<TintTextView>(R.id.save_dialog_content).text = content
        } else {
            findViewById<TintTextView>(R.id.save_dialog_content).text = oldTxt + "\n" + content
        }
    }
}
