/*
 * Joins one game's camera segments into a single MP4 without re-encoding, and manages two JSON
 * marker files that flag the result for publishing. assemble and assembleInto share one path: read
 * the track formats of the first segment, open a MediaMuxer on a .tmp file, copy each segment's
 * video and then audio samples through drain with a separate running time offset per track, and
 * finally rename or copy the tmp file onto the output. orientationHint is shared state that is
 * read each time a muxer is set up. markPending writes both markers, readMeta and readPendingMeta
 * read them, and clearPending deletes only the pending one, so the meta outlives publishing.
 */
package com.zalsanix.rec

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import org.json.JSONObject

/**
 * 按局合并分段：把一局的 cam0 分段(seg_NNNN.mp4)用 MediaMuxer 不转码直接拼成一个 game_NN.mp4。
 *
 * 拼接方式：每段各用一个 MediaExtractor 读出样本，逐样本 writeSampleData 写进同一个 MediaMuxer，
 * 只把时间戳 rebase 到连续时钟，避免每段都从 0 开始导致时间轴回退。分段按文件名排序遍历。
 */
object GameAssembler {
    private const val TAG = "GameAssembler"
    private const val CAM = "cam0"
    /**
     * matches() must cover the whole name, so names like seg_0001.mp4.part never qualify; the
     * later name sort gives numeric order only while all numbers have the same digit count.
     */
    private val SEG_RE = Regex("seg_\\d+\\.mp4")

    /** 写进 MediaMuxer.setOrientationHint 的旋转角，成品合并段即带此旋转元数据。 */
    @Volatile
    var orientationHint: Int = 0

    /**
     * Locale.US keeps the digits ASCII; game 3 gives game_03.mp4 and game 123 gives game_123.mp4,
     * since %02d only pads.
     */
    fun outName(game: Int): String = String.format(Locale.US, "game_%02d.mp4", game)

    /** 成品合并段文件：<game目录>/game_NN.mp4 */
    fun outFile(gameDir: File, game: Int): File = File(gameDir, outName(game))

    /** 待发布标记文件：<game目录>/publish.pending */
    fun pendingFile(gameDir: File): File = File(gameDir, "publish.pending")

    /**
     * 标记一局合并段待发布：把 game、at、matchup_id、tournament_id（match_no > 0 时还有 match_no）
     * 写成 JSON，同时写进待发布标记和持久 meta。失败只记日志。
     */
    fun markPending(gameDir: File, game: Int, matchupId: String = "", tournamentId: String = "", matchNo: Int = 0) {
        try {
            val obj = JSONObject()
            obj.put("game", game)
            // A zero or negative matchNo leaves the key out entirely, so readers must treat a
            // missing match_no as "none".
            if (matchNo > 0) obj.put("match_no", matchNo)
            obj.put("at", System.currentTimeMillis())
            obj.put("matchup_id", matchupId)
            obj.put("tournament_id", tournamentId)
            val content = obj.toString()
            // The pending marker is written first; if that write throws, the meta file is not
            // written at all.
            pendingFile(gameDir).writeText(content, Charsets.UTF_8)
            metaFile(gameDir).writeText(content, Charsets.UTF_8)
        } catch (e: Throwable) {
            App.log(TAG, "markPending 失败 ${gameDir.name}: ${e.message}")
        }
    }

    /** 持久 meta 文件：clearPending 清 .pending 时不删它。 */
    private fun metaFile(gameDir: File): File = File(gameDir, "publish.meta.json")

    /** 读持久 meta；不存在时回退读 .pending；读不到/非 JSON 给 {}。 */
    fun readMeta(gameDir: File): JSONObject {
        // The meta file wins when present; if it exists but cannot be parsed the result is {} and
        // .pending is not consulted.
        val m = metaFile(gameDir)
        if (m.exists()) {
            return runCatching {
                val t = m.readText(Charsets.UTF_8).trim()
                // Text not starting with "{" yields an empty object; text that starts with "{" but
                // is malformed throws and is turned into {} by runCatching.
                if (t.startsWith("{")) JSONObject(t) else JSONObject()
            }.getOrNull() ?: JSONObject()
        }
        // 无持久 meta 时回退读 .pending
        return readPendingMeta(gameDir)
    }

    /** 读待发布标记内容（game/match_no/at/matchup_id/tournament_id）；读不到/非 JSON 给 {}。 */
    fun readPendingMeta(gameDir: File): JSONObject {
        return runCatching {
            val t = pendingFile(gameDir).readText(Charsets.UTF_8).trim()
            if (t.startsWith("{")) JSONObject(t) else JSONObject()
        }.getOrNull() ?: JSONObject()
    }

    /** 删除待发布标记；不删持久 meta。 */
    fun clearPending(gameDir: File) {
        // The delete result is ignored, so a marker that cannot be removed stays without any log.
        runCatching { pendingFile(gameDir).delete() }
    }

    /**
     * 把一局的 cam0 段拼成 <game目录>/game_NN.mp4。已拼且 .done 标记在即幂等跳过；残留的 .tmp 丢弃重拼。
     * 返回成品文件（可能是已存在的旧文件），失败返回 null。
     */
    fun assemble(gameDir: File, game: Int): File? {
        val out = outFile(gameDir, game)
        val done = File(gameDir, out.name + ".done")
        // All three checks are needed: an output file without .done, for example after an
        // interrupted copy, is rebuilt rather than trusted.
        if (out.exists() && out.length() > 0 && done.exists()) {
            App.log(TAG, "game $game already assembled -> ${out.name} ${out.length()/1024}KB")
            return out
        }
        val camDir = File(gameDir, CAM)
        if (!camDir.isDirectory) {
            App.log(TAG, "game $game: cam0 dir missing, skip")
            return null
        }
        // Runs before listing so that segments still being written are not half-read; after the
        // timeout the listing proceeds anyway.
        waitNoPart(camDir)
        val segs = camDir.listFiles()
            ?.filter { it.isFile && SEG_RE.matches(it.name) && it.length() > 0 }
            ?.sortedBy { it.name }
            ?: emptyList()
        if (segs.isEmpty()) {
            App.log(TAG, "game $game: no seg_*.mp4, skip")
            return null
        }
        val tmp = File(gameDir, out.name + ".tmp")
        // Any leftover tmp from an earlier failed run is removed before the muxer writes a fresh
        // one.
        runCatching { if (tmp.exists()) tmp.delete() }

        var muxer: MediaMuxer? = null
        try {
            // 取首段音视频轨格式作为 muxer 轨道定义（分辨率/参数集）
            var vFmt: MediaFormat? = null
            var aFmt: MediaFormat? = null
            val probe = MediaExtractor()
            try {
                probe.setDataSource(segs[0].absolutePath)
                for (t in 0 until probe.trackCount) {
                    val f = probe.getTrackFormat(t)
                    val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                    // Only the first video track and the first audio track of the first segment
                    // define the muxer tracks.
                    if (mime.startsWith("video/")) { if (vFmt == null) vFmt = f }
                    else if (mime.startsWith("audio/")) { if (aFmt == null) aFmt = f }
                }
            } finally {
                runCatching { probe.release() }
            }
            // The muxer is still null on this return, so there is nothing to release.
            val vf = vFmt ?: run {
                App.log(TAG, "game $game: first segment has no video track")
                return null
            }

            muxer = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // 旋转元数据：写入当前 orientationHint
            runCatching { muxer!!.setOrientationHint(orientationHint) }
                .onFailure { App.log(TAG, "setOrientationHint($orientationHint) 失败: ${it.message}") }
            val vTrack = muxer.addTrack(vf)
            // When the first segment has no audio, aTrack is -1 and the audio of every later
            // segment is skipped through the dst < 0 check.
            val aTrack = aFmt?.let { muxer!!.addTrack(it) } ?: -1
            muxer.start()

            var vBase = 0L  // 视频连续时钟累计（每段 present 时间总长）
            var aBase = 0L  // 音频连续时钟累计（与视频分轨，时间戳从 0 起）
            var frames = 0L
            for (seg in segs) {
                try {
                    // Each track gets its own extractor per segment, so video and audio are read
                    // independently; video is always copied first.
                    for (isVideo in listOf(true, false)) {
                        val dst = if (isVideo) vTrack else aTrack
                        if (dst < 0) continue
                        val ex = MediaExtractor()
                        try {
                            ex.setDataSource(seg.absolutePath)
                            val ti = findTrack(ex, isVideo)
                            // continue inside try still runs the finally block, so the extractor
                            // is released.
                            if (ti < 0) continue
                            ex.selectTrack(ti)
                            val (dur, n) = drain(ex, dst, muxer, if (isVideo) vBase else aBase)
                            // Example: if segment 1's video lasts 10,000,000 us, segment 2's video
                            // samples start at 10,000,000.
                            if (isVideo) vBase += dur else aBase += dur
                            frames += n
                        } finally {
                            runCatching { ex.release() }
                        }
                    }
                } catch (t: Throwable) {
                    // Samples already written from the bad segment remain in the output, and the
                    // failing track's base is not advanced for it.
                    App.log(TAG, "game $game skip bad seg ${seg.name}: ${t.message}")
                }
            }
            // stop() can throw, for example when no sample was written; the outer catch then
            // cleans up the tmp file.
            muxer.stop()
            runCatching { muxer!!.release() }
            // Cleared so that the outer catch does not stop or release it a second time.
            muxer = null

            if (!tmp.exists() || tmp.length() <= 0) {
                App.log(TAG, "game $game: assembled file empty, give up")
                runCatching { tmp.delete() }
                return null
            }
            if (out.exists()) runCatching { out.delete() }
            // Rename is tried first; if it fails, a copy-and-delete fallback is used.
            val renamed = runCatching { tmp.renameTo(out) }.getOrDefault(false)
            if (!renamed) { runCatching { tmp.copyTo(out, overwrite = true); tmp.delete() } }
            // .done is not written on this path, so the next call rebuilds the file.
            if (!out.exists() || out.length() <= 0) return null
            // 成品落定才写 .done；它是"assembled"判据
            runCatching { done.writeText(out.length().toString(), Charsets.UTF_8) }
            App.log(TAG, "game $game assembled: ${segs.size} segs -> ${out.name} ${out.length()/1024/1024}MB, samples=$frames, hint=$orientationHint")
            return out
        } catch (t: Throwable) {
            App.logError(TAG, t)
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { tmp.delete() }
            return null
        }
    }

    /** 把一组分段按给定顺序拼进给定输出文件（覆盖式）。失败返回 null、不留半截。 */
    fun assembleInto(segs: List<File>, out: File): File? {
        // Same filter as assemble, but the caller's order is kept and nothing is sorted; there is
        // no waitNoPart and no .done marker.
        val input = segs.filter { it.isFile && SEG_RE.matches(it.name) && it.length() > 0 }
        if (input.isEmpty()) {
            App.log(TAG, "assembleInto: no valid segs, skip")
            return null
        }
        val tmp = File(out.parentFile, out.name + ".tmp")
        runCatching { if (tmp.exists()) tmp.delete() }
        var muxer: MediaMuxer? = null
        try {
            var vFmt: MediaFormat? = null
            var aFmt: MediaFormat? = null
            val probe = MediaExtractor()
            try {
                probe.setDataSource(input[0].absolutePath)
                for (t in 0 until probe.trackCount) {
                    val f = probe.getTrackFormat(t)
                    val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                    if (mime.startsWith("video/")) { if (vFmt == null) vFmt = f }
                    else if (mime.startsWith("audio/")) { if (aFmt == null) aFmt = f }
                }
            } finally {
                runCatching { probe.release() }
            }
            val vf = vFmt ?: run {
                App.log(TAG, "assembleInto: first seg has no video track")
                return null
            }
            muxer = MediaMuxer(tmp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Unlike assemble, a failed hint is ignored without a log.
            runCatching { muxer!!.setOrientationHint(orientationHint) }
            val vTrack = muxer.addTrack(vf)
            val aTrack = aFmt?.let { muxer!!.addTrack(it) } ?: -1
            muxer.start()
            var vBase = 0L
            var aBase = 0L
            var frames = 0L
            for (seg in input) {
                try {
                    for (isVideo in listOf(true, false)) {
                        val dst = if (isVideo) vTrack else aTrack
                        if (dst < 0) continue
                        val ex = MediaExtractor()
                        try {
                            ex.setDataSource(seg.absolutePath)
                            val ti = findTrack(ex, isVideo)
                            if (ti < 0) continue
                            ex.selectTrack(ti)
                            val (dur, n) = drain(ex, dst, muxer, if (isVideo) vBase else aBase)
                            if (isVideo) vBase += dur else aBase += dur
                            frames += n
                        } finally { runCatching { ex.release() } }
                    }
                } catch (t: Throwable) {
                    App.log(TAG, "assembleInto skip bad seg ${seg.name}: ${t.message}")
                }
            }
            muxer.stop()
            runCatching { muxer!!.release() }
            muxer = null
            if (!tmp.exists() || tmp.length() <= 0) {
                runCatching { tmp.delete() }
                return null
            }
            if (out.exists()) runCatching { out.delete() }
            val renamed = runCatching { tmp.renameTo(out) }.getOrDefault(false)
            if (!renamed) { runCatching { tmp.copyTo(out, overwrite = true); tmp.delete() } }
            if (!out.exists() || out.length() <= 0) return null
            App.log(TAG, "assembleInto: ${input.size} segs -> ${out.name} ${out.length()/1024/1024}MB, samples=$frames")
            return out
        } catch (t: Throwable) {
            App.logError(TAG, t)
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { tmp.delete() }
            return null
        }
    }

    /**
     * Returns the first track whose "is video" test matches; with video=false any non-video MIME,
     * including an empty one, counts.
     */
    private fun findTrack(ex: MediaExtractor, video: Boolean): Int {
        for (t in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith("video/") == video) return t
        }
        return -1
    }

    /**
     * 把 ex 当前选中轨的样本搬进 muxer 轨 dst（时间戳整体加 baseUs，rebase 到连续时钟）。
     * 返回 (本段时间长度us, 写入样本数)；读异常即停止，写异常抛出由外层跳过该段。
     */
    private fun drain(ex: MediaExtractor, dst: Int, muxer: MediaMuxer, baseUs: Long): Pair<Long, Long> {
        // Starts at 1 MiB and is replaced by a buffer of size + 64 KiB when a sample is larger.
        var buf = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        var firstTime = -1L
        var lastTime = -1L
        // The 33,333 us default is kept when fewer than two samples with rising timestamps are
        // seen.
        var frameDur = 33_333L
        var n = 0L
        var t = 0L
        while (true) {
            // A read error or the end of the track (size -1) stops the loop.
            val size = try { ex.sampleSize.toInt() } catch (_: Throwable) { break }
            if (size < 0) break
            if (size > buf.capacity()) buf = ByteBuffer.allocate(size + (1 shl 16))
            val len = try { ex.readSampleData(buf, 0) } catch (_: Throwable) { break }
            if (len <= 0) break
            t = runCatching { ex.sampleTime }.getOrDefault(0L)
            val flags = runCatching { ex.sampleFlags }.getOrDefault(0)
            if (firstTime < 0) firstTime = t
            // Holds the most recent positive gap between consecutive sample times.
            if (lastTime >= 0 && t > lastTime) frameDur = t - lastTime
            buf.position(0); buf.limit(len)
            // Example: baseUs 10,000,000, firstTime 500,000, t 533,333 gives pts 10,033,333, so
            // every segment is shifted to start at its base.
            info.set(0, len, baseUs + (t - firstTime), flags)
            try {
                muxer.writeSampleData(dst, buf, info)
            } catch (e: Throwable) {
                // 写入失败时带上轨道和时间戳抛出
                throw RuntimeException("writeSampleData track=$dst pts=${info.presentationTimeUs}: ${e.message}", e)
            }
            n++
            try { if (!ex.advance()) break } catch (_: Throwable) { break }
            lastTime = t
        }
        // Example: first 0, last t 9,966,667, gap 33,333 gives dur 10,000,000; with a single
        // sample at time 0 the result is just frameDur.
        val dur = if (t > 0 && firstTime >= 0) maxOf(t - firstTime + frameDur, frameDur) else frameDur
        return dur to n
    }

    /** 等 cam0 目录里的 .part 文件消失（最多 8s），避免拼到半截。 */
    private fun waitNoPart(camDir: File) {
        // Polls every 300 ms for at most 8 s.
        val deadline = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < deadline) {
            // If the directory cannot be listed, the wait ends at once.
            val has = camDir.listFiles()?.any { it.name.endsWith(".part") } ?: return
            if (!has) return
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the caller can still see it, and merging goes
                // ahead without waiting further.
                Thread.currentThread().interrupt()
                return
            }
        }
        App.log(TAG, "waitNoPart: 8s 超时仍有 .part，按现有 .mp4 合并")
    }
}
