package com.mivabex.reimu.base.repo

/**
 * 基础仓库接口
 */
interface IRepo
