/*
 * Self-update. check reads {server}/api/update on a worker thread and offers the build only when
 * its versionCode is above the installed one and not the one the user skipped (markSkip). download
 * saves the package under the app's files, reporting whole percentages, then writes it into a
 * PackageInstaller session whose commit hands it to the system installer; a receiver registered on
 * first use opens the system confirmation screen. Every callback runs on the main thread.
 */
package com.zalsanix.rec

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kotlin object, so the main-thread Handler and the receiverOn flag are shared by every check,
 * download and install in the process.
 */
object UpdateChecker {
    /**
     * After check builds it, url is already absolute, because a relative url from the server is
     * resolved against the server address.
     */
    data class UpdateInfo(val versionCode: Int, val versionName: String, val note: String, val url: String)

    private const val SP = "rec_update"
    /**
     * Holds a single versionCode; a later markSkip overwrites it, so only the most recent skip is
     * remembered.
     */
    private const val K_SKIP = "skip_version"
    private const val ACTION_STATUS = "com.zalsanix.rec.INSTALL_STATUS"
    private val main = Handler(Looper.getMainLooper())
    private var receiverOn = false

    private fun sp(c: Context) = c.getSharedPreferences(SP, Context.MODE_PRIVATE)

    fun check(ctx: Context, cb: (UpdateInfo?, String?) -> Unit) {
        // Only the application context goes to the worker thread, so a finished activity is not
        // held while the request runs.
        val app = ctx.applicationContext
        Thread {
            val r = runCatching {
                val base = MatchApi.server().trimEnd('/') + "/"
                val j = JSONObject(get(URL("${base}api/update")) { s, _ -> s.bufferedReader().readText() })
                // url 可能是 "/update/xx.apk" 这样的路径：按服务器地址补全
                val info = UpdateInfo(j.optInt("version_code"), j.optString("version_name"),
                    j.optString("note"), URL(URL(base), j.optString("url")).toString())
                // A missing version_code reads as 0 through optInt, which is never above a
                // positive installed code, so such a reply offers nothing.
                val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                // Null means no offer: either not newer, or exactly the skipped code. The default
                // -1 matches no real code.
                info.takeIf { it.versionCode > installed && it.versionCode != sp(app).getInt(K_SKIP, -1) }
            }
            // Three outcomes reach cb: (info, null) means an update is offered, (null, null) means
            // up to date or skipped, and (null, message) means the request or parse failed.
            main.post { cb(r.getOrNull(), r.exceptionOrNull()?.let { "检查更新失败：${reason(it)}" }) }
        }.start()
    }

    // 跳过的版本不再提示；更新的版本照常提示
    fun markSkip(ctx: Context, versionCode: Int) {
        // apply() writes asynchronously; the skip applies to later check calls.
        sp(ctx).edit().putInt(K_SKIP, versionCode).apply()
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallSetting(ctx: Context) {
        val i = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }

    fun download(ctx: Context, info: UpdateInfo, onProgress: (Int) -> Unit, onDone: (File?, String?) -> Unit) {
        val app = ctx.applicationContext
        // Falls back to internal files when external storage is unavailable. The name carries the
        // versionCode, so downloading the same build again overwrites the same file.
        val f = File(app.getExternalFilesDir(null) ?: app.filesDir, "update/rec-${info.versionCode}.apk")
        Thread {
            val dl = runCatching {
                f.parentFile?.mkdirs()
                get(URL(info.url)) { ins, total ->
                    var got = 0L; var last = -1
                    val buf = ByteArray(64 * 1024)
                    f.outputStream().use { out ->
                        while (true) {
                            val n = ins.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            // 只在整数百分比变化时回报；没有 Content-Length 就不报
                            val p = if (total > 0) (got * 100 / total).toInt() else last
                            // p is a fresh val on each pass, so every posted callback carries its
                            // own percentage.
                            if (p != last) { last = p; main.post { onProgress(p) } }
                        }
                    }
                }
            }.exceptionOrNull()
            val err = if (dl != null) "下载失败：${reason(dl)}"
                else runCatching { install(app, f) }.exceptionOrNull()?.let { "安装失败：${reason(it)}" }
            // Only a failed download removes the partial file; after an install error the package
            // stays on disk.
            if (dl != null) f.delete()
            // Success here means the package was committed to an installer session; the final
            // result arrives later through the receiver.
            main.post { if (err == null) onDone(f, null) else onDone(null, err) }
        }.start()
    }

    /** GET url; non-200 throws. read gets the body stream and Content-Length (-1 when unknown). */
    private fun <T> get(url: URL, read: (java.io.InputStream, Long) -> T): T {
        val c = url.openConnection() as HttpURLConnection
        // Values are in milliseconds: 10 s to connect and 30 s between reads.
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        try {
            // Reading responseCode sends the request; any status other than 200 throws and reaches
            // the caller's runCatching.
            if (c.responseCode != 200) error("服务器返回 HTTP ${c.responseCode}")
            // The stream is closed by use before disconnect runs in finally.
            return c.inputStream.use { read(it, c.contentLengthLong) }
        } finally { c.disconnect() }
    }

    /**
     * A null or blank message falls back to the class name, e.g. "SocketTimeoutException".
     */
    private fun reason(e: Throwable) = e.message?.ifBlank { null } ?: e.javaClass.simpleName

    private fun install(c: Context, f: File) {
        // The receiver is registered before commit, so the status broadcast cannot arrive before
        // anything is listening.
        listenStatus(c)
        val pi = c.packageManager.packageInstaller
        // The session id is also the PendingIntent request code, so each session gets its own
        // PendingIntent.
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("rec.apk", 0, f.length()).use { out -> f.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // 系统要往 Intent 里填结果，API 31+ 须 FLAG_MUTABLE；setPackage 使其为显式 Intent
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val intent = Intent(ACTION_STATUS).setPackage(c.packageName)
            // commit returns at once; the outcome is sent to ACTION_STATUS.
            s.commit(PendingIntent.getBroadcast(c, id, intent, flags).intentSender)
        }
    }

    /** Registered once: opens the system confirmation screen when asked, and toasts a failure. */
    @Synchronized
    private fun listenStatus(c: Context) {
        if (receiverOn) return
        // The flag is set before registering; because the method is synchronized, two concurrent
        // installs cannot both register.
        receiverOn = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(x: Context, i: Intent) {
                // When the status extra is absent, the FAILURE default sends the broadcast to the
                // toast branch.
                when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // With no confirmation intent attached there is nothing to show, so the
                        // broadcast is ignored.
                        @Suppress("DEPRECATION") val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        // The receiver's context is not an activity, so the new-task flag is
                        // required.
                        x.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {}   // 用户取消不提示
                    else -> Toast.makeText(x, "安装失败：${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}", Toast.LENGTH_LONG).show()
                }
            }
        }
        val filter = IntentFilter(ACTION_STATUS)
        // On API 33 and above, a runtime receiver must declare whether it is exported; this one is
        // not exported.
        if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        else c.registerReceiver(r, filter)
    }
}
