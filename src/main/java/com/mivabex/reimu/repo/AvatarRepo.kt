package com.mivabex.reimu.repo

import androidx.lifecycle.MutableLiveData

import com.mivabex.reimu.base.repo.BaseRepo
import com.mivabex.reimu.repo.local.RoomClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.Collections

object AvatarRepo : BaseRepo() {
    private var avatarMap: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    fun getAvatarAsync(userName: String): MutableLiveData<String> {
        val res = MutableLiveData<String>()
        GlobalScope.launch(Dispatchers.IO) {
            // Serve the cached url first, then the local database, then refresh from the server
            if (!avatarMap[userName].isNullOrBlank()) {
                res.postValue(avatarMap[userName]!!)
            }
            RoomClient.dataBase.avatarDao.getAvatar(userName)?.let { avatar ->
                avatarMap[userName] = avatar.url
                res.postValue(avatar.url)
            }
            // The lookup may return several users; only an exact name match updates the cache, the
            // database and the observer. A failed lookup leaves the url served above.
            runCatching { service.getUserInfo(userName) }.getOrDefault(emptyList()).forEach { user ->
                if (user.name == userName){
                    avatarMap[userName] = user.avatarUrls.x96
                    RoomClient.dataBase.avatarDao.insertOrUpdate(userName, user.avatarUrls.x96)
                    res.postValue(user.avatarUrls.x96)
                }
            }
        }
        return res
    }
}
