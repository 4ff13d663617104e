/*
 * One app release record, holding its changelog, creation time, version numbers, size and attached
 * version file.
 */
package cn.galritra.data.repository

data class AppUpgradeInfoData(
    val appId: String,
    val applicationId: String,
    val changelog: String,
    val createTime: Long,
    val id: String,
    val isRelease: Int,
    val minorVersion: Int,
    val size: String,
    val version: String,
    val versionCode: Int,
    val versionFile: APPVersionFile
)
