package cn.galritra.util

object SemverUtils {
    fun parseSemver3(version: String?): Triple<Int, Int, Int>? {
        val trimmed = version?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val parts = trimmed.split(".")
        if (parts.size < 3) return null
        val maj = parts[0].toIntOrNull() ?: return null
        val min = parts[1].toIntOrNull() ?: return null
        val pat = parts[2].toIntOrNull() ?: return null
        return Triple(maj, min, pat)
    }
}
