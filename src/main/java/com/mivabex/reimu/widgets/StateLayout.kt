/*
 * A layout that shows either its content child or an inflated tip view with an image and a message
 * for the loading, empty and error states. Each show method records the state in currentState
 * before drawing. tint() replays the matching method so that the day or night drawable is chosen
 * again after a theme change.
 */
package com.mivabex.reimu.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.akashic.theme.interfaces.Tintable
import com.mivabex.reimu.R
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.glide.GlideApp
import com.mivabex.reimu.utils.glide.transformation.BrightnessFilterTransformation

@Suppress("unused")
class StateLayout(context: Context, attributeSet: AttributeSet) :
    RelativeLayout(context, attributeSet), Tintable {
    /**
     * These values are stored in currentState; tint() treats any value other than LOAD, EMPTY or
     * ERROR as content.
     */
    companion object {
        const val ERROR_STATE = -1
        const val LOAD_STATE = 0
        const val NORMAL_STATE = 1
        const val EMPTY_STATE = 2
    }


    private var currentState = LOAD_STATE
    private var contentView: View? = null
    private var stateView: View? = null
    private var stateImg: ImageView? = null
    private var stateTip: TextView? = null


    init {
        init()
    }

    private fun init() {
        // Takes whatever is child 0 when the constructor runs; the state view is added after it.
        contentView = getChildAt(0)

        stateView = LayoutInflater.from(context).inflate(R.layout.state_tip, this, false)
        addView(stateView)

        stateImg = stateView?.findViewById(R.id.state_img)
        stateTip = stateView?.findViewById(R.id.state_tip)

        //show loading view by default
        showLoadView()
    }


    fun showContentView() {
        currentState = NORMAL_STATE
        contentView?.visibility = View.VISIBLE
        stateView?.visibility = View.GONE

    }

    /**
     * Does not change currentState, so a direct call leaves tint() replaying the previous state.
     */
    fun showStateView(imgResId: Int, tip: String) {
        contentView?.visibility = View.GONE
        stateView?.visibility = View.VISIBLE

        val ggl = GlideApp.with(this).load(imgResId)
        if (AppTheme.isNightTheme())
            // At night the image is darkened by a brightness of -0.15 before it is shown.
            ggl.transform(BrightnessFilterTransformation(-0.15f))
        ggl.skipMemoryCache(true)
            .into(stateImg!!)

        stateTip?.text = tip
    }


    fun showLoadView(tip: String) {
        currentState = LOAD_STATE
        showStateView(if (AppTheme.isNightTheme()) R.drawable.night_load else R.drawable.day_load, tip)
    }

    fun showLoadView() {
        showLoadView("8酱努力翻找中")
    }


    fun showEmptyView(tip: String) {
        currentState = EMPTY_STATE
        showStateView(if (AppTheme.isNightTheme()) R.drawable.night_empty else R.drawable.day_empty, tip)
    }

    fun showEmptyView() {
        showEmptyView("8酱什么都没找到哦")
    }


    fun showErrorView(tip: String) {
        currentState = ERROR_STATE
        showStateView(if (AppTheme.isNightTheme()) R.drawable.night_error else R.drawable.day_error, tip)
    }

    fun showErrorView() {
        showErrorView("获取数据失败，请下拉刷新或者到设置中开关代理选项")
    }



    fun currentState(): Int {
        return currentState
    }

    override fun tint() {
        when (currentState) {
            // Replays use the default tips, so a custom message passed earlier is replaced.
            LOAD_STATE -> showLoadView()
            EMPTY_STATE -> showEmptyView()
            ERROR_STATE -> showErrorView()
            else -> showContentView()
        }
    }

}
