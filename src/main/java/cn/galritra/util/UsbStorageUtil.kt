/*
 * Lists mounted USB volumes other than primary storage, as reported by StorageManager, as
 * UsbDriveInfo entries with a display name and path. Volumes that are not mounted, or have no
 * resolvable path, are dropped. Any exception during the scan yields an empty list.
 */
package cn.galritra.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.bridge.AuboBridgeData
import java.io.File

object UsbStorageUtil {

    private const val TAG = "UsbStorageUtil"

    fun getUsbDriveList(context: Context): List<AuboBridgeData.UsbDriveInfo> {
        return try {
            // If the StorageManager service is unavailable, the result is an empty list.
            val storageManager = context.getSystemService(StorageManager::class.java)
                ?: return emptyList()
            val storageVolumes = storageManager.storageVolumes
            val usbDrives = storageVolumes
                .filter { volume ->
                    volume.isRemovable && !volume.isPrimary
                }
                .mapNotNull { volume ->
                    val mountState = runCatching { volume.state }.getOrNull()
                        ?.takeIf { state ->
                            state == Environment.MEDIA_MOUNTED ||
                                state == Environment.MEDIA_MOUNTED_READ_ONLY
                        } ?: return@mapNotNull null
                    // A null UUID becomes "". Below API 30 that leaves no path, so the volume is
                    // skipped.
                    val uuid = volume.uuid.orEmpty()
                    val path = resolveStorageVolumePath(volume, uuid) ?: return@mapNotNull null
                    val rawName = runCatching { volume.getDescription(context) }.getOrNull()
                    // Naming falls back from description to UUID to the last path segment. For
                    // example, a blank description and UUID with path /storage/usb1 give
                    // "Pad_usb1".
                    val usbName = (rawName?.takeIf { it.isNotBlank() } ?: uuid.ifBlank { path.substringAfterLast(File.separator) })
                        .let { baseName -> "Pad_$baseName" }
                    // uuid and volumeUuid carry the same value.
                    AuboBridgeData.UsbDriveInfo(
                        name = usbName,
                        path = path,
                        uuid = uuid,
                        volumeUuid = uuid,
                        state = mountState
                    )
                }
            Logger.i(TAG, "检测到平板 U 盘数量: ${usbDrives.size}")
            usbDrives.forEach { driveInfo ->
                Logger.i(
                    TAG,
                    "平板 U 盘: name=${driveInfo.name}, path=${driveInfo.path}, uuid=${driveInfo.uuid}, state=${driveInfo.state}"
                )
            }
            usbDrives
        } catch (e: Exception) {
            Logger.e(TAG, "查询 U 盘列表失败", e)
            emptyList()
        }
    }

    // StorageVolume.directory 自 Android 11 起可用，低版本仅能通过 /storage/<uuid> 兜底。
    private fun resolveStorageVolumePath(volume: StorageVolume, uuid: String): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volume.directory?.absolutePath
        } else {
            if (uuid.isBlank()) {
                return null
            }
            // The guessed /storage/<uuid> path is kept only if it exists as a directory.
            File("/storage", uuid).takeIf { it.isDirectory }?.absolutePath
        }
    }
}
