/*
 * Adapts a paged API response to BasePage: datas is the page list, a zero offset marks a refresh,
 * and over being false means more pages remain.
 */
package cn.galritra.data.repository

import cn.galritra.baseframe.entity.BasePage

/**
 * 分页组装类
 */
data class ApiPagerResponse<T>(
    var datas: ArrayList<T>,
    var curPage: Int,
    var offset: Int,
    var over: Boolean,
    var pageCount: Int,
    var size: Int,
    var total: Int
) : BasePage<T>() {

    override fun getPageData(): ArrayList<T> {
        return datas
    }

    override fun isRefresh(): Boolean {
        return offset == 0
    }

    override fun isEmpty(): Boolean {
        return datas.isEmpty()
    }

    override fun hasMore(): Boolean {
        return !over
    }

}
