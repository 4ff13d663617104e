package cn.galritra.baseframe.entity

/**
 * One page of a paged list response.
 */
abstract class BasePage<T> {

    /** The items of this page. */
    abstract fun getPageData(): ArrayList<T>

    /** Whether this is the first page, which replaces the list instead of extending it. */
    abstract fun isRefresh(): Boolean

    /** Whether this page has no items. */
    abstract fun isEmpty(): Boolean

    /** Whether more pages follow. */
    abstract fun hasMore(): Boolean
}
