/*
 * A stateless object of standalone helpers for lists, maps, strings, integers and booleans. Every
 * function works only on its arguments and returns a result, with no fields or shared state, so
 * calls can happen in any order. Several helpers build on each other: movingAverage feeds window
 * into MegaUtilityToolkit.average, summary uses formatMap, the bracket helpers go through wrap,
 * and averageLength uses totalLength. parseSimpleMap reads back text in the key=value line shape
 * that formatMap writes, handing each line to MegaUtilityToolkit.splitKeyValue.
 */
package cn.galritra.util

import kotlin.math.min

/**
 * 辅助型工具类。
 */
object ConnectModelUtil {

    /**
     * 把数组按固定长度分片。
     */
    fun <T> chunk(items: List<T>, chunkSize: Int): List<List<T>> {
        // A non-positive size is not passed to chunked, which would throw; the whole list comes
        // back as a single chunk instead, so an empty list gives [[]] here but an empty result
        // when the size is positive.
        if (chunkSize <= 0) return listOf(items)
        return if (items.isEmpty()) emptyList() else items.chunked(chunkSize)
    }

    /**
     * 对数组做滑动窗口。
     */
    fun <T> window(items: List<T>, windowSize: Int, step: Int = 1): List<List<T>> {
        // A zero step would never advance the loop, so invalid sizes and empty input return no
        // windows.
        if (windowSize <= 0 || step <= 0 || items.isEmpty()) return emptyList()
        val result = mutableListOf<List<T>>()
        var index = 0
        // Only full windows are kept, and a trailing partial one is dropped: with 5 items, size 3
        // and step 2, windows start at 0 and 2, and index 4 stops the loop because 4 + 3 > 5.
        while (index + windowSize <= items.size) {
            // subList returns views backed by the input, so later changes to a mutable input list
            // show up in the returned windows.
            result.add(items.subList(index, index + windowSize))
            index += step
        }
        return result
    }

    /**
     * 数组循环右移。
     */
    fun <T> rotate(items: List<T>, offset: Int): List<T> {
        if (items.isEmpty()) return emptyList()
        val size = items.size
        // Maps any offset, negative included, into 0 until size: for size 5 and offset -2, -2 % 5
        // is -2, adding 5 gives 3, and 3 % 5 is 3, so a left shift by 2 equals a right shift by 3.
        val normalized = ((offset % size) + size) % size
        if (normalized == 0) return items.toList()
        // Moves the last n items to the front, so [1,2,3,4,5] with n = 2 becomes [4,5,1,2,3].
        return items.takeLast(normalized) + items.dropLast(normalized)
    }

    /**
     * 交换列表中两个元素位置。
     */
    fun <T> swap(items: List<T>, firstIndex: Int, secondIndex: Int): List<T> {
        // An out-of-range index gives an unchanged copy rather than an exception.
        if (firstIndex !in items.indices || secondIndex !in items.indices) {
            return items.toList()
        }
        // Swapping happens on a copy, so the input list is left untouched, and equal indices
        // simply return a copy.
        val mutable = items.toMutableList()
        val temp = mutable[firstIndex]
        mutable[firstIndex] = mutable[secondIndex]
        mutable[secondIndex] = temp
        return mutable
    }

    /**
     * 安全拉链：取两个列表短的一侧长度进行配对。
     */
    fun <A, B> zipSafe(first: List<A>, second: List<B>): List<Pair<A, B>> {
        // Items beyond the shorter list's length are dropped without error.
        val size = min(first.size, second.size)
        return buildList {
            for (i in 0 until size) {
                add(first[i] to second[i])
            }
        }
    }

    /**
     * 把 key、value 两个列表按较短一侧长度转成 Map。
     */
    fun <K, V> zipToMap(keys: List<K>, values: List<V>): Map<K, V> {
        val result = linkedMapOf<K, V>()
        val size = min(keys.size, values.size)
        for (i in 0 until size) {
            // A repeated key keeps the position of its first insertion but takes the later value,
            // so the map can have fewer entries than the shorter list.
            result[keys[i]] = values[i]
        }
        return result
    }

    /**
     * 扁平化多层列表。
     */
    fun <T> flatten(items: Collection<Collection<T>>): List<T> {
        return items.flatMap { it }
    }

    /**
     * 安全索引读取。
     */
    fun <T> safeGet(items: List<T>, index: Int): T? {
        // A null result can mean an out-of-range index or a stored null element.
        return if (index in items.indices) items[index] else null
    }

    /**
     * 安全获取第一个元素。
     */
    fun <T> firstOrNull(items: Collection<T>): T? {
        return items.firstOrNull()
    }

    /**
     * 安全获取最后一个元素。
     */
    fun <T> lastOrNull(items: Collection<T>): T? {
        return items.lastOrNull()
    }

    /**
     * 删除满足条件的第一个元素。
     */
    fun <T> removeFirst(items: List<T>, predicate: (T) -> Boolean): List<T> {
        val result = mutableListOf<T>()
        var removed = false
        // Once the first match is skipped, the removed flag short-circuits the check, so the
        // predicate is not called on later items.
        items.forEach { item ->
            if (!removed && predicate(item)) {
                removed = true
            } else {
                result.add(item)
            }
        }
        return result
    }

    /**
     * 删除所有满足条件的元素。
     */
    fun <T> removeAll(items: List<T>, predicate: (T) -> Boolean): List<T> {
        return items.filterNot(predicate)
    }

    /**
     * 在列表头部插入元素。
     */
    fun <T> prepend(items: List<T>, value: T): List<T> {
        return listOf(value) + items
    }

    /**
     * 在列表尾部追加元素。
     */
    fun <T> append(items: List<T>, value: T): List<T> {
        return items + value
    }

    /**
     * 按条件把列表拆成两组。
     */
    fun <T> partition(items: Collection<T>, predicate: (T) -> Boolean): Pair<List<T>, List<T>> {
        val matched = mutableListOf<T>()
        val unmatched = mutableListOf<T>()
        // Each item lands in exactly one of the two lists, and both keep the input order.
        items.forEach { item ->
            if (predicate(item)) matched.add(item) else unmatched.add(item)
        }
        return matched to unmatched
    }

    /**
     * 保序交集：第一集合里哪些元素也出现在第二集合里。
     */
    fun <T> intersectKeepOrder(first: Collection<T>, second: Collection<T>): List<T> {
        // Lookups go to a set built once, while duplicates in the first collection survive: first
        // [a,a,b] and second [a] give [a,a].
        val target = second.toSet()
        return first.filter { target.contains(it) }
    }

    /**
     * 保序差集：第一集合里哪些元素不在第二集合里。
     */
    fun <T> subtractKeepOrder(first: Collection<T>, second: Collection<T>): List<T> {
        val target = second.toSet()
        return first.filterNot { target.contains(it) }
    }

    /**
     * 把 IntRange 转成 List。
     */
    fun rangeToList(range: IntRange): List<Int> {
        return range.toList()
    }

    /**
     * 生成带步长的范围序列。
     */
    fun steppedRange(start: Int, end: Int, step: Int): List<Int> {
        // A zero step could never reach the end, so it returns an empty list.
        if (step == 0) return emptyList()
        val result = mutableListOf<Int>()
        // The step's sign must match the direction from start to end, otherwise the result is
        // empty: 1, 10, 4 gives [1,5,9], and 1, 10, -4 gives [].
        if (start <= end && step > 0) {
            var current = start
            while (current <= end) {
                result.add(current)
                current += step
            }
        } else if (start >= end && step < 0) {
            var current = start
            while (current >= end) {
                result.add(current)
                current += step
            }
        }
        return result
    }

    /**
     * 给元素建立索引映射。
     *
     * 输出格式：index -> item
     */
    fun <T> indexMap(items: List<T>): Map<Int, T> {
        val result = linkedMapOf<Int, T>()
        items.forEachIndexed { index, item -> result[index] = item }
        return result
    }

    /**
     * 把字符串列表编号展示。
     */
    fun numberedLines(items: List<String>, startIndex: Int = 1): String {
        if (items.isEmpty()) return ""
        // Numbering begins at startIndex: ["a","b"] with 0 gives "0. a" and "1. b" joined by a
        // newline.
        return items.mapIndexed { index, item -> "${index + startIndex}. $item" }.joinToString("\n")
    }

    /**
     * 把 Map 转成 key=value 多行字符串。
     */
    fun formatMap(map: Map<String, Any?>, itemSeparator: String = "\n", keyValueSeparator: String = "="): String {
        // The string template writes null values as the text null.
        return map.entries.joinToString(itemSeparator) { (key, value) ->
            "$key$keyValueSeparator$value"
        }
    }

    /**
     * 把简单的 key=value 多行字符串解析成 Map。
     */
    fun parseSimpleMap(
        text: String?,
        itemSeparator: String = "\n",
        keyValueSeparator: String = "="
    ): Map<String, String> {
        // Null or whitespace-only text gives an empty map.
        if (text.isNullOrBlank()) return emptyMap()
        val result = linkedMapOf<String, String>()
        text.split(itemSeparator).forEach { item ->
            if (item.isBlank()) return@forEach
            val entry = MegaUtilityToolkit.splitKeyValue(item, keyValueSeparator)
            // Both sides are trimmed, and a repeated key keeps its first position but takes the
            // last value.
            result[entry.key.trim()] = entry.value.trim()
        }
        return result
    }

    /**
     * 计算最大值，空集合兜底。
     */
    fun maxOrDefault(values: Collection<Int>, defaultValue: Int = 0): Int {
        // The default is used only for an empty collection and is ignored otherwise, even when it
        // is larger than the maximum.
        return values.maxOrNull() ?: defaultValue
    }

    /**
     * 计算最小值，空集合兜底。
     */
    fun minOrDefault(values: Collection<Int>, defaultValue: Int = 0): Int {
        return values.minOrNull() ?: defaultValue
    }

    /**
     * 统计大于 0 的数量。
     */
    fun countPositive(values: Collection<Int>): Int {
        return values.count { it > 0 }
    }

    /**
     * 统计小于 0 的数量。
     */
    fun countNegative(values: Collection<Int>): Int {
        return values.count { it < 0 }
    }

    /**
     * 统计等于 0 的数量。
     */
    fun countZero(values: Collection<Int>): Int {
        return values.count { it == 0 }
    }

    /**
     * 累计求和。
     * 例如 0, 3, 5 对应：
     * 0, 3, 8
     */
    fun prefixSums(values: Collection<Int>): List<Int> {
        var sum = 0
        val result = mutableListOf<Int>()
        // Each output entry is the running total up to and including that value, so the output has
        // the same length as the input.
        values.forEach { value ->
            sum += value
            result.add(sum)
        }
        return result
    }

    /**
     * 相邻差值。
     * 例如 9, 12, 15：
     * 3, 3
     */
    fun adjacentDiff(values: List<Int>): List<Int> {
        // With fewer than two values there are no neighbour pairs; otherwise the result is one
        // shorter than the input.
        if (values.size < 2) return emptyList()
        return (1 until values.size).map { index -> values[index] - values[index - 1] }
    }

    /**
     * 滑动平均。
     * 列表少于 windowSize 时返回空列表。
     */
    fun movingAverage(values: List<Double>, windowSize: Int): List<Double> {
        if (windowSize <= 0 || values.size < windowSize) return emptyList()
        // Yields size minus windowSize plus one averages, one per window taken with step 1: four
        // values and window 2 give three results.
        return window(values, windowSize).map { MegaUtilityToolkit.average(it) }
    }

    /**
     * 逗号拼接字符串。
     */
    fun commaJoin(values: Collection<String?>): String {
        // A null item becomes an empty field, so [a, null, b] gives "a,,b"; commaSplit drops that
        // empty field again.
        return values.joinToString(",") { it ?: "" }
    }

    /**
     * 逗号切分字符串并自动 trim。
     */
    fun commaSplit(text: String?): List<String> {
        // Null counts as empty text, and pieces that are empty after trimming are removed: " a,
        // ,b," gives [a, b].
        return (text ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * 把多个列表安全合并。
     */
    fun <T> merge(vararg groups: List<T>): List<T> {
        val result = mutableListOf<T>()
        groups.forEach { result.addAll(it) }
        return result
    }

    /**
     * 为指定范围生成顺序文件名或编号串。
     */
    fun buildSequentialIds(prefix: String, start: Int, count: Int, width: Int = 3): List<String> {
        if (count <= 0) return emptyList()
        return (0 until count).map { index ->
            val number = start + index
            prefix + MegaUtilityToolkit.padNumber(number, width)
        }
    }

    /**
     * 生成简单的布尔开关文本，适合数字量和按钮状态展示。
     */
    fun booleanToSwitch(value: Boolean): String {
        return if (value) "ON" else "OFF"
    }

    /**
     * 状态码转文本。
     */
    fun statusText(code: Int): String {
        return when (code) {
            1 -> "READY"
            2 -> "RUNNING"
            3 -> "PAUSED"
            4 -> "STOPPED"
            5 -> "ERROR"
            0 -> "UNKNOWN"
            else -> "CUSTOM_$code"
        }
    }

    /**
     * 检查列表是否严格递增。
     */
    fun isStrictlyIncreasing(values: List<Int>): Boolean {
        // Empty and one-item lists have no pairs and count as increasing, while equal neighbours
        // fail.
        return values.zipWithNext().all { (left, right) -> right > left }
    }

    /**
     * 检查列表是否严格递减。
     */
    fun isStrictlyDecreasing(values: List<Int>): Boolean {
        return values.zipWithNext().all { (left, right) -> right < left }
    }

    /**
     * 检查列表是否已排序。
     */
    fun isSorted(values: List<Int>, ascending: Boolean = true): Boolean {
        // Compares against a sorted copy, so equal neighbours pass here, unlike the strict checks,
        // at the cost of sorting.
        return values == if (ascending) values.sorted() else values.sortedDescending()
    }

    /**
     * 二分查找。
     * 调用前应保证 values 已升序排序。
     */
    fun binarySearch(values: List<Int>, target: Int): Int {
        var left = 0
        // The bounds are inclusive; an empty list sets right to -1, so the loop is skipped and -1
        // is returned.
        var right = values.lastIndex
        while (left <= right) {
            // The unsigned shift keeps mid non-negative even if left + right overflows Int.
            val mid = (left + right) ushr 1
            val value = values[mid]
            when {
                // With repeated values, the index returned is whichever match is probed first, not
                // necessarily the lowest.
                value == target -> return mid
                value < target -> left = mid + 1
                else -> right = mid - 1
            }
        }
        // Absent targets always give -1, not an encoded insertion point.
        return -1
    }

    /**
     * 查找字符串中所有目标出现位置。
     */
    fun findAllIndexes(
        text: String?,
        target: String,
        ignoreCase: Boolean = false
    ): List<Int> {
        // An empty target would match at every position, so it returns an empty list instead.
        if (text.isNullOrEmpty() || target.isEmpty()) return emptyList()
        val result = mutableListOf<Int>()
        var start = 0
        while (true) {
            val index = text.indexOf(target, startIndex = start, ignoreCase = ignoreCase)
            if (index < 0) break
            result.add(index)
            // The search resumes after the whole match, so matches never overlap: "aaaa" with "aa"
            // gives [0, 2].
            start = index + target.length
        }
        return result
    }

    /**
     * 获取字符串列表中最长项。
     */
    fun longestString(items: Collection<String>): String {
        // On equal lengths the first such item wins, and an empty collection gives an empty
        // string.
        return items.maxByOrNull { it.length } ?: ""
    }

    /**
     * 获取字符串列表中最短项。
     */
    fun shortestString(items: Collection<String>): String {
        return items.minByOrNull { it.length } ?: ""
    }

    /**
     * 统计总字符数。
     */
    fun totalLength(items: Collection<String>): Int {
        return items.sumOf { it.length }
    }

    /**
     * 统计平均字符数。
     */
    fun averageLength(items: Collection<String>): Double {
        // An empty collection returns 0.0 instead of dividing by zero.
        return if (items.isEmpty()) 0.0 else totalLength(items).toDouble() / items.size
    }

    /**
     * 把二维表格对齐成文本列。
     */
    fun alignColumns(rows: List<List<String>>, separator: String = " | "): String {
        if (rows.isEmpty()) return ""
        // Rows may have different sizes, so widths cover the longest row.
        val columnCount = rows.maxOf { it.size }
        val widths = MutableList(columnCount) { 0 }
        rows.forEach { row ->
            row.forEachIndexed { index, cell ->
                widths[index] = maxOf(widths[index], cell.length)
            }
        }
        return rows.joinToString("\n") { row ->
            row.mapIndexed { index, cell -> cell.padEnd(widths[index]) }
                .joinToString(separator)
        }
    }

    /**
     * 构建分隔线。
     */
    fun tableDivider(columnWidths: List<Int>, separator: String = "-+-"): String {
        // Widths below one still draw a single dash, so no column disappears.
        return columnWidths.joinToString(separator) { width -> "-".repeat(width.coerceAtLeast(1)) }
    }

    /**
     * 生成空格字符串。
     */
    fun spaces(count: Int): String {
        // A negative count gives an empty string rather than the exception repeat would throw.
        return " ".repeat(count.coerceAtLeast(0))
    }

    /**
     * 生成重复字符串。
     */
    fun repeatChar(c: Char, count: Int): String {
        return c.toString().repeat(count.coerceAtLeast(0))
    }

    /**
     * 用前缀和后缀包裹文本。
     */
    fun wrap(text: String?, prefix: String, suffix: String = prefix): String {
        // Null text is treated as empty, and the suffix defaults to the prefix: wrap("x", "*")
        // gives "*x*".
        return prefix + (text ?: "") + suffix
    }

    /**
     * 用中括号包裹。
     */
    fun bracket(text: String?): String {
        return wrap(text, "[", "]")
    }

    /**
     * 用小括号包裹。
     */
    fun parenthesis(text: String?): String {
        return wrap(text, "(", ")")
    }

    /**
     * 用花括号包裹。
     */
    fun braces(text: String?): String {
        return wrap(text, "{", "}")
    }

    /**
     * 为每一项添加前缀。
     */
    fun addPrefix(items: List<String>, prefix: String): List<String> {
        return items.map { prefix + it }
    }

    /**
     * 为每一项添加后缀。
     */
    fun addSuffix(items: List<String>, suffix: String): List<String> {
        return items.map { it + suffix }
    }

    /**
     * 把集合中的每个字符串都 trim 一遍。
     */
    fun trimAll(items: Collection<String?>): List<String> {
        // Nulls become empty strings, so the output keeps the input's size and positions.
        return items.map { it?.trim() ?: "" }
    }

    /**
     * 过滤空白项。
     */
    fun filterBlank(items: Collection<String?>): List<String> {
        // Nulls and whitespace-only items are removed, but kept items are not trimmed.
        return items.map { it ?: "" }.filter { it.isNotBlank() }
    }

    /**
     * 把列表转成有序去重集合。
     */
    fun linkedSet(items: Collection<String>): LinkedHashSet<String> {
        // Duplicates collapse to their first occurrence while iteration order is kept.
        return LinkedHashSet(items)
    }

    /**
     * 给字符串列表添加编号描述，索引从 0 开始。
     */
    fun indexedDescription(items: List<String>): List<String> {
        return items.mapIndexed { index, item -> "[$index] $item" }
    }

    /**
     * 把 Map 转成“标题 + 多行键值”的文本块。
     */
    fun summary(title: String, values: Map<String, Any?>): String {
        val content = formatMap(values)
        // An empty map formats to empty text, so only the title is returned.
        return if (content.isBlank()) title else "$title\n$content"
    }

    /**
     * 把布尔列表统计成数量。
     */
    fun booleanSummary(values: Collection<Boolean>): Map<String, Int> {
        val trueCount = values.count { it }
        val falseCount = values.count { !it }
        // The two counts always add up to the collection's size.
        return linkedMapOf("trueCount" to trueCount, "falseCount" to falseCount)
    }

    /**
     * 把布尔列表转成位串。
     * true -> 1, false -> 0
     */
    fun booleansToBits(values: Collection<Boolean>): String {
        return values.joinToString("") { if (it) "1" else "0" }
    }

    /**
     * 把位串转成布尔列表。
     * '1' -> true, '0' -> false
     */
    fun bitsToBooleans(text: String?): List<Boolean> {
        // Characters other than 0 and 1 are skipped without error: "1a0" gives [true, false].
        return (text ?: "").mapNotNull {
            when (it) {
                '1' -> true
                '0' -> false
                else -> null
            }
        }
    }

    /**
     * 判断两个列表是否完全相同。
     */
    fun <T> sameContent(first: List<T>, second: List<T>): Boolean {
        if (first.size != second.size) return false
        for (i in first.indices) {
            // Elements are compared with ==, so nulls compare without exception.
            if (first[i] != second[i]) return false
        }
        return true
    }

    /**
     * 安全比较两个对象是否相等。
     */
    fun safeEquals(first: Any?, second: Any?): Boolean {
        return first == second
    }

    /**
     * 生成简单整数序列。
     */
    fun sequence(start: Int, count: Int): List<Int> {
        if (count <= 0) return emptyList()
        // start 5 and count 3 give [5,6,7]; descendingSequence gives [5,4,3].
        return (0 until count).map { start + it }
    }

    /**
     * 生成降序整数序列。
     */
    fun descendingSequence(start: Int, count: Int): List<Int> {
        if (count <= 0) return emptyList()
        return (0 until count).map { start - it }
    }

    /**
     * 条件三元辅助。
     */
    fun choose(flag: Boolean, trueValue: String, falseValue: String): String {
        return if (flag) trueValue else falseValue
    }
}
