/*
 * Orders APK candidates by modifiedTime, newest first, by calling compareValues with its arguments
 * swapped.
 */
package cn.galritra.ui.activity

import kotlin.comparisons.compareValues

/**
 * APK 候选按修改时间降序排序。
 */
class ApkCandidateNewestFirstComparator :
    Comparator<RobotMainActivity.ApkFileCandidate> {
    override fun compare(
        first: RobotMainActivity.ApkFileCandidate,
        second: RobotMainActivity.ApkFileCandidate,
    ): Int {
        // Swapped arguments: modifiedTime 200 against 100 gives a negative result, so 200 sorts
        // first.
        return compareValues(second.modifiedTime, first.modifiedTime)
    }
}
