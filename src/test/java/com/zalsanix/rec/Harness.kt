/*
 * Shared Robolectric test helpers. startServer copies the stub data into a temporary folder,
 * starts a stub tournament server, and publishes its address in the rec.server and rec.cos system
 * properties. waitFor pumps the main looper between real sleeps so that background network threads
 * can finish. saveSettings stores a match, and giveSurface lets MainActivity build its recorder.
 */
package com.zalsanix.rec

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import com.sun.net.httpserver.HttpServer
import com.zalsanix.stub.TournamentServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** 测试公用：替身服务器、等待后台线程、就绪的设置与录制器。 */
object Harness {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** 把 stubs 的数据文件复制到临时目录（edit 可改其 JSON 文本）后在空闲端口起替身服务器。 */
    fun startServer(edit: (String) -> String = { it }): Pair<HttpServer, File> {
        // Each call gets a fresh folder, so edits never touch the shared stubs file.
        val dir = Files.createTempDirectory("stub").toFile()
        val data = File(dir, "data.json")
        data.writeText(edit(File("stubs/tournament-data.json").readText()))
        // Port 0 lets the OS pick a free port, which is read back from the server address.
        val s = TournamentServer.start(0, data)
        val base = "http://localhost:${s.address.port}"
        // Each call overwrites both properties, so the most recently started server wins.
        System.setProperty("rec.server", base)
        System.setProperty("rec.cos", "$base/cos")
        return s to dir
    }

    /**
     * 交替执行主线程消息与真实等待，直到条件成立（后台线程的网络请求需要真实时间）。tickMs > 0 时每轮把
     * Robolectric 时钟推进 tickMs，轮询线程按它自己读到的时钟排下一轮，推进一次未必赶上。
     */
    fun waitFor(ms: Long = 8000, what: String = "condition", tickMs: Long = 0, cond: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            // With tickMs 0, idleFor runs only main-looper tasks that are already due and does not
            // move the clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(tickMs))
            if (cond()) return
            Thread.sleep(20)
        }
        // One last check after the deadline; a failure message names what.
        assertTrue("timed out waiting for $what", cond())
    }

    fun saveSettings(code: String = "A1024", pwd: String = "8866", court: Int = 1) {
        // Loading first keeps stored fields that this call does not set.
        Settings.load(app)
        Settings.matchCode = code; Settings.matchPwd = pwd; Settings.court = court
        Settings.save(app)
    }

    /** 授予相机权限并给预览一个 SurfaceTexture，让 MainActivity.tryPrepare 建起录制器。 */
    fun giveSurface(a: MainActivity) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val tv = a.findViewById<TextureView>(R.id.preview)
        val st = SurfaceTexture(0)
        tv.setSurfaceTexture(st)
        // The listener is called directly with 1280×720, standing in for the surface becoming
        // available.
        a.onSurfaceTextureAvailable(st, 1280, 720)
    }
}
