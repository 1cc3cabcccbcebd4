/*
 * Loads stored marks twenty at a time and publishes each page as a MarkListWrapper; refresh
 * restarts from page one and remove deletes a mark by url.
 */
package com.mivabex.reimu.ui.mark

import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.repo.local.RoomClient

class MarkViewModel : BaseViewModel() {

    var currentIndex = 1

    fun refresh() {
        currentIndex = 1
        load()
    }

    fun load() {
        startWork {
            work {
                val pageSize = 20
                // Page 1 gives offset 0 and page 3 gives offset 40.
                val nextOffset = (currentIndex - 1) * pageSize
                val resultList = RoomClient.dataBase.markDao.getPage(nextOffset)
                currentIndex += 1
                getObserver(MarkListWrapper::class.java).value = MarkListWrapper(resultList)
            }
        }
    }

    fun remove(url: String) {
        startWork {
            work {
                RoomClient.dataBase.markDao.remove(url)
            }
        }
    }

}
