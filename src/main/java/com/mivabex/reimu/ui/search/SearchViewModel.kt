/*
 * Keeps the search history for the search screen by running each request through startWork and
 * work, which call searchHistoryDao on RoomClient's database; only getSearchHistory publishes its
 * result, through historyListData.
 */
package com.mivabex.reimu.ui.search

import androidx.lifecycle.MutableLiveData
import com.mivabex.reimu.base.view.BaseViewModel
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.utils.FlurryUtil

class SearchViewModel : BaseViewModel() {

  /**
   * Holds no value until getSearchHistory posts one.
   */
  val historyListData = MutableLiveData<List<String>>()

  companion object {
    const val ACTION_SEARCH_ARTICLE = 987
  }

  fun clearOldData() {
    startWork {
      work {
        RoomClient.dataBase.searchHistoryDao.removeOldData()
      }
    }
  }

  fun clearAll() {
    startWork {
      work {
        RoomClient.dataBase.searchHistoryDao.clearAll()
      }
    }
  }

  fun getSearchHistory() {
    startWork {
      work {
        val list = RoomClient.dataBase.searchHistoryDao.getAllSearchHistory()
        // postValue, not setValue, lets this run off the main thread.
        historyListData.postValue(list)
      }
    }
  }

  fun saveSearchKeyword(keyword: String) {
    startWork {
      work {
        FlurryUtil.search(keyword)
        RoomClient.dataBase.searchHistoryDao.addSearchHistory(
            keyword, System.currentTimeMillis()
        )
      }
    }
  }

}
