/*
 * Keeps a process-wide logger and the application context. onCreate stores the Application as ctx
 * and wraps the default uncaught-exception handler, so a crash is logged before the earlier
 * handler runs. Each log or logError call goes to Logcat, then into an in-memory ring buffer
 * guarded by bufLock, then to files in the logs folder. Readers poll linesSince, passing the
 * cursor it returned last time, so they get only new lines and never read from disk. ctx must be
 * set by onCreate before logDir, log or logError is called.
 */
package com.zalsanix.rec

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = this
        // The previous handler is captured before it is replaced, so after the crash is written
        // the system or earlier handler still runs. It may be null.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logError("CRASH", e)      // 未捕获异常落盘后交回原处理器
            old?.uncaughtException(t, e)
        }
    }
    companion object {
        lateinit var ctx: Context
            private set
        private const val TAG = "MultiCam"
        private val lineFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
        private val nameFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)

        // 内存环形缓冲：保留最近 BUF_KEEP 行，按绝对序号增量读取，读路径不碰磁盘。
        // diag.txt 每写 TRIM_EVERY 条裁到最后 DIAG_KEEP 行。
        private const val BUF_KEEP = 600
        private const val DIAG_KEEP = 400
        private const val TRIM_EVERY = 40
        private val bufLock = Any()
        private val bufLines = ArrayList<String>()
        private var bufFloor = 0L   // bufLines[0] 的绝对序号；新行序号 = bufFloor + size
        private var bufNext = 0L    // 下一行绝对序号（= bufFloor + size）
        /**
         * Counts diag.txt appends since the last trim, and is changed only inside the synchronized
         * log.
         */
        private var trimCounter = 0

        private fun record(line: String) {
            synchronized(bufLock) {
                bufLines.add(line)
                bufNext++
                if (bufLines.size > BUF_KEEP) {
                    // Example: at 601 lines drop is 1, so the oldest line is removed and bufFloor
                    // rises by 1. The absolute numbers of the kept lines stay the same.
                    val drop = bufLines.size - BUF_KEEP
                    bufLines.subList(0, drop).clear()
                    bufFloor += drop
                }
            }
        }

        // 取绝对序号 >= from 的行；返回 (行列表, 下一段的 from)。from 落在已裁段时按缓冲头截齐。
        fun linesSince(from: Long): Pair<List<String>, Long> {
            synchronized(bufLock) {
                // Example: if bufFloor is 1000 and from is 950, the offset of -50 is clamped to 0,
                // and the caller gets every retained line starting at 1000.
                val start = (from - bufFloor).toInt().coerceAtLeast(0)
                // When from is at or past the end, the cursor comes back unchanged, so the next
                // poll asks again from the same point.
                if (start >= bufLines.size) return Pair(emptyList(), from)
                val out = bufLines.subList(start, bufLines.size).toList()
                return Pair(out, bufFloor + bufLines.size)
            }
        }

        fun logDir(): File {
            val d = File(ctx.getExternalFilesDir(null), "logs")
            if (!d.exists()) d.mkdirs()
            return d
        }

        @Synchronized
        fun log(tag: String, msg: String) {
            val line = "${lineFmt.format(Date())} $tag $msg"
            Log.i(TAG, "$tag | $msg")
            // 先进内存缓冲；diag.txt 仍追加，每 TRIM_EVERY 条裁一次
            record(line)
            // File errors are swallowed so that logging never throws to its caller. The line has
            // already reached the buffer and Logcat.
            runCatching {
                val f = File(logDir(), "diag.txt")
                f.appendText("$line\n")
                trimCounter++
                if (trimCounter >= TRIM_EVERY) {
                    trimCounter = 0
                    val lines = f.readLines()  // 默认 UTF-8（与 appendText 一致）
                    if (lines.size > DIAG_KEEP) {
                        f.writeText(lines.takeLast(DIAG_KEEP).joinToString("\n", postfix = "\n"))
                    }
                }
            }
        }

        @Synchronized
        fun logError(tag: String, e: Throwable) {
            Log.e(TAG, "$tag | ${e.message}", e)
            record("${lineFmt.format(Date())} ERROR $tag ${e.message}")
            runCatching {
                // Each error gets its own file, which is never trimmed, holding the time, the tag
                // and the full stack trace.
                val f = File(logDir(), "err_${tag}_${nameFmt.format(Date())}.txt")
                f.writeText("${lineFmt.format(Date())} $tag\n${Log.getStackTraceString(e)}\n")
            }
        }
    }
}
