/*
 * A bottom sheet where the user types a reply to an article or to another comment. Call init with
 * a FragmentManager before show. show stores the article id, parent id and target name, then
 * displays the sheet. onResume reads those fields to set the hint and tint the text for the theme,
 * focus the input with the keyboard, and pass the typed text to the registered listener when send
 * is tapped.
 */
package com.mivabex.reimu.ui.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentManager
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getColour
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.go
import com.mivabex.reimu.ext.gone
import com.mivabex.reimu.ext.singleClick
import com.mivabex.reimu.ext.visible
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.KeyBoardUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textview.MaterialTextView

class ReplyFragment : BottomSheetDialogFragment() {

    /**
     * Set only by init; show dereferences it with !!, so calling show before init throws.
     */
    private var manager : FragmentManager? = null
    private var onReplayClickListener: OnReplayClickListener? = null
    /**
     * Defaults to 0 through show and goes unchanged to the listener with the article id and text.
     */
    private var parentId = 0
    private var articleId = ""
    private var targetName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BaseBottomSheetDialog)
    }

    /**
     * This setup runs on every resume, not once, so the click handlers are reassigned and focus
     * and keyboard are requested each time the sheet comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (AppTheme.isNightTheme()){
            requireView().findViewById<AppCompatEditText>(R.id.reply_content).setTextColor(getColour(R.color.night_textColorPrimaryNoDisable))
            requireView().findViewById<MaterialTextView>(R.id.replay_title).setTextColor(getColour(R.color.night_textColorPrimaryNoDisable))
        }else{
            requireView().findViewById<AppCompatEditText>(R.id.reply_content).setTextColor(getColour(R.color.textColorPrimaryNoDisable))
            requireView().findViewById<MaterialTextView>(R.id.replay_title).setTextColor(getColour(R.color.textColorPrimaryNoDisable))
        }
        // An empty name keeps the layout's own hint; otherwise the name fills the
        // reply_target_format string.
        if (targetName.isNotEmpty()){
            requireView().findViewById<AppCompatEditText>(R.id.reply_content).hint = String.format(getStr(R.string.reply_target_format),targetName)
        }
        requireView().findViewById<AppCompatEditText>(R.id.reply_content).requestFocus()
        KeyBoardUtil.showKeybord(requireView().findViewById<AppCompatEditText>(R.id.reply_content))
        requireView().findViewById<MaterialTextView>(R.id.reply_send).singleClick {
            // The text is read when send is tapped; nothing here clears the box or dismisses the
            // sheet.
            onReplayClickListener?.onClick(articleId,parentId,requireView().findViewById<AppCompatEditText>(R.id.reply_content).text.toString())
        }

        requireView().findViewById<RelativeLayout>(R.id.reply_tip).singleClick {
            requireView().findViewById<RelativeLayout>(R.id.reply_tip).gone()
            go("/profile/")
        }
    }

    fun init(manager : FragmentManager) {
        this.manager = manager
    }

    fun show(articleId : String,parentId : Int = 0,targetName : String = ""){
        this.articleId = articleId
        this.parentId = parentId
        this.targetName = targetName
        // The fields are set before showing, so onResume reads the new values.
        show(manager!!, "reply")
    }

    fun showTip(){
        // requireView throws when there is no view, so call this only while the sheet is shown.
        requireView().findViewById<RelativeLayout>(R.id.reply_tip).visible()
        // The delay is in milliseconds, so the tip stays for four seconds unless tapped first.
        requireView().findViewById<RelativeLayout>(R.id.reply_tip).postDelayed({
            // The dialog may have been dismissed before the delay ran out
            view?.let { it.findViewById<RelativeLayout>(R.id.reply_tip).gone() }
        }, 4_000)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.reply_layout,container,false)

    interface OnReplayClickListener{
        fun onClick(articleId: String,parentId : Int,content: String)
    }

    fun setOnReplyClickListener(listener : OnReplayClickListener){
        onReplayClickListener = listener
    }
}
