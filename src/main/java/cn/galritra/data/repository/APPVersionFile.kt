package cn.galritra.data.repository

/**
 * APP版本信息
 */
data class APPVersionFile(
    val alias: Any,
    val arch: String,
    val basePath: String,
    val contentType: String,
    val createTime: Long,
    val filename: String,
    val id: String,
    val originalFilename: String,
    val path: String,
    val platform: String,
    val size: Int,
    val url: Any,
    val version: Any
)
