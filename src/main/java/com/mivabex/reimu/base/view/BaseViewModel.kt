/*
 * A ViewModel base that hands out one shared MutableLiveData per class and runs coroutine jobs in
 * viewModelScope with overridable start, error and finally hooks. It also offers a seconds
 * countdown and a timed wait. Touch events become a string of up and down arrows; a matching
 * pattern calls unlock(), and an upward swipe that starts low on the screen calls
 * showBottomLayout().
 */
package com.mivabex.reimu.base.view

import android.view.MotionEvent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mivabex.reimu.ext.debug
import com.mivabex.reimu.utils.ScreenUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

abstract class BaseViewModel : ViewModel() {

    /**
     * Created on the first getObserver call and keyed by class, so repeated calls with the same
     * class return the same LiveData.
     */
    private var liveDataMap: HashMap<Class<*>, MutableLiveData<*>>? = null

    open val action by lazy {
        getObserver(ViewAction::class.java)
    }

    fun <T> getObserver(type: Class<T>): MutableLiveData<T> {
        liveDataMap ?: let { liveDataMap = HashMap() }
        if (liveDataMap?.get(type) == null) {
            liveDataMap?.put(type, MutableLiveData<T>())
        }
        return liveDataMap?.get(type) as MutableLiveData<T>
    }

    var unlocked = false
    private var oldY: Float = 0f
    private var newY: Float = 0f
    private var str: String = ""

    open fun startWork(work: Work.() -> Unit) {
        viewModelScope.launch {
            val w = Work()
            try {
                w.apply(work)
                // If the Work's start hook returns false, onWorkStart runs as well; true skips it.
                // The error and finally hooks follow the same rule.
                if (w.funcOnStart.invoke().not()) {
                    onWorkStart()
                }
                w.funcWork.invoke(this)
            } catch (e: Exception) {
                if (w.funcOnError.invoke(e).not()) {
                    onWorkError(e)
                }
            } finally {
                if (w.funcOnFinally.invoke().not()) {
                    onWorkFinally()
                }
            }
        }
    }

    open fun onWorkStart() {
    }

    open fun onWorkError(error: Throwable) {
        debug(error)
    }

    open fun onWorkFinally() {
    }

    /**
     * Emits total down to 0, which is total+1 values, with a delay after each one, including 0.
     * With total 3 and delay 1, progress gets 3, 2, 1, 0 over about 4 seconds, then onFinish runs.
     */
    fun countDown(total: Int, delay: Int, onProgress: ((Int) -> Unit)? = null, onFinish: (() -> Unit)? = null) {
        flow {
            (total downTo 0).forEach {
                emit(it)
                delay(delay * 1000L)
            }
        }.run {
            viewModelScope.launch {
                withContext(Dispatchers.Main) {
                    collect {
                        onProgress?.invoke(it)
                    }
                    onFinish?.invoke()
                }
            }
        }
    }

    fun waitUtil(outTimeMills: Long, onTime: (Boolean) -> Unit, doWork: suspend () -> Unit) {
        viewModelScope.launch {
            // doWork returns Unit, so the result is null only on timeout, and onTime(false) means
            // the time ran out.
            withTimeoutOrNull(outTimeMills) {
                doWork()
            }.let { onTime(it != null) }
        }
    }

    open fun showBottomLayout() {
    }

    // Records vertical swipes as arrows and unlocks once the secret swipe sequence appears
    fun gestureUnlock(ev: MotionEvent) {
        if (unlocked)
            return
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                oldY = ev.y
            }

            MotionEvent.ACTION_UP -> {
                newY = ev.y
                // A downward swipe counts only after an arrow is already recorded, so the sequence
                // cannot start with ↓.
                if (newY > oldY + 20 && str.isNotEmpty()) {
                    str += "↓"
                } else if (newY + 20 < oldY) {
                    str += "↑"
                    // Integer division: with a height of 1920 px, the swipe must start below y =
                    // 1440.
                    if (oldY > (ScreenUtil.displayMetrics.heightPixels / 4) * 3)
                        showBottomLayout()
                }

                // The buffer is cleared completely once it passes 50 arrows.
                if (str.length > 50){
                    str = ""
                }

                if (str.indexOf("↑↑↓↓↑↓↑↓") != -1) {
                    str = ""
                    unlock()
                }
            }
        }
    }

    open fun unlock() {
    }
}
