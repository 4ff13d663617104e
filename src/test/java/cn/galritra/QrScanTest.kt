/*
 * Drives the QR scan flow from the main page. evokeScanCode opens QRCodeScanActivity, and the test
 * takes the screen's Camera by reflection. It feeds preview frames through Robolectric's camera
 * shadow while advancing the driven clock. A decoded code returns to the page as a finishScanCode
 * event with the text and the typeSource the screen was opened with. Frames are NV21 buffers built
 * in memory, with a ZXing-encoded QR code drawn into the luma plane when text is given. Other
 * tests cover back, the flashlight toggle and a refused camera permission, each checking that the
 * camera is released and what reached the page.
 */
package cn.galritra

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import cn.galritra.activity.QRCodeScanActivity
import cn.galritra.ui.activity.RobotMainActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * J19: the page's evokeScanCode opens the scan screen; the camera (Robolectric's shadow) hands it
 * frames the test made, and the first QR code comes back to the page as finishScanCode.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class QrScanTest {
    @After
    fun tearDown() = AppDriver.reset()

    /**
     * Sends the request and drives 500 ms; the value run returns must be the scan screen, and
     * otherwise the failure message names the class found instead.
     */
    private fun openScanScreen(page: RobotMainActivity, typeSource: Int): QRCodeScanActivity {
        PageBridge.send(page, "evokeScanCode", JSONObject().put("typeSource", typeSource))
        val scan = AppDriver.run(500)
        assertTrue(scan.javaClass.simpleName, scan is QRCodeScanActivity)
        return scan as QRCodeScanActivity
    }

    /** The camera the scan screen opened (the run stands for the camera device behind it). */
    private fun camera(scan: QRCodeScanActivity): Camera = ReflectionHelpers.getField(scan, "camera")

    /**
     * The camera streams [frame] to the screen, a frame every 50 ms of clock time, for up to [realMs]
     * of real time or until [done].
     */
    private fun stream(camera: Camera, frame: ByteArray, realMs: Long, done: () -> Boolean = { false }) {
        // The deadline is in real time, while each frame advances the driven clock by 50 ms, so
        // the number of frames depends on how fast the loop runs.
        val deadline = System.currentTimeMillis() + realMs
        while (!done() && System.currentTimeMillis() < deadline) {
            // Hands the same buffer to the screen's preview callback as if the camera had produced
            // it.
            shadowOf(camera).invokePreviewCallback(frame)
            AppDriver.run(50)
        }
    }

    /** A preview frame (NV21) of [camera]'s size: white, with [text]'s QR code in it when given. */
    private fun frame(camera: Camera, text: String?): ByteArray {
        val size = camera.parameters.previewSize
        val w = size.width
        val h = size.height
        // NV21 holds a full luma plane followed by interleaved chroma at half that size, hence
        // w*h*3/2 bytes. Luma 0xE0 gives light grey and chroma 0x80 is neutral. A 640x480 preview
        // would need 460800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2) { if (it < w * h) 0xE0.toByte() else 0x80.toByte() }
        if (text != null) {
            // The code is rendered into a 240x240 matrix, one luma byte per matrix cell when
            // drawn.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            // Shifts the code 30 right and 20 up from centre. For a 640x480 preview, left is
            // (640-240)/2+30 = 230 and top is (480-240)/2-20 = 100. The preview must be big enough
            // for these indices to stay inside the luma plane.
            val left = (w - matrix.width) / 2 + 30
            val top = (h - matrix.height) / 2 - 20
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Only dark modules are written, as luma 0x10; chroma stays neutral.
                if (matrix[x, y]) nv21[(top + y) * w + left + x] = 0x10
            }
        }
        return nv21
    }

    private fun finishScanEvents(page: RobotMainActivity) = PageBridge.events(page, "finishScanCode")

    @Test
    fun aScannedQrCodeComesBackToThePage() {
        val page = PageBridge.openMainPage("Robot A")
        val scan = openScanScreen(page, 2)
        // Granted because allowPermissions is left unchanged here; the last test sets it to false.
        assertEquals(PackageManager.PERMISSION_GRANTED, AppDriver.app.checkSelfPermission(Manifest.permission.CAMERA))
        val camera = camera(scan)
        assertTrue(shadowOf(camera).isPreviewing)

        // Frames with no code: the screen stays and the page gets nothing.
        stream(camera, frame(camera, null), 1500)
        // The scan screen still on top shows that frames without a code do not close it.
        assertSame(scan, AppDriver.top)
        assertTrue(finishScanEvents(page).isEmpty())

        // Streams the coded frame for up to 15 s of real time and stops as soon as another screen
        // is on top.
        stream(camera, frame(camera, "AUBO-I5-0042"), 15000) { AppDriver.top !== scan }
        assertSame(page, AppDriver.run(500))
        assertTrue(scan.isFinishing)
        assertTrue(shadowOf(camera).isReleased)
        val events = finishScanEvents(page)
        assertEquals(1, events.size)
        val params = events[0].getJSONObject("params")
        assertEquals("AUBO-I5-0042", params.getString("value"))
        // type echoes the typeSource of 2 that openScanScreen sent.
        assertEquals(2, params.getInt("type"))
    }

    @Test
    fun backClosesTheScreenWithoutAResultAndTheFlashlightSwitchesTheTorch() {
        val page = PageBridge.openMainPage("Robot A")
        val scan = openScanScreen(page, 1)
        val camera = camera(scan)
        // Declares off and torch as supported flash modes before the flashlight is used.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)

        val flashlight = scan.mBind.ivFlashlight
        // Each click switches the flash mode between torch and off, and the button's selected
        // state follows it.
        flashlight.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertTrue(flashlight.isSelected)
        flashlight.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertFalse(flashlight.isSelected)

        // Back finishes the screen and releases the camera but sends no finishScanCode.
        scan.mBind.backButton.performClick()
        assertSame(page, AppDriver.run(500))
        assertTrue(shadowOf(camera).isReleased)
        assertTrue(finishScanEvents(page).isEmpty())
    }

    @Test
    fun aRefusedCameraPermissionOpensNoScreen() {
        val page = PageBridge.openMainPage("Robot A")
        // Makes the permission request be refused; the page then stays on top and no event is
        // sent.
        AppDriver.allowPermissions = false
        PageBridge.send(page, "evokeScanCode", JSONObject().put("typeSource", 1))
        assertSame(page, AppDriver.run(500))
        assertEquals(PackageManager.PERMISSION_DENIED, AppDriver.app.checkSelfPermission(Manifest.permission.CAMERA))
        assertTrue(finishScanEvents(page).isEmpty())
    }
}
