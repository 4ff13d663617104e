/*
 * Reads 16 kHz mono 16-bit PCM from the microphone on a background thread, collects it into
 * 1280-sample chunks and scores each chunk with a LiveKitWakeWordDetector, posting scores, hits
 * and errors to the listener on the main thread. start() checks permission, builds the recorder
 * and detector, sets the running flag and only then launches the worker. stop() clears the flag,
 * stops recording, interrupts and waits for the worker, and then releases both resources. After a
 * hit, scoring pauses for 1200 ms and the detector is reset.
 */
package cn.galritra.voicewake

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * 语音唤醒监听器。
 *
 * 直接读取 Android 采集的原始 16kHz PCM，交给 LiveKitWakeWordDetector 打分。
 */
class VoiceWakeManager(
  context: Context,
  private val listener: Listener,
) {
  interface Listener {
    fun onWakeWordDetected(score: Float)
    fun onScore(score: Float)
    fun onError(message: String, throwable: Throwable? = null)
  }

  private val appContext = context.applicationContext
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The worker loop runs only while this is true; start() sets it after the recorder and detector
   * exist.
   */
  private val running = AtomicBoolean(false)

  private var audioRecord: AudioRecord? = null
  private var worker: Thread? = null
  private var detector: LiveKitWakeWordDetector? = null

  /**
   * Written and read by the worker: chunks that end before this time are read but not scored.
   */
  @Volatile
  private var detectionPausedUntil = 0L

  private var lastTriggerAt = 0L
  private var lastScoreLogAt = 0L
  private var lastAudioLevelLogAt = 0L

  @Synchronized
  fun start() {
    if (running.get()) return

    if (
      ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.RECORD_AUDIO,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      listener.onError("没有录音权限")
      return
    }

    try {
      // Value is in bytes, so the floor of CHUNK_SIZE * 4 = 5120 bytes holds 2560 samples, which
      // is two chunks or 160 ms at 16 kHz.
      val minBuffer = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      ).coerceAtLeast(CHUNK_SIZE * 4)

      val record = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minBuffer,
      ).also {
        // The uninitialized recorder is released here because it is not yet stored in audioRecord,
        // so releaseResources() could not reach it.
        if (it.state != AudioRecord.STATE_INITIALIZED) {
          it.release()
          throw IllegalStateException("AudioRecord 初始化失败")
        }
      }

      detector = LiveKitWakeWordDetector(appContext)
      audioRecord = record

      // Set before the thread starts so that recordLoop's first check of the flag passes.
      running.set(true)
      record.startRecording()
      worker = Thread(::recordLoop, "VoiceWakeThread").also { it.start() }
      Log.i(TAG, "语音唤醒监听已启动，threshold=$WAKE_THRESHOLD")
    } catch (error: Throwable) {
      releaseResources()
      listener.onError("启动语音唤醒失败", error)
    }
  }

  @Synchronized
  fun stop() {
    // A repeated stop() returns early only when nothing is left to release.
    if (!running.getAndSet(false) && audioRecord == null && detector == null) return

    // Stopping the recorder first lets a blocked read in the worker return.
    runCatching { audioRecord?.stop() }
    val thread = worker
    thread?.interrupt()
    worker = null
    // The worker leaves its read or detector call before both are released, so a start() after
    // this runs no second worker. Not awaited when stop() runs on the worker itself, nor while the
    // worker waits for this lock to stop after an error (it then uses neither).
    while (thread != null && thread !== Thread.currentThread() && thread.isAlive &&
      thread.state != Thread.State.BLOCKED) thread.join(10)
    releaseResources()
    Log.i(TAG, "语音唤醒监听已停止")
  }

  /**
   * Fills the whole buffer across partial reads; a short or failed read, or a cleared flag, drops
   * the partial chunk and goes back to the outer check.
   */
  private fun recordLoop() {
    val buffer = ShortArray(CHUNK_SIZE)

    while (running.get()) {
      var read = 0

      while (running.get() && read < buffer.size) {
        val record = audioRecord ?: break
        val amount = record.read(buffer, read, buffer.size - read)

        if (amount <= 0) break
        read += amount
      }

      if (!running.get() || read != buffer.size) continue

      try {
        val now = System.currentTimeMillis()
        // The continue still lies inside the try, so paused chunks skip scoring and reporting.
        if (now < detectionPausedUntil) continue

        if (now - lastAudioLevelLogAt >= 1000L) {
          lastAudioLevelLogAt = now
          var maxValue = 0
          for (i in buffer.indices) {
            val value = abs(buffer[i].toInt())
            if (value > maxValue) maxValue = value
          }
      }

        val score = detector?.process(buffer, read) ?: 0f

        // Scores are reported at most once per second; the scores in between are not sent to the
        // listener.
        if (now - lastScoreLogAt >= SCORE_LOG_INTERVAL_MS) {
          lastScoreLogAt = now
          mainHandler.post { listener.onScore(score) }
        }

        // For example, a hit at t=0 sets the pause to 1200, so the next chunk that can be scored
        // arrives at or after t=1200.
        if (score >= WAKE_THRESHOLD && now - lastTriggerAt >= DETECTION_PAUSE_MS) {
          lastTriggerAt = now
          detectionPausedUntil = now + DETECTION_PAUSE_MS
          // Clears detector state, so the audio that caused the hit cannot trigger again after the
          // pause.
          detector?.reset()
          val formattedScore = String.format(Locale.US, "%.4f", score)
          Log.i(TAG, "命中唤醒词，score=$formattedScore")
          mainHandler.post { listener.onWakeWordDetected(score) }
        }
      } catch (error: Throwable) {
        mainHandler.post { listener.onError("语音唤醒推理失败", error) }
        // Runs on the worker itself, so stop() does not join this thread; the cleared flag then
        // ends the loop.
        stop()
      }
    }
  }

  /**
   * Errors are swallowed so that both fields are always set to null.
   */
  @Synchronized
  private fun releaseResources() {
    try {
      audioRecord?.release()
    } catch (_: Throwable) {
    }
    audioRecord = null

    try {
      detector?.close()
    } catch (_: Throwable) {
    }
    detector = null
  }

  private companion object {
    const val TAG = "VoiceWake"
    /**
     * 1280 samples per chunk is 80 ms of audio at 16 kHz.
     */
    const val CHUNK_SIZE = 1280
    const val SAMPLE_RATE = 16000
    const val WAKE_THRESHOLD = 0.4f
    const val DETECTION_PAUSE_MS = 1200L
    const val SCORE_LOG_INTERVAL_MS = 1000L
  }
}
