/*
 * Tests of sealing a game and uploading it to the server's /cos store. Each test starts the server
 * and RingBuffer, then writes slices by hand the way the recorder does. Progress is tracked
 * through log lines or GameAssembler's pending file. game walks one game from ring slices through
 * loading and scoring to the seal; key maps a local game folder to the place the server stores its
 * upload.
 */
package com.zalsanix.rec

import android.media.MediaFormat
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SealUploadTest {
    private val app get() = Harness.app
    private lateinit var srv: Pair<HttpServer, File>
    private val store get() = File(srv.second, "cos-store")

    @Before fun up() { srv = Harness.startServer(); Harness.saveSettings(); RingBuffer.init(app) }
    @After fun down() = srv.first.stop(0)

    private fun log(from: Long) = App.linesSince(from).first
    /**
     * Path of the live device folder plus the game's path relative to Storage.root, always with
     * forward slashes.
     */
    private fun key(g: File) = File(store, Settings.deviceDirForLive() + "/" + g.relativeTo(Storage.root(app)).invariantSeparatorsPath)

    /** Robolectric 的 MediaExtractor 只认登记过的路径：每片一条视频轨，样本即文件字节。 */
    private fun reg(f: File) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.absolutePath), MediaFormat.createVideoFormat("video/avc", 16, 16), f.readBytes())

    /** 像录制器那样收尾第 i 片：写 .part、改名 .mp4、onSlice。 */
    private fun finish(i: Int, p: File): File {
        p.writeText("s%03d".format(i))
        val f = File(p.path.removeSuffix(".part") + ".mp4")
        // Times start 100 s in the past and step 2 s per index. For example, slice 3 ends at now
        // minus 94 s and starts at now minus 96 s.
        val t = System.currentTimeMillis() - 100_000 + 2000L * i   // 录制器每 2 s 一片
        // The extractor is keyed by path, so the file is registered only after the rename gives it
        // its final name.
        assertTrue(p.renameTo(f) && f.setLastModified(t)); reg(f)
        RingBuffer.onSlice(app, f, i, t - 2000, t, f.length())
        return f
    }

    private fun slice(i: Int) = finish(i, RingBuffer.fileFor(app, i)!!)

    /**
     * flush's callback releases the latch; waiting up to 8 s lets each slice's work finish before
     * the next slice.
     */
    private fun barrier() { val l = CountDownLatch(1); RingBuffer.flush(app) { l.countDown() }; assertTrue(l.await(8, TimeUnit.SECONDS)) }

    /** 3 片环形预录；第 4 片加载前开始、加载后结束（录制器先开第 5 片再收尾它）；停摄过 10 s 尾巴后封场。 */
    private fun game(code: String): File {
        (1..3).forEach { slice(it) }
        val p4 = RingBuffer.fileFor(app, 4)!!
        RingBuffer.setLoaded(app, code, 1, 2)
        Harness.waitFor(what = "loaded") { RingBuffer.isLoaded() }
        val p5 = RingBuffer.fileFor(app, 5)!!
        // Scores set before each finish are the 4:2 and 5:2 that session.json is expected to carry
        // for slices 4 and 5.
        RingBuffer.setScore(4, 2)
        val r4 = finish(4, p4)
        Harness.waitFor(what = "slice 4 moved") { !r4.exists() }
        RingBuffer.setScore(5, 2); finish(5, p5)
        RingBuffer.clearLoaded(app)
        Thread.sleep(10_050)   // RingBuffer 用真实时钟：等 10 s 尾巴
        val cam = p5.parentFile!!
        // Moving the files into the game folder gives them new paths, so each mp4 there is
        // registered again.
        cam.listFiles()!!.filter { it.name.endsWith(".mp4") }.forEach { reg(it) }
        RingBuffer.fileFor(app, 6)   // 尾巴结束：封场
        assertFalse(RingBuffer.isLoaded())
        return cam.parentFile!!
    }

    @Test
    fun sealedGameArrivesWithSessionAndVideo() {
        val g = game("A1024")
        assertTrue(g.path.endsWith("/A1024/court_01/game_001"))
        Harness.waitFor(what = "upload") { !GameAssembler.pendingFile(g).exists() }
        val sl = JSONObject(File(key(g), "session.json").readText()).getJSONArray("slices")
        assertEquals(5, sl.length())
        // Array positions 3 and 4 hold slices 4 and 5.
        assertEquals("4:2 5:2", (3..4).joinToString(" ") { sl.getJSONObject(it).run { "${getInt("score_a")}:${getInt("score_b")}" } })
        // Each sample is the slice file's own bytes, so the merged video reads as the five slice
        // texts in order.
        assertEquals("s001s002s003s004s005", File(key(g), "game_01.mp4").readText())
        assertFalse(File(Storage.tempDir(app), "session.json").exists())
    }

    @Test
    fun failedUploadKeepsPendingUntilResume() {
        val cos = System.getProperty("rec.cos")
        // The socket is closed at once, which leaves rec.cos pointing at a local port with nothing
        // listening, so the upload fails.
        System.setProperty("rec.cos", "http://localhost:${ServerSocket(0).use { it.localPort }}/cos")
        val from = App.linesSince(0).second
        val g = game("B2")
        Harness.waitFor(what = "failed upload") { log(from).any { "upload failed" in it } }
        assertTrue(GameAssembler.pendingFile(g).exists())
        // The old URL is put back before resume so the retry reaches the server's store.
        System.setProperty("rec.cos", cos)
        CosBackup.resume(app)
        Harness.waitFor(what = "resume") { !GameAssembler.pendingFile(g).exists() }
        assertTrue(File(key(g), "game_01.mp4").isFile)
        assertTrue(File(key(g), "session.json").isFile)
    }

    @Test
    fun waitMergeOfThirtyRingSlicesArrives() {
        val from = App.linesSince(0).second
        // RingBuffer 的 2 分钟间隔按真实时钟：把 init 起的计时拨回 2 分钟，代替真等
        RingBuffer::class.java.getDeclaredField("lastWaitUploadMs").run { isAccessible = true; setLong(null, System.currentTimeMillis() - 120_000) }
        // 29 片：间隔已到但不足半数不合并；第 30 片合并；第 31 片又要等 2 分钟
        (1..31).forEach { slice(it); barrier() }
        // Across 31 slices, only one merge is logged, and it holds 30 ring slices.
        assertEquals(listOf("30"), log(from).mapNotNull { Regex("merge (\\d+) ring").find(it)?.groupValues?.get(1) })
        val dir = File(store, Settings.deviceDirForLive() + "/wait")
        Harness.waitFor(what = "wait upload") { log(from).any { "uploaded: wait_" in it } }
        val up = dir.walk().single { it.isFile }
        assertTrue(up.parentFile!!.name.matches(Regex("\\d{8}")) && up.name.matches(Regex("wait_\\d{5}\\.mp4")))
        // Thirty slices of 4 bytes each, s001 to s030, give 120 bytes.
        assertEquals(30 * 4L, up.length())
    }
}
