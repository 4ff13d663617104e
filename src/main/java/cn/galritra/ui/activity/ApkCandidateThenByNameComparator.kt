/*
 * Wraps another candidate comparator and uses apkName only to break its ties, so the two
 * comparators can be chained together.
 */
package cn.galritra.ui.activity

import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * 前一比较器结果相同时，按 APK 名称（忽略大小写）升序排序。
 */
class ApkCandidateThenByNameComparator(
    private val comparator: Comparator<RobotMainActivity.ApkFileCandidate>,
) : Comparator<RobotMainActivity.ApkFileCandidate> {
    override fun compare(
        first: RobotMainActivity.ApkFileCandidate,
        second: RobotMainActivity.ApkFileCandidate,
    ): Int {
        val previous = comparator.compare(first, second)
        // Any nonzero result from the wrapped comparator is final.
        if (previous != 0) {
            return previous
        }
        // Locale.ROOT keeps the order the same on every device locale, so "Apk" and "apk" compare
        // equal and return 0.
        return compareValues(
            first.apkName.lowercase(Locale.ROOT),
            second.apkName.lowercase(Locale.ROOT),
        )
    }
}
