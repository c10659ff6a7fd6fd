/*
 * Records the back camera in short MP4 slices, with microphone AAC and an optional burned-in score
 * board. Camera, video encoder and slicing run on the "rec2-cam" HandlerThread; Camera2 feeds the
 * preview Surface and a YUV ImageReader, and each reader frame is copied into the H.264 encoder's
 * input Image with the board blended in. The AAC encoder runs on its own "rec2-audio" thread. All
 * timestamps are System.nanoTime microseconds. Encoded samples go to the current slice's
 * MediaMuxer; once a slice reaches sliceSec seconds or sliceMb MB a sync frame is requested, and
 * the next key frame starts a new slice while the old one keeps taking audio up to the cut. A
 * closed slice is renamed .part -> .mp4 and handed on through FinishSliceFileEmit on the ui
 * handler; seg and segStartEpochMs move on in a runnable posted right after it.
 *
 * Rotation: frames are the sensor's landscape buffer, which the preview shows unrotated (its 270°
 * transform undoes the sensor's 90°). The hint is therefore sensorOrientation - 90 +
 * rotationOffset, i.e. just rotationOffset on usual phones, and the board goes into the buffer
 * corner that plays back as top-left, turned back by the hint.
 */
package com.zalsanix.rec

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Public methods hand their work to the cam thread by posting, and results return to the caller as
 * objects or runnables posted to ui, so nothing that touches the camera or encoder runs on the
 * caller's thread.
 */
class SliceRecorder(private val ui: Handler) {

    /**
     * onReady has an empty default body, so implementers need only onSlice and onError.
     */
    interface Callback {
        fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long)
        fun onError(msg: String)
        fun onReady() {}
    }

    /**
     * Written only through setCallback; volatile because other threads read it.
     */
    @Volatile var callback: Callback? = null
        private set
    /** 当前切片序号（0 起）；只在 ui 线程推进，保证切片回调读到的仍是它自己的 */
    @Volatile var seg = 0
        private set
    /** 当前切片开始的墙钟时间 */
    @Volatile var segStartEpochMs = 0L
        private set

    private lateinit var ctx: Context
    /**
     * A default RecParams until prepare replaces it; setup, open and closeAll read sizes, fps and
     * slice limits from here.
     */
    private var p = RecParams()
    private var thread: HandlerThread? = null
    private var cam: Handler? = null
    @Volatile private var preview: Surface? = null
    /**
     * Given the 1-based index open is about to use (opened + 1); a null result falls back to
     * dir/seg_NNNN.part.
     */
    @Volatile private var sliceFileFor: ((Int) -> File?)? = null
    @Volatile private var dir: File? = null
    /**
     * With camOk and opening it makes up isRecording, which stays true while the camera is open or
     * still opening.
     */
    @Volatile private var recording = false
    @Volatile private var camOk = false
    @Volatile private var opening = false
    /**
     * While false, setScore is ignored and boardFor builds no board.
     */
    @Volatile private var burn = true
    @Volatile private var score: ScoreBurner.ScoreData? = null

    // —— 以下只在 cam 线程用 ——
    private var device: CameraDevice? = null
    private var sessPreview: Surface? = null
    private var reader: ImageReader? = null
    private var venc: MediaCodec? = null
    /**
     * Both the codec callback and the reader listener run on the cam handler, so this deque needs
     * no lock.
     */
    private val freeIn = ArrayDeque<Int>()     // 编码器空闲输入位
    private var w = 0; private var h = 0
    private var fpsRange: Range<Int>? = null
    /**
     * Stays zero unless the sensor reports REALTIME timestamps; onImage subtracts it from every
     * frame timestamp.
     */
    private var tsOffsetNs = 0L
    /**
     * Always one of 0, 90, 180 or 270 after norm.
     */
    private var hint = 0
    private var board: Array<Layer>? = null
    /**
     * The score the cached board was built from; data-class equality decides whether boardFor must
     * rebuild.
     */
    private var boardOf: ScoreBurner.ScoreData? = null
    /**
     * Blocks repeated sync-frame requests until a key frame arrives and re-arms it.
     */
    private var syncAsked = false
    /**
     * Scratch rows reused for every frame and grown only when a plane needs more room.
     */
    private var rowS = ByteArray(0); private var rowD = ByteArray(0); private var line = ByteArray(0)

    // —— 音频线程 ——
    private var audioThread: Thread? = null
    @Volatile private var audioRun = false
    @Volatile private var hasAudio = false

    // —— 封装：视频、音频两条线程共用，lock 保护 ——
    private val lock = Any()
    /**
     * Set by the encoders' format-change events; open cannot add a video track before vFmt exists,
     * nor an audio track before aFmt does.
     */
    @Volatile private var vFmt: MediaFormat? = null
    @Volatile private var aFmt: MediaFormat? = null
    private var cur: Slice? = null
    private var prev: Slice? = null          // 已切走，等音频追上切点再收尾
    /**
     * Set once a slice hits its time or size limit; the next key frame cuts and clears it.
     */
    private var cutPending = false
    /**
     * Index of the last slice opened; it advances only after a muxer starts.
     */
    private var opened = 0
    /**
     * Shared by both threads, but put only ever runs inside synchronized(lock).
     */
    private val bi = MediaCodec.BufferInfo()

    /**
     * baseUs is the pts of the key frame that opened the slice; samples are written relative to
     * it. at is -1 when the slice has no audio track, and endUs is the cut point.
     */
    private class Slice(val mux: MediaMuxer, val part: File, val baseUs: Long, val vt: Int, val at: Int) {
        var bytes = 0L; var lastUs = baseUs; var endUs = 0L
    }

    /** 比分牌的一个 YUV 平面：位置、尺寸、取值、不透明度 */
    private class Layer(val x: Int, val y: Int, val w: Int, val h: Int, val v: ByteArray, val a: ByteArray)

    fun setCallback(cb: Callback?) { callback = cb }
    /**
     * Turning it off also drops the stored score, so turning it back on shows nothing until the
     * next setScore.
     */
    fun setScoreBurnEnabled(on: Boolean) { burn = on; if (!on) score = null }
    fun setSliceFileFor(f: (Int) -> File?) { sliceFileFor = f }
    fun setScore(d: ScoreBurner.ScoreData) { if (burn) score = d }
    fun clearScore() { score = null }
    fun isRecording(): Boolean = recording && (camOk || opening)

    /** 起 cam 线程并异步开相机；失败只走 ReconfigureErrorEmit，不抛 */
    fun prepare(ctx: Context, p: RecParams) {
        this.ctx = ctx.applicationContext ?: ctx; this.p = p
        hasAudio = p.withAudio
        // A first guess from the offset alone; setup replaces it once the sensor orientation is
        // known.
        hint = norm(p.rotationOffset)
        GameAssembler.orientationHint = hint
        // The thread is made once; later prepare calls reuse it.
        if (thread == null) {
            val t = HandlerThread("rec2-cam").apply { start() }
            thread = t; cam = Handler(t.looper)
        }
        // Set before posting so isRecording already reads true while the open is queued.
        opening = true
        cam?.post { openCamera() }
    }

    /** null 只摘掉预览，录制照常 */
    fun setPreview(s: Surface?) {
        preview = s
        // The session is rebuilt only when the camera is open and a different surface was given.
        cam?.post { if (device != null && sessPreview !== preview) createSession() }
    }

    fun startRecording(dir: File) {
        this.dir = dir; dir.mkdirs()
        recording = true
        // onVideo opens a slice only on a key frame, so asking for one lets the first slice start
        // without waiting for the next periodic I-frame.
        cam?.post { askSync() }
    }

    /** 停止后续录：同一目录；相机掉了就重开 */
    fun forceResume() {
        val c = cam ?: return
        recording = true
        // If the camera was lost and no open is in flight it is reopened; otherwise a sync frame
        // starts a new slice soon.
        c.post { if (device == null && !opening) openCamera() else askSync() }
    }

    /** 停录：当前切片正常收尾（停 muxer、改名、回调） */
    fun stopRecording() {
        recording = false
        // closeAll finishes the current slice with an end time one frame after its last sample.
        cam?.post { closeAll() }
    }

    fun release() {
        recording = false
        val c = cam ?: return
        val t = thread
        // Everything is torn down on the cam thread, after work already queued there; quitSafely
        // then lets that last runnable finish.
        c.post {
            closeAll()
            // Ends audioLoop's while loop; that thread stops and releases its own recorder and
            // encoder.
            audioRun = false
            camOk = false; opening = false
            runCatching { device?.close() }; runCatching { reader?.close() }
            runCatching { venc?.stop() }; runCatching { venc?.release() }
            device = null; venc = null; reader = null
            t?.quitSafely()
        }
    }

    /**
     * 切片收尾：.part 改名为 .mp4 并回调，随后推进 seg 与起始时间（同一 ui Handler 按序执行）。
     * 改名失败或文件为空时不回调，只推进。
     */
    internal fun finishSlice(part: File, endMs: Long) {
        val mp4 = File(part.path.removeSuffix(".part") + ".mp4")
        // Needs a non-empty .part, no leftover .mp4 (an old one is deleted first) and a successful
        // rename; if any step fails the slice is dropped.
        if (part.length() > 0 && (!mp4.exists() || mp4.delete()) && part.renameTo(mp4)) {
            ui.post(FinishSliceFileEmit(this, mp4, endMs, mp4.length()))
        } else App.log(TAG, "slice dropped: ${part.name}")
        // Example: closing the slice while seg is 3, the emit runs first and still sees 3, then
        // seg becomes 4.
        ui.post { seg++; segStartEpochMs = endMs }
    }

    // ───────── 相机 ─────────

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        opening = true
        try {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = cm.cameraIdList
            // A back-facing camera is preferred, then any camera; with none the error goes through
            // fail.
            val id = ids.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull() ?: throw IllegalStateException("没有可用的摄像头")
            // The encoder and reader are built only on the first open, so a reopen after lost
            // keeps the same format, offset and encoder.
            if (venc == null) setup(cm.getCameraCharacteristics(id))
            cm.openCamera(id, camCb, cam)
        } catch (e: Throwable) { opening = false; fail(e) }
    }

    /** 按相机能力定帧率、时间基、旋转，建 ImageReader 与 H.264 编码器 */
    private fun setup(ch: CameraCharacteristics) {
        w = p.width; h = p.height
        val ranges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
        // With fps 30, [30,30] wins; failing that, among ranges whose upper bound is 30 the one
        // with the highest lower bound, e.g. [15,30] over [7,30]; with neither, the request sets
        // no range.
        fpsRange = ranges.firstOrNull { it.lower == p.fps && it.upper == p.fps }
            ?: ranges.filter { it.upper == p.fps }.maxByOrNull { it.lower }
        // 传感器时间戳若基于 elapsedRealtime，换到 nanoTime，与音频同一时钟
        if (ch.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
            CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            // Taken once: a sensor timestamp minus this difference lands on the nanoTime scale
            // that audio also uses.
            tsOffsetNs = SystemClock.elapsedRealtimeNanos() - System.nanoTime()
        // Sensor 90 with offset 0 gives 0; sensor 270 gives 180; offset -90 with sensor 90
        // normalizes to 270.
        hint = norm((ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90) - 90 + p.rotationOffset)
        GameAssembler.orientationHint = hint
        reader?.close()
        // Four buffers; onImage takes only the latest image, so older queued frames are skipped.
        reader = ImageReader.newInstance(w, h, ImageFormat.YUV_420_888, 4)
            .apply { setOnImageAvailableListener({ onImage(it) }, cam) }
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            // A flexible YUV format lets getInputImage return planes that copyPlane fills.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            setInteger(MediaFormat.KEY_BIT_RATE, p.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, p.fps)
            // One-second key-frame interval, so a cut waits at most about a second even if the
            // sync request is ignored.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        venc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            // Setting the callback before configure puts the codec in async mode, with events on
            // the cam thread.
            setCallback(vCb, cam)
            configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    private val camCb = object : CameraDevice.StateCallback() {
        override fun onOpened(d: CameraDevice) {
            device = d; camOk = true; opening = false
            // startAudio does nothing if the audio thread already exists, so a reopen does not
            // start a second one.
            startAudio(); createSession()
        }
        override fun onDisconnected(d: CameraDevice) = lost(d, "相机已断开")
        override fun onError(d: CameraDevice, error: Int) = lost(d, "相机错误 $error")
    }

    /** 相机掉线：收尾切片，等 forceResume 重开 */
    private fun lost(d: CameraDevice, msg: String) {
        runCatching { d.close() }
        // device is cleared only when it is the camera that failed, so a newer device is kept.
        if (device === d || device == null) { device = null; sessPreview = null }
        camOk = false; opening = false
        // Slices in progress are closed and handed on before the error is reported.
        closeAll()
        fail(IllegalStateException(msg))
    }

    @Suppress("DEPRECATION")
    private fun createSession() {
        val d = device ?: return
        val r = reader ?: return
        // The preview comes first when present; the reader surface is always a target.
        val outs = listOfNotNull(preview, r.surface)
        // Holds the preview in use, or null when only the reader is attached; setPreview compares
        // against it.
        sessPreview = outs.first().takeIf { it !== r.surface }
        try {
            d.createCaptureSession(outs, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A session finishing for an older device is closed unused.
                    if (device !== d) { s.close(); return }
                    try {
                        val rq = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        outs.forEach { rq.addTarget(it) }
                        fpsRange?.let { rq.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                        s.setRepeatingRequest(rq.build(), null, cam)
                        ui.post(ReconfigureReadyEmit(this@SliceRecorder))
                    } catch (e: Exception) { fail(e) }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) =
                    fail(IllegalStateException("相机会话配置失败"))
            }, cam)
        } catch (e: Exception) { fail(e) }
    }

    private fun fail(e: Throwable) { App.logError(TAG, e); ui.post(ReconfigureErrorEmit(this, e)) }

    // ───────── 视频：帧拷贝 + 比分叠加 + 编码 ─────────

    private val vCb = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(c: MediaCodec, i: Int) { freeIn.addLast(i) }
        override fun onOutputBufferAvailable(c: MediaCodec, i: Int, info: MediaCodec.BufferInfo) {
            // The output buffer is returned to the codec even when writing it failed.
            runCatching { c.getOutputBuffer(i)?.let { onVideo(it, info) } }.onFailure { App.logError(TAG, it) }
            runCatching { c.releaseOutputBuffer(i, false) }
        }
        override fun onOutputFormatChanged(c: MediaCodec, f: MediaFormat) { vFmt = f }
        override fun onError(c: MediaCodec, e: MediaCodec.CodecException) = fail(e)
    }

    /** 相机帧 → 编码器输入；不在录或编码器没空位就丢帧 */
    private fun onImage(r: ImageReader) {
        // Every image acquired is closed in the finally, on every early return too.
        val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        try {
            val c = venc ?: return
            if (!recording) return
            // No free encoder input means this frame is dropped.
            val i = freeIn.removeFirstOrNull() ?: return
            // The index goes back to the front so the next frame uses it first.
            val dst = c.getInputImage(i) ?: run { freeIn.addFirst(i); return }
            val b = boardFor()
            val s = img.planes; val d = dst.planes
            copyPlane(s[0], d[0], w, h, b?.get(0))
            // Chroma planes are half size in each direction under 4:2:0.
            copyPlane(s[1], d[1], w / 2, h / 2, b?.get(1))
            copyPlane(s[2], d[2], w / 2, h / 2, b?.get(2))
            // Size is the packed 4:2:0 frame, e.g. 1920×1080 gives 3,110,400 bytes; the pts is in
            // nanoTime microseconds.
            c.queueInputBuffer(i, 0, w * h * 3 / 2, (img.timestamp - tsOffsetNs) / 1000, 0)
        } catch (e: Exception) { App.logError(TAG, e) } finally { img.close() }
    }

    /** 按行拷一个平面（兼容任意 pixelStride / rowStride），落在比分牌区域的行先混合 */
    private fun copyPlane(s: Image.Plane, d: Image.Plane, pw: Int, ph: Int, ly: Layer?) {
        val sb = s.buffer; val db = d.buffer
        val sp = s.pixelStride; val dp = d.pixelStride
        // Spans from the first sample to the last one of a row, e.g. 960 samples at stride 2 give
        // 1919 bytes, so the last row never reads past the buffer end.
        val sLen = (pw - 1) * sp + 1; val dLen = (pw - 1) * dp + 1
        if (rowS.size < sLen) rowS = ByteArray(sLen)
        if (rowD.size < dLen) rowD = ByteArray(dLen)
        if (line.size < pw) line = ByteArray(pw)
        for (y in 0 until ph) {
            sb.position(y * s.rowStride); sb.get(rowS, 0, sLen)
            // ln always holds pw contiguous samples of this component.
            val ln = if (sp == 1) rowS else line.also { for (x in 0 until pw) it[x] = rowS[x * sp] }
            if (ly != null && y >= ly.y && y < ly.y + ly.h) blend(ln, ly, y - ly.y)
            db.position(y * d.rowStride)
            if (dp == 1) { db.put(ln, 0, pw); continue }
            // 交错平面：先读回整行，只改本分量的位置，另一分量原样写回
            db.get(rowD, 0, dLen)
            for (x in 0 until pw) rowD[x * dp] = ln[x]
            db.position(y * d.rowStride); db.put(rowD, 0, dLen)
        }
    }

    /**
     * Example: luma 100 under board value 235 with alpha 180 gives (100×75 + 235×180) / 255 = 195;
     * pixels with alpha 0 keep their value.
     */
    private fun blend(ln: ByteArray, ly: Layer, r: Int) {
        var i = r * ly.w
        for (x in ly.x until ly.x + ly.w) {
            val a = ly.a[i].toInt() and 255
            if (a != 0) ln[x] = (((ln[x].toInt() and 255) * (255 - a) + (ly.v[i].toInt() and 255) * a) / 255).toByte()
            i++
        }
    }

    /** 比分变了才重画 */
    private fun boardFor(): Array<Layer>? {
        // Returns null while burning is off, which also drops the cached board.
        val d = if (burn) score else null
        if (d != boardOf) {
            boardOf = d
            // On failure the board is null, and since boardOf already moved it is not retried
            // until the score changes.
            board = d?.let { runCatching { buildBoard(it) }.onFailure { e -> App.logError(TAG, e) }.getOrNull() }
        }
        return board
    }

    /** 比分牌转 YUV（BT.601）：放在成片左上角对应的缓冲区角，并按 hint 反转，播放时摆正 */
    private fun buildBoard(d: ScoreBurner.ScoreData): Array<Layer> {
        // The board is sized for the video as played: the buffer width at hints 0/180, its height
        // at 90/270.
        var bmp: Bitmap = ScoreBurner.render(d, if (hint % 180 == 0) w else h)
        if (hint != 0) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
            Matrix().apply { postRotate(-hint.toFloat()) }, true)
        // Margin is a fortieth of the short side, rounded down to even, e.g. 1080 gives 27 then
        // 26.
        val m = minOf(w, h) / 40 and 1.inv()
        val bw = minOf(bmp.width, w - m) and 1.inv()
        // Both sides are forced even and clipped so that board plus margin fits in the frame.
        val bh = minOf(bmp.height, h - m) and 1.inv()
        // Buffer corner per hint: 0 top-left, 90 bottom-left, 180 bottom-right, 270 top-right.
        val x0 = if (hint == 180 || hint == 270) w - bw - m else m
        val y0 = if (hint == 90 || hint == 180) h - bh - m else m
        val px = IntArray(bw * bh).also { bmp.getPixels(it, 0, bw, 0, 0, bw, bh) }
        val yv = ByteArray(bw * bh); val ya = ByteArray(bw * bh)
        for (i in px.indices) {
            val c = px[i]; val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            // Limited-range BT.601 luma, e.g. white (255,255,255) gives 219 + 16 = 235.
            yv[i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            // The pixel's alpha becomes the blending weight for luma.
            ya[i] = (c ushr 24).toByte()
        }
        val cw = bw / 2; val chh = bh / 2
        val uv = ByteArray(cw * chh); val vv = ByteArray(cw * chh); val ca = ByteArray(cw * chh)
        for (y in 0 until chh) for (x in 0 until cw) {
            // Each chroma sample takes the top-left pixel of its 2×2 block, alpha included.
            val k = 2 * y * bw + 2 * x; val c = px[k]; val i = y * cw + x
            val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            uv[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
            vv[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            ca[i] = ya[k]
        }
        // Chroma layers use halved coordinates to match the half-size planes.
        return arrayOf(Layer(x0, y0, bw, bh, yv, ya),
            Layer(x0 / 2, y0 / 2, cw, chh, uv, ca), Layer(x0 / 2, y0 / 2, cw, chh, vv, ca))
    }

    private fun askSync() {
        if (syncAsked) return else syncAsked = true
        // The value sent with PARAMETER_KEY_REQUEST_SYNC_FRAME is ignored; only the key matters.
        runCatching { venc?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
    }

    // ───────── 切片 ─────────

    /** 视频样本：切片只从关键帧开始；到时长/大小就要关键帧，关键帧一到就切 */
    private fun onVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Config buffers and empty buffers are never written as samples.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 || info.size == 0) return
        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        val t = info.presentationTimeUs
        // Any key frame re-arms askSync for the next request.
        if (key) syncAsked = false
        synchronized(lock) {
            // 音频 1 秒还没追上切点（麦克风停了）：上一片直接收尾
            prev?.let { if (t - it.endUs > 1_000_000) { close(it); prev = null } }
            // Nothing is written while stopped or before the video format exists.
            if (!recording || vFmt == null) return
            var c = cur
            if (c == null) {
                // The first slice waits for a key frame and, when audio is on, for the audio
                // format; meanwhile a sync frame is requested.
                if (!key || (hasAudio && aFmt == null)) { askSync(); return }
                prev?.let { close(it); prev = null }
                c = open(t) ?: return
                val start = epochOf(t)
                // The start time reaches segStartEpochMs on the ui thread, in order with the slice
                // posts.
                ui.post { segStartEpochMs = start }
            } else if (cutPending && key) {
                prev?.let { close(it) }
                c.endUs = t
                // The old slice stays open as prev to collect audio up to endUs only if it has an
                // audio track.
                prev = if (c.at >= 0) c else { close(c); null }
                cutPending = false
                c = open(t); cur = c
                // If open fails, cur stays null and the next frames go through the first-slice
                // path.
                c ?: return
            }
            cur = c
            put(c, c.vt, buf, info); c.lastUs = t
            // Example: sliceSec 60 with baseUs 5,000,000 marks the cut at t ≥ 65,000,000; sliceMb
            // 100 means 104,857,600 bytes.
            if (!cutPending && (t - c.baseUs >= p.sliceSec * 1_000_000L || c.bytes >= p.sliceMb * 1_048_576L)) {
                cutPending = true; askSync()
            }
        }
    }

    /** 音频样本：切点之前的归上一片，之后的归当前片 */
    private fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 || info.size == 0) return
        val t = info.presentationTimeUs
        synchronized(lock) {
            prev?.let {
                // Audio before the cut goes to prev; samples older than prev's base are dropped,
                // and return keeps them out of cur.
                if (t < it.endUs) { if (t >= it.baseUs) put(it, it.at, buf, info); return }
                // The first sample at or past the cut closes prev.
                close(it); prev = null
            }
            cur?.let { if (t >= it.baseUs && it.at >= 0) put(it, it.at, buf, info) }
        }
    }

    private fun put(s: Slice, track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Times are relative to the slice base, so each file starts at zero.
        bi.set(info.offset, info.size, info.presentationTimeUs - s.baseUs, info.flags)
        // A failed write loses that sample only; the slice goes on.
        runCatching { s.mux.writeSampleData(track, buf, bi); s.bytes += info.size }
            .onFailure { App.log(TAG, "write ${s.part.name}: ${it.message}") }
    }

    /** 开新切片：文件由 sliceFileFor(序号) 给，没有就落到 dir/seg_NNNN.part */
    private fun open(us: Long): Slice? = try {
        val idx = opened + 1
        val part = sliceFileFor?.invoke(idx) ?: File(dir, String.format(Locale.US, "seg_%04d.part", idx))
        val m = MediaMuxer(part.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // MediaMuxer takes the orientation hint only before start.
        m.setOrientationHint(hint)
        val vt = m.addTrack(vFmt!!)
        // An audio track only when audio is still on and its format is known; otherwise -1.
        val at = aFmt?.takeIf { hasAudio }?.let { m.addTrack(it) } ?: -1
        m.start()
        opened = idx
        Slice(m, part, us, vt, at)
    } catch (e: Throwable) {
        App.logError(TAG, e); null
    }

    /** 停 muxer 并交出；停不下来（如没有样本）就删掉，只推进序号 */
    private fun close(s: Slice) {
        val ok = runCatching { s.mux.stop() }.onFailure { App.logError(TAG, it) }.isSuccess
        runCatching { s.mux.release() }
        // A muxer that cannot stop leaves a broken file; deleting it makes finishSlice see length
        // 0, drop it and still advance seg.
        if (!ok) s.part.delete()
        finishSlice(s.part, epochOf(s.endUs))
    }

    private fun closeAll() = synchronized(lock) {
        prev?.let { close(it) }; prev = null
        // The end is set one frame after the last sample, e.g. 33,333 µs at 30 fps; maxOf guards
        // fps 0.
        cur?.let { it.endUs = it.lastUs + 1_000_000L / maxOf(1, p.fps); close(it) }; cur = null
        cutPending = false
    }

    // ───────── 音频 ─────────

    private fun startAudio() {
        // Runs once; after the loop exits on error the field stays set and audio is not restarted.
        if (!hasAudio || audioThread != null) return
        audioRun = true
        audioThread = Thread({ audioLoop() }, "rec2-audio").apply { start() }
    }

    /** 麦克风 → AAC；出错（如没有录音权限）就只录视频 */
    @SuppressLint("MissingPermission")
    private fun audioLoop() {
        var rec: AudioRecord? = null; var enc: MediaCodec? = null
        try {
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            rec = AudioRecord(MediaRecorder.AudioSource.CAMCORDER, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192) * 2)
            check(rec.state == AudioRecord.STATE_INITIALIZED) { "麦克风不可用" }
            val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
            }
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            rec.startRecording()
            val pcm = ByteArray(2048); val info = MediaCodec.BufferInfo()
            var next = -1L
            while (audioRun) {
                val n = rec.read(pcm, 0, pcm.size)
                if (n <= 0) { Thread.sleep(10); continue }
                // Example: 2048 bytes are 1024 mono 16-bit samples, 1024 × 1,000,000 / 44,100 =
                // 23,219 µs.
                val dur = n / 2 * 1_000_000L / RATE
                // Estimates when the first sample of this read was captured.
                val real = System.nanoTime() / 1000 - dur
                // 按采样数续时间戳；比系统时钟落后 100ms（丢过样本）就对齐，超前就丢这一包追平
                val pts = if (next < 0 || real - next > 100_000) real else next
                // A skipped packet leaves next unchanged, letting real catch up.
                if (pts - real > 100_000) continue
                next = pts + dur
                // Waits up to 10 ms for an input; without one the packet is lost though next has
                // already moved on.
                val i = enc.dequeueInputBuffer(10_000)
                if (i >= 0) {
                    enc.getInputBuffer(i)?.apply { clear(); put(pcm, 0, n) }
                    enc.queueInputBuffer(i, 0, n, pts, 0)
                }
                // Drains every ready output without blocking before reading more audio.
                while (true) {
                    val o = enc.dequeueOutputBuffer(info, 0)
                    // Once aFmt is set, onVideo may open slices with an audio track.
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) aFmt = enc.outputFormat
                    else if (o >= 0) {
                        enc.getOutputBuffer(o)?.let { writeAudio(it, info) }
                        enc.releaseOutputBuffer(o, false)
                    } else break
                }
            }
        } catch (e: Throwable) {
            App.logError(TAG, e)
            // Later slices then open without waiting for audio and without an audio track.
            hasAudio = false
        } finally {
            runCatching { rec?.stop() }; runCatching { rec?.release() }
            runCatching { enc?.stop() }; runCatching { enc?.release() }
        }
    }

    /** nanoTime 微秒 → 墙钟毫秒 */
    private fun epochOf(us: Long): Long = System.currentTimeMillis() - (System.nanoTime() / 1000 - us) / 1000

    /** 角度归一到 0/90/180/270 */
    private fun norm(deg: Int): Int = (deg % 360 + 360) % 360 / 90 * 90

    private companion object {
        const val TAG = "SliceRecorder"
        /**
         * Used for the AudioRecord, the AAC format and the pts arithmetic alike.
         */
        const val RATE = 44_100
    }
}
