/*
 * Gives every repository the shared NetClient.service, which only subclasses can replace.
 */
package com.mivabex.reimu.base.repo

import com.mivabex.reimu.repo.remote.NetClient

abstract class BaseRepo : IRepo {

    var service = NetClient.service
        protected set

}
