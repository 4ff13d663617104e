/*
 * Captures the current pixels of a view into a bitmap, writes the image to a file and can also
 * return it as a base64 data URI. capture() may wait for a delay on the main looper, then
 * doCapture() allocates a bitmap of the view's size. On Android 8.0+ a WebView is first copied
 * from its window with PixelCopy; any other view, a failed request or a failed copy is drawn onto
 * a Canvas instead. Both paths end in handleBitmap(), which saves the image to the app cache or
 * the public Downloads directory, optionally encodes it, and reports the outcome once through the
 * callback as a Result.
 */
package cn.galritra.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class WebViewScreenshotHelper(private val context: Context, private val targetView: View) {

    /**
     * Settings for one capture; the defaults take an immediate PNG at quality 100, save it to the
     * app cache and return a base64 data URI.
     */
    data class Options(
        val delayMs: Long = 0L,                     // 截图延迟
        val needBase64: Boolean = true,             // 是否需要返回base64数据
        val saveToDownloads: Boolean = false,       // 是否保存到公共 Downloads 目录
        val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, // 输出格式 (PNG/JPEG)
        val quality: Int = 100,                     // 质量 (仅 JPEG 有效)
        val fileNamePrefix: String = "view_capture_"
    )

    /**
     * base64 is null when needBase64 is false, filePath is null when saving threw or MediaStore
     * gave no URI, and both are null when the view had no size yet.
     */
    data class Result(
        val base64: String?,
        val filePath: String?
    )

    /**
     * With a positive delay the work runs later on the main looper, otherwise on the calling
     * thread; the callback comes synchronously on the draw path and later on the main thread after
     * a PixelCopy request.
     */
    fun capture(options: Options = Options(), callback: (Result) -> Unit) {
        if (options.delayMs > 0L) {
            Handler(Looper.getMainLooper()).postDelayed({
                doCapture(options, callback)
            }, options.delayMs)
        } else {
            doCapture(options, callback)
        }
    }

    private fun doCapture(options: Options, callback: (Result) -> Unit) {
        val width = targetView.width
        val height = targetView.height
        // Before layout the size is 0, which Bitmap.createBitmap rejects, so an empty Result is
        // reported instead.
        if (width <= 0 || height <= 0) {
            Log.e("WebViewShot", "View 尚未渲染完成，无法截图")
            callback(Result(null, null))
            return
        }

        // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 view needs 1080*1920*4 = 8,294,400
        // bytes.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Android 8.0+ 使用 PixelCopy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetView is WebView) {
            try {
                val location = IntArray(2)
                targetView.getLocationInWindow(location)
                // The rect is in window coordinates, e.g. a 1080x1920 view at (0, 200) copies
                // Rect(0, 200, 1080, 2120).
                val rect = Rect(
                    location[0], location[1],
                    location[0] + targetView.width,
                    location[1] + targetView.height
                )
                // The result arrives on the main handler; any status other than SUCCESS redraws
                // into the same bitmap with draw().
                PixelCopy.request(
                    (context as Activity).window,
                    rect,
                    bitmap,
                    { result ->
                        if (result == PixelCopy.SUCCESS) {
                            handleBitmap(bitmap, options, callback)
                        } else {
                            fallbackDraw(bitmap, options, callback)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
                // Returning here keeps the draw fallback from also running, so the callback fires
                // once; a failed Activity cast or request instead falls through to it.
                return
            } catch (e: Exception) {
                // 忽略异常，继续走 fallback
            }
        }

        // fallback: draw()
        fallbackDraw(bitmap, options, callback)
    }

    /**
     * Renders the view through its own draw() onto a Canvas backed by the bitmap, then continues
     * exactly like a successful PixelCopy.
     */
    private fun fallbackDraw(bitmap: Bitmap, options: Options, callback: (Result) -> Unit) {
        val canvas = Canvas(bitmap)
        targetView.draw(canvas)
        handleBitmap(bitmap, options, callback)
    }

    /**
     * A file is always written; the base64 step compresses the bitmap a second time into memory.
     */
    private fun handleBitmap(bitmap: Bitmap, options: Options, callback: (Result) -> Unit) {
        val filePath = if (options.saveToDownloads) {
            saveToPublicDownloads(context, bitmap, options)
        } else {
            saveToCache(context, bitmap, options)
        }

        val base64: String? = if (options.needBase64) {
            val baos = ByteArrayOutputStream()
            bitmap.compress(options.compressFormat, options.quality, baos)
            val imageBytes = baos.toByteArray()
            // NO_WRAP keeps the encoded text on one line with no newlines inside the data URI.
            val base64Str = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            // The enum name is lowercased, so PNG yields data:image/png;base64,... and JPEG yields
            // data:image/jpeg;base64,....
            val format = options.compressFormat.name.lowercase()
            "data:image/$format;base64,$base64Str"
        } else {
            null
        }

        callback(Result(base64, filePath))
    }

    private fun saveToCache(context: Context, bitmap: Bitmap, options: Options): String? {
        return try {
            val imageDir = context.cacheDir
            // File name is the prefix, the current time in milliseconds and the extension, e.g.
            // view_capture_<millis>.png.
            val fileName = "${options.fileNamePrefix}${System.currentTimeMillis()}${extByFormat(options.compressFormat)}"
            val file = File(imageDir, fileName)
            FileOutputStream(file).use {
                bitmap.compress(options.compressFormat, options.quality, it)
            }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("WebViewShot", "保存到 cache 失败", e)
            null
        }
    }

    private fun saveToPublicDownloads(context: Context, bitmap: Bitmap, options: Options): String? {
        // From Android 10 the file goes through MediaStore, and the returned string is a content
        // URI rather than a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+
            return try {
                val displayName = "${options.fileNamePrefix}${System.currentTimeMillis()}${extByFormat(options.compressFormat)}"
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeByFormat(options.compressFormat))
                    // IS_PENDING = 1 hides the new entry from other apps until the update below
                    // sets it back to 0 after writing.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val resolver = context.contentResolver
                val uri: Uri? = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                // If insert returns null, the let block is skipped and the method returns null.
                uri?.let {
                    resolver.openOutputStream(it)?.use { os ->
                        bitmap.compress(options.compressFormat, options.quality, os)
                    }
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(it, contentValues, null, null)
                    it.toString() // 返回 content uri
                }
            } catch (e: Exception) {
                Log.e("WebViewShot", "保存到 Downloads 失败", e)
                null
            }
        } else {
            // Android 9 及以下直接写公共 Downloads
            return try {
                // Returns an absolute file path; the directory is created first when it is absent.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                val fileName = "${options.fileNamePrefix}${System.currentTimeMillis()}${extByFormat(options.compressFormat)}"
                val file = File(downloadsDir, fileName)
                FileOutputStream(file).use {
                    bitmap.compress(options.compressFormat, options.quality, it)
                }
                file.absolutePath
            } catch (e: Exception) {
                Log.e("WebViewShot", "保存到 Downloads 失败", e)
                null
            }
        }
    }

    /**
     * JPEG maps to .jpg and PNG to .png; any other format also gets .png.
     */
    private fun extByFormat(format: Bitmap.CompressFormat): String {
        return when (format) {
            Bitmap.CompressFormat.JPEG -> ".jpg"
            Bitmap.CompressFormat.PNG -> ".png"
            else -> ".png"
        }
    }

    /**
     * Same mapping as extByFormat, giving the MIME type stored in MediaStore.
     */
    private fun mimeTypeByFormat(format: Bitmap.CompressFormat): String {
        return when (format) {
            Bitmap.CompressFormat.JPEG -> "image/jpeg"
            Bitmap.CompressFormat.PNG -> "image/png"
            else -> "image/png"
        }
    }
}
