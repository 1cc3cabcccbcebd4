/*
 * Loads an article's detail and comments through ArticleRepo, places them in per-class observers,
 * and sends UI commands through the shared action value. getDetail stores the detail first and
 * then calls updateMarkStatus, which reads that stored detail, so the bookmark check depends on a
 * successful load. Comment posting and bookmark toggling read settings and marks from the Room
 * database inside startWork blocks. Outcomes are reported through toasts and the ViewAction codes
 * in the companion object.
 */
package com.mivabex.reimu.ui.detail

import com.mivabex.reimu.Constants
import com.mivabex.reimu.R
import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.base.view.ViewAction
import com.mivabex.reimu.ext.getMsg
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.ext.toBool
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.bean.ArticleDetail
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.FlurryUtil
import java.text.SimpleDateFormat
import java.util.Date

class DetailViewModel : BaseViewModel() {

    /**
     * Sends START_REFRESH before loading and SHOW_ERROR if the load fails. On success the detail
     * goes into the ArticleDetail observer, and the bookmark state is then refreshed.
     */
    fun getDetail(articleUrl: String) {
        startWork {
            onStart {
                action.value = ViewAction.start(Constants.ActionCmd.START_REFRESH)
                false
            }
            work {
                val data = ArticleRepo.getArticleDetail(articleUrl)
                getObserver(ArticleDetail::class.java).value = data
                // This call must come after the observer assignment, because updateMarkStatus
                // force-unwraps that observer's value.
                updateMarkStatus()
            }
            onError {
                action.value = ViewAction.start(Constants.ActionCmd.SHOW_ERROR)
                false
            }
        }
    }

    fun getCommentList(preUrl: String) {
        startWork {
            work {
                val data = getObserver(ArticleDetail.CommentPage::class.java)
                data.value = ArticleRepo.getArticleComment(preUrl)
            }
        }
    }
    
    fun visitAuthor(id: String, name: String, avatar: String) {
        ActionManager.openAuthorHomepage(id, name, avatar)
    }

    /**
     * Sends SHOW_PRE only when the stored oldDriver flag converts to true. A missing settings row
     * passes null to toBool.
     */
    fun autoUnlock() {
        startWork {
            work {
                val settingInfo = RoomClient.dataBase.settingDao.getSettingInfo()
                if (settingInfo?.oldDriver.toBool()) {
                    action.value = ViewAction.start(Constants.ActionCmd.SHOW_PRE)
                }
            }
        }
    }

    /**
     * Checks run in order: the article and parent ids, then non-empty content, then the settings
     * row, then name and email. The first check that fails shows a toast or asks the UI to collect
     * user info, and returns without posting.
     */
    fun summitComment(articleId: String, parentId: Int, content: String) {
        startWork {
            onError {
                val errorTip = String.format(getStr(R.string.comment_fail_format), it.getMsg())
                toast(errorTip)
                false
            }
            work {
                if (articleId.isEmpty() || parentId < 0) {
                    toast(R.string.arg_error)
                    return@work
                }

                if (content.isEmpty()) {
                    toast(R.string.can_not_send_empty)
                    return@work
                }

                val setting = RoomClient.dataBase.settingDao.getSettingInfo()
                if (setting == null) {
                    toast(R.string.config_error)
                    return@work
                }
                if (setting.name.isEmpty() || setting.email.isEmpty()) {
                    action.value = ViewAction.start(ACTION_SHOW_FILL_USER_INFO)
                    return@work
                }

                // The body is the content, then the tail on its own line if useTail is set and the
                // tail is non-empty, then a version suffix line. For example, content "hi" with
                // tail "t" gives "hi\nt\n" followed by the formatted suffix.
                val commentContent = StringBuilder().apply {
                    append(content)
                    if (setting.useTail.toBool() && setting.tail.isNotEmpty()) {
                        append("\n")
                        append(setting.tail)
                    }
                    append("\n")
                    val verName = "3.1"
                    val appVersionTail = String.format(getStr(R.string.app_version_suffix_format), verName)
                    append(appVersionTail)
                }.toString()

                // These are the form fields for ArticleRepo.summitArticleComment. The subscription
                // flags are sent as the text "true" or "false", and parentId is sent as decimal
                // text.
                val commentArgs = mapOf<String, String>(
                    "comment" to commentContent,
                    "author" to setting.name,
                    "email"  to  setting.email,
                    "url" to "",
                    "wp-comment-cookies-consent" to "yes",
                    "summit" to "发表评论",
                    "subscribe_comments" to  setting.subscribeComment.toBool().toString(),
                    "subscribe_blog" to  setting.subscribeBlog.toBool().toString(),
                    "comment_post_ID" to articleId,
                    "comment_parent" to parentId.toString(),
                )
                // The reply UI is dismissed before the network call, so any later failure is
                // reported only by a toast.
                action.value = ViewAction.start(ACTION_REPLY_DISMISS)
                toast(R.string.comment_sending)
                val commentResult = ArticleRepo.summitArticleComment(commentArgs)
                // Success is judged only by response length: more than 100 characters counts as
                // success, and anything shorter counts as failure.
                if (commentResult.length > 100) {
                    toast(R.string.comment_suc)
                } else {
                    toast(R.string.comment_fail)
                }
            }

        }
    }

    /**
     * Reports whether the current article is bookmarked. With changStatus true, it first flips
     * that state, either adding a mark dated yyyyMMdd or removing the mark. Marks are keyed by an
     * archive link built from the article id.
     */
    fun updateMarkStatus(changStatus: Boolean = false) {
        startWork {
            work {
                val data = getObserver(ArticleDetail::class.java).value!!
                val markDao = RoomClient.dataBase.markDao
                val link = "https://blog.reimu.net/archives/${data.id}"
                // A null or empty result from isMark means the article is not bookmarked.
                var hasChecked = markDao.isMark(link).isNullOrEmpty().not()
                if (changStatus) {
                    if (hasChecked.not()) {
                        // start mark
                        val title = data.title
                        val markDate = SimpleDateFormat("yyyyMMdd").format(Date())
                        markDao.add(title, link, markDate)
                        hasChecked = true
                        toast("已收藏")
                    } else {
                        // cancel
                        RoomClient.dataBase.markDao.remove(link)
                        hasChecked = false
                        toast("你变心了")
                    }
                }
                // The UI receives the final state under the key "status", whether or not it
                // changed.
                action.value = ViewAction.start(ACTION_UPDATE_MARK_STATUS)
                    .with("status", hasChecked)
            }

        }
    }

    /**
     * Unlike autoUnlock, this sets the unlocked flag and notifies FlurryUtil before emitting the
     * action.
     */
    override fun unlock() {
        unlocked = true
        FlurryUtil.unlock()
        toast("结界已解除")
        // Emits the same SHOW_PRE action that autoUnlock sends.
        action.value = ViewAction.start(Constants.ActionCmd.SHOW_PRE)
    }

    /**
     * Local ViewAction codes that the UI receives for dismissing the reply box, prompting for user
     * info and updating the mark state.
     */
    companion object {
        const val ACTION_REPLY_DISMISS = 123
        const val ACTION_SHOW_FILL_USER_INFO = 456
        const val ACTION_UPDATE_MARK_STATUS = 243
    }
}
