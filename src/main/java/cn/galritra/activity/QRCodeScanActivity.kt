package cn.galritra.activity

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityQrcodeScanBinding
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 扫码页面：打开时带 "evokeScanCode"（页面给的 typeSource），返回键关闭页面。
 *
 * The back camera's preview is shown in the preview view, and its frames (NV21) are decoded for a
 * QR code with zxing on a worker thread, one frame at a time; frames that arrive while one is being
 * decoded are skipped. The first code found is posted as [ScanResultEvent] (text, typeSource) and
 * the screen closes. The flashlight button switches the camera's torch.
 */
@Suppress("DEPRECATION")
class QRCodeScanActivity : BaseActivity<BaseViewModel, ActivityQrcodeScanBinding>(),
    Camera.PreviewCallback, SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var previewHolder: SurfaceHolder? = null
    private var previewWidth = 0
    private var previewHeight = 0
    private var torchOn = false
    private val decoding = AtomicBoolean(false)
    @Volatile
    private var resultPosted = false
    private val decoder: ExecutorService = Executors.newSingleThreadExecutor()
    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun initView(savedInstanceState: Bundle?) {
        mBind.backButton.setOnClickListener { finish() }
        mBind.ivFlashlight.setOnClickListener { toggleTorch() }
        // The camera draws its preview on a surface inside the preview view.
        val surfaceView = SurfaceView(this)
        mBind.previewView.addView(
            surfaceView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        surfaceView.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        decoder.shutdownNow()
        super.onDestroy()
    }

    private fun openCamera() {
        if (camera != null) return
        val opened = try {
            Camera.open()
        } catch (e: RuntimeException) {
            Logger.e(TAG, "打开相机失败", e)
            null
        }
        if (opened == null) {
            Logger.e(TAG, "没有可用的后置相机")
            return
        }
        camera = opened
        val parameters = opened.parameters
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            opened.parameters = parameters
        }
        val size = opened.parameters.previewSize
        previewWidth = size.width
        previewHeight = size.height
        // Without a surface yet, the preview starts drawing once surfaceCreated hands it one.
        previewHolder?.let { setPreviewDisplay(opened, it) }
        opened.setPreviewCallback(this)
        opened.startPreview()
    }

    private fun closeCamera() {
        val opened = camera ?: return
        camera = null
        opened.setPreviewCallback(null)
        opened.stopPreview()
        opened.release()
        // A released camera takes its torch with it.
        torchOn = false
        mBind.ivFlashlight.isSelected = false
    }

    private fun setPreviewDisplay(camera: Camera, holder: SurfaceHolder) {
        try {
            camera.setPreviewDisplay(holder)
        } catch (e: IOException) {
            Logger.e(TAG, "相机预览画面设置失败", e)
        }
    }

    private fun toggleTorch() {
        val opened = camera ?: return
        val parameters = opened.parameters
        if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) != true) {
            Logger.w(TAG, "该相机不支持手电筒")
            return
        }
        torchOn = !torchOn
        parameters.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        opened.parameters = parameters
        mBind.ivFlashlight.isSelected = torchOn
    }

    /** A preview frame (NV21, previewWidth x previewHeight) from the camera. */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null || resultPosted || !decoding.compareAndSet(false, true)) return
        val width = previewWidth
        val height = previewHeight
        decoder.execute {
            val text = decode(data, width, height)
            decoding.set(false)
            if (text != null) runOnUiThread { onCodeFound(text) }
        }
    }

    /** The text of the QR code in the frame's luminance (Y) plane, or null when it holds none. */
    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    private fun onCodeFound(text: String) {
        if (resultPosted || isFinishing) return
        resultPosted = true
        val typeSource = intent.getIntExtra("evokeScanCode", 0)
        Logger.i(TAG, "扫码结果: $text, typeSource=$typeSource")
        EventBus.getDefault().post(ScanResultEvent(text, typeSource))
        finish()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        previewHolder = holder
        camera?.let { setPreviewDisplay(it, holder) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        previewHolder = null
    }

    private companion object {
        const val TAG = "QRCodeScanActivity"
    }
}
