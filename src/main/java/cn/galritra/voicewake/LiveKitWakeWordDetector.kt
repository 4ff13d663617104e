/*
 * Turns a stream of 16-bit PCM chunks into a wake-word score with three TFLite models run in
 * sequence. For each 1280-sample chunk, process puts the previous chunk's last 480 samples in
 * front of it, runs the mel model, and rolls the 8 new mel frames into a 76-frame buffer. The
 * scaled buffer then goes through the embedding model to give one 96-value feature, which rolls
 * into a 16-feature buffer that the classifier scores. Because state carries over between calls,
 * chunks must arrive in order; reset clears that state, and close releases the interpreters.
 */
package cn.galritra.voicewake

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * LiveKit 轻量唤醒词链路：
 * PCM16 -> MelSpectrogram -> EmbeddingModel -> Classifier。
 */
class LiveKitWakeWordDetector(context: Context) : Closeable {
    /**
     * Shared by the embedding and classifier interpreters, with two threads each.
     */
    private val options = Interpreter.Options().apply { setNumThreads(2) }

    // Mel 模型显式关闭 NNAPI、XNNPACK 等加速选项。
    private val melOptions = Interpreter.Options().apply {
        setNumThreads(2)
        setUseNNAPI(false)
        setAllowBufferHandleOutput(false)
        setCancellable(false)
        setUseXNNPACK(false)
    }
    private val melInterpreter = Interpreter(loadAsset(context, "wakeword/melspectrogram.tflite"), melOptions)
    private val embeddingInterpreter = Interpreter(loadAsset(context, "wakeword/embedding_model.tflite"), options)
    private val classifierInterpreter = Interpreter(loadAsset(context, "wakeword/hi_aubo_7h_tune_medium_250.tflite"), options)

    private val audioOverlap = FloatArray(AUDIO_OVERLAP_SIZE)
    /**
     * Mel frames start at 1, not 0, and reset restores 1; after the x / 10 + 2 scaling, an
     * unfilled frame reads as 2.1.
     */
    private val melBuffer = Array(MEL_FRAME_COUNT) { FloatArray(MEL_BIN_COUNT) { 1f } }
    private val featureBuffer = Array(FEATURE_FRAME_COUNT) { FloatArray(FEATURE_SIZE) }

    init {
        // Mel 输入为上一块的重叠部分 + 当前音频块。
        melInterpreter.resizeInput(0, intArrayOf(1, AUDIO_OVERLAP_SIZE + AUDIO_CHUNK_SIZE))
        melInterpreter.allocateTensors()

        // embedding/classifier 创建时一次性分配张量。
        embeddingInterpreter.allocateTensors()
        classifierInterpreter.allocateTensors()
        Log.i(TAG, "TFLite 唤醒词模型加载成功")
    }

    @Synchronized
    fun process(samples: ShortArray, size: Int): Float {
        // 只处理 1280 sample 的音频块，其他块长直接返回 0。
        if (size != AUDIO_CHUNK_SIZE) return 0f

        val melInput = Array(1) { FloatArray(AUDIO_OVERLAP_SIZE + AUDIO_CHUNK_SIZE) }
        audioOverlap.copyInto(melInput[0])
        // Samples are copied as raw float values in the range -32768 to 32767, with no
        // normalization.
        for (i in 0 until AUDIO_CHUNK_SIZE) melInput[0][AUDIO_OVERLAP_SIZE + i] = samples[i].toFloat()
        for (i in 0 until AUDIO_OVERLAP_SIZE) {
            // Keeps the chunk's last 480 samples, indices 800 to 1279, so i = 0 copies
            // samples[800].
            audioOverlap[i] = samples[i + AUDIO_CHUNK_SIZE - AUDIO_OVERLAP_SIZE].toFloat()
        }

        // LiveKit Mel 模型输出 [1,1,8,32]；Embedding 需要最近 76 个 Mel 帧，因此维护滚动缓存。
        val melOutput = Array(1) { Array(1) { Array(8) { FloatArray(MEL_BIN_COUNT) } } }
        melInterpreter.run(melInput, melOutput)
        // Each chunk adds 8 frames, so the 76-frame buffer holds only real frames after 10 chunks.
        appendMelFrames(melOutput[0][0])

        // Mel 值按 x / 10 + 2 缩放后作为 embedding 输入。
        val embeddingInput = Array(1) { Array(MEL_FRAME_COUNT) { Array(MEL_BIN_COUNT) { FloatArray(1) } } }
        for (i in 0 until MEL_FRAME_COUNT) {
            for (j in 0 until MEL_BIN_COUNT) {
                // For example, a mel value of -20 becomes -20 / 10 + 2 = 0.
                embeddingInput[0][i][j][0] = (melBuffer[i][j] / 10f) + 2f
            }
        }

        // Embedding 输出 [1,1,1,96]，分类器只使用最近 16 个 96 维特征。
        val embeddingOutput = Array(1) { Array(1) { Array(1) { FloatArray(FEATURE_SIZE) } } }
        embeddingInterpreter.run(embeddingInput, embeddingOutput)
        appendFeature(embeddingOutput[0][0][0])

        // Each row is copied, so the classifier input does not share arrays with featureBuffer.
        val classifierInput = Array(1) { Array(FEATURE_FRAME_COUNT) { featureBuffer[it].copyOf() } }
        val score = Array(1) { FloatArray(1) }
        classifierInterpreter.run(classifierInput, score)
        // Returns the raw classifier score; this class applies no threshold.
        return score[0][0]
    }

    private fun appendMelFrames(newFrames: Array<FloatArray>) {
        val keep = MEL_FRAME_COUNT - newFrames.size
        // With 8 new frames, keep is 68: frames 8 to 75 move to 0 to 67, and the new frames fill
        // 68 to 75.
        for (i in 0 until keep) melBuffer[i] = melBuffer[i + newFrames.size]
        newFrames.forEachIndexed { index, frame -> melBuffer[keep + index] = frame.copyOf() }
    }

    private fun appendFeature(feature: FloatArray) {
        // Drops the oldest feature by moving the 15 newer ones down one slot.
        for (i in 0 until FEATURE_FRAME_COUNT - 1) featureBuffer[i] = featureBuffer[i + 1]
        featureBuffer[FEATURE_FRAME_COUNT - 1] = feature.copyOf()
    }

    @Synchronized
    fun reset() {
        audioOverlap.fill(0f)
        melBuffer.forEach { it.fill(1f) }
        // Features go back to 0 and mel frames to 1, matching the values set when the object is
        // built.
        featureBuffer.forEach { it.fill(0f) }
    }

    @Synchronized
    override fun close() {
        melInterpreter.close()
        embeddingInterpreter.close()
        classifierInterpreter.close()
    }

    private fun loadAsset(context: Context, path: String): ByteBuffer {
        // Reads the whole model file into memory, then puts it into a direct buffer in native byte
        // order for the Interpreter.
        val bytes = context.assets.open(path).use { it.readBytes() }
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
            put(bytes)
            rewind()
        }
    }

    private companion object {
        private const val TAG = "VoiceWake"
        private const val AUDIO_CHUNK_SIZE = 1280
        private const val AUDIO_OVERLAP_SIZE = 480
        private const val MEL_BIN_COUNT = 32
        private const val MEL_FRAME_COUNT = 76
        private const val FEATURE_SIZE = 96
        private const val FEATURE_FRAME_COUNT = 16
    }
}
