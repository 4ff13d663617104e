package cn.galritra.data.bridge

/**
 * Sorts entries by topic name alone; values never affect order.
 */
class RtdeTopicKeyOrder<T> : Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int =
        compareValues(o1.key, o2.key)
}
