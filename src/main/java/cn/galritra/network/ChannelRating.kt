/*
 * Grades Wi-Fi channel quality from best to worst; UNKNOWN is the default in check results.
 */
package cn.galritra.network

enum class ChannelRating {
    EXCELLENT,
    GOOD,
    FAIR,
    POOR,
    VERY_POOR,
    UNKNOWN
}
