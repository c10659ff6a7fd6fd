/*
 * Backs recordings up to cloud storage (COS) with plain HTTP PUTs of the file bytes to
 * <base>/<key>, where base comes from the rec.cos system property. Keys start with
 * Settings.deviceDirForLive(), so two phones on one court never overwrite each other: a game's
 * files go under the game folder's path relative to Storage.root, and wait merges go under
 * wait/<day>. A successful video upload clears the game's publish.pending marker; failures are
 * only logged and leave the marker, and resume retries such games on a background thread. Nothing
 * here throws to the caller.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CosBackup {
    private const val TAG = "CosBackup"

    private fun base(): String = System.getProperty("rec.cos") ?: "http://localhost:8765/cos"

    /** 单局文件的对象键：<设备目录>/<单局目录相对根的路径>/<文件名> */
    private fun gameKey(c: Context, gameDir: File, name: String): String =
        Settings.deviceDirForLive() + "/" + gameDir.relativeTo(Storage.root(c)).invariantSeparatorsPath + "/" + name

    /** 封场后上传 session.json（有 events.json 时一并上传）。 */
    fun uploadGameJson(c: Context, gameDir: File) {
        try {
            put(File(gameDir, "session.json"), gameKey(c, gameDir, "session.json"))
            val ev = File(gameDir, "events.json")
            if (ev.exists()) put(ev, gameKey(c, gameDir, ev.name))
        } catch (e: Throwable) {
            App.logError(TAG, e)
        }
    }

    /** 上传合成好的单局视频；成功后清 publish.pending，不再重传。 */
    fun uploadGameVideo(c: Context, gameDir: File, mp4: File, seq: Int, matchNo: Int) {
        try {
            if (put(mp4, gameKey(c, gameDir, mp4.name))) {
                GameAssembler.clearPending(gameDir)
                App.log(TAG, "game $seq(match $matchNo) uploaded: ${mp4.name}")
            } else App.log(TAG, "game $seq(match $matchNo) upload failed，保留待上传标记")
        } catch (e: Throwable) {
            App.logError(TAG, e)
        }
    }

    /** 上传等待片合并文件：<设备目录>/wait/<日期>/wait_<当日秒数>.mp4 */
    fun uploadWaitSegment(c: Context, file: File, startMs: Long, endMs: Long, sod: Int) {
        try {
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(endMs))
            val ok = put(file, Settings.deviceDirForLive() + "/wait/" + day + "/" + file.name)
            App.log(TAG, "wait#$sod ${if (ok) "uploaded" else "upload failed"}: ${file.name} ${startMs}-${endMs}")
        } catch (e: Throwable) {
            App.logError(TAG, e)
        }
    }

    /** 后台补传：根目录下仍有 publish.pending 的局，拼装（幂等）后上传视频。 */
    fun resume(c: Context) {
        Thread({
            try {
                val dirs = Storage.root(c).walkTopDown()
                    .filter { it.isDirectory && GameAssembler.pendingFile(it).isFile }.toList()
                if (dirs.isNotEmpty()) App.log(TAG, "resume: ${dirs.size} pending game(s)")
                for (dir in dirs) {
                    val meta = GameAssembler.readPendingMeta(dir)
                    val game = meta.optInt("game")
                    uploadGameJson(c, dir)
                    val mp4 = GameAssembler.assemble(dir, game)
                    if (mp4 != null) uploadGameVideo(c, dir, mp4, game, meta.optInt("match_no", game))
                    else App.log(TAG, "resume: game $game assemble failed/skip: ${dir.path}")
                }
            } catch (e: Throwable) {
                App.logError(TAG, e)
            }
        }, "rec2-cos-resume").apply { isDaemon = true }.start()
    }

    /** PUT 文件字节到 <base>/<key>（流式、定长），2xx 为成功；异常记日志返回 false。 */
    private fun put(f: File, key: String): Boolean {
        // 每段路径各自编码，设备名/比赛码里的中文或符号不会破坏 URL
        val url = base() + "/" + key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "PUT"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.setFixedLengthStreamingMode(f.length())
                f.inputStream().use { i -> conn.outputStream.use { o -> i.copyTo(o) } }
                val code = conn.responseCode
                if (code !in 200..299) App.log(TAG, "PUT $key -> HTTP $code")
                code in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            App.log(TAG, "PUT $key failed: ${e.message}")
            App.logError(TAG, e)
            false
        }
    }
}
