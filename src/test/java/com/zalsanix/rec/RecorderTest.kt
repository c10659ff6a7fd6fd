/*
 * Drives the SliceRecorder that MainActivity builds, under Robolectric. start builds the activity,
 * gives it a surface through Harness and swaps in a wrapper callback. The wrapper records indexes,
 * errors and readiness into this test's fields, then forwards slices and errors to the original
 * callback. The tests check camera preparation with and without a back camera, how finished slices
 * reach session.json, and what text ScoreBurner draws for a score.
 */
package com.zalsanix.rec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    /**
     * Filled only by the wrapper from start: indexes in arrival order, the last error, and whether
     * onReady fired.
     */
    private val idx = ArrayList<Int>(); private var ready = false; private var err: String? = null

    /** MainActivity 建起的录制器；回调换成记录后转交原回调的包装 */
    private fun start(): Pair<org.robolectric.android.controller.ActivityController<MainActivity>, SliceRecorder> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Harness.giveSurface(c.get())
        // Read by reflection from MainActivity's private field rec, so renaming that field breaks
        // every test here.
        val r = MainActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }.get(c.get()) as SliceRecorder
        // Kept before the swap so onSlice and onError still reach it; onReady is not forwarded.
        val o = r.callback!!
        r.setCallback(object : SliceRecorder.Callback {
            override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) { idx += index; o.onSlice(file, index, startMs, endMs, bytes) }
            override fun onError(msg: String) { err = msg; o.onError(msg) }
            override fun onReady() { ready = true }
        })
        return c to r
    }

    @Test
    fun prepareGetsReadyWithBackCameraAndToastsFailureWithout() {
        val (c1, _) = start()
        Harness.waitFor(what = "error toast") { ShadowToast.showedToast("切换参数失败：没有可用的摄像头") }
        // err is cleared so the later assertNull sees only errors from the second activity.
        c1.destroy(); err = null
        val cm = Harness.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CC.LENS_FACING, CC.LENS_FACING_BACK)
        // A back-facing camera with id 0 exists only from here on, so the first start found none.
        shadowOf(cm).addCamera("0", ch)
        val (c2, r) = start()
        Harness.waitFor(what = "ready") { ready }
        assertNull(err); assertTrue(r.isRecording())
        c2.destroy()
    }

    @Test
    fun finishedSliceReachesSessionJsonWithIndexAndTimes() {
        val (srv, _) = Harness.startServer()
        Harness.saveSettings()
        val (c, r) = start()
        val a = c.get()
        Harness.waitFor(what = "auto-load") { RingBuffer.isLoaded() }
        // 空片丢弃但推进序号与起点；其后两片带序号与时间进 session.json
        val p0 = RingBuffer.fileFor(a, 1)!!.apply { createNewFile() }
        r.finishSlice(p0, 1_000L)
        val parts = (2..3).map { RingBuffer.fileFor(a, it)!! }
        // Slices 2 and 3 get 100 bytes and end at 2000 and 3000. With the empty slice ending at
        // 1000, each expected start is the previous end.
        parts.forEachIndexed { i, p -> p.writeBytes(ByteArray(100)); r.finishSlice(p, 2_000L + i * 1000) }
        val json = File(p0.parentFile!!.parentFile, "session.json")
        var arr = org.json.JSONArray()
        Harness.waitFor(what = "session.json") {
            runCatching { arr = JSONObject(json.readText()).getJSONArray("slices") }
            arr.length() == 2 && arr.getJSONObject(1).getLong("end_ms") == 3000L
        }
        assertEquals(listOf(2, 3), idx)
        // Stored names run one above the slice index: slice 2 becomes seg_0003 and slice 3 becomes
        // seg_0004.
        assertEquals(listOf("seg_0003.mp4" to 1000L, "seg_0004.mp4" to 2000L), (0..1).map {
            arr.getJSONObject(it).let { o -> o.getString("file") to o.getLong("start_ms") } })
        assertEquals(listOf(2000L, 3000L), (0..1).map { arr.getJSONObject(it).getLong("end_ms") })
        assertFalse(parts.any { it.exists() })
        assertEquals(3000L, r.segStartEpochMs)
        c.destroy(); srv.stop(0)
    }

    /** 默认（legacy）图形模式记下画布上的文字，Arm 与 x86 上都能跑。 */
    @Test
    fun boardChangesWithScore() {
        fun board(a: Int): List<String> {
            val c = Canvas(Bitmap.createBitmap(300, 140, Bitmap.Config.ARGB_8888))
            ScoreBurner.draw(c, ScoreBurner.ScoreData("飞羽队", "张伟/李娜", a, "疾风队", "王强/刘芳", 2), 300, 140, 60f, 10f)
            val sc = shadowOf(c)
            // The shadow canvas logs every drawText call, so this list holds the text in drawing
            // order.
            return (0 until sc.textHistoryCount).map { sc.getDrawnTextEvent(it).text }
        }
        assertEquals(listOf("3", "飞羽队", "张伟/李娜", "2", "疾风队", "王强/刘芳"), board(3))
        assertEquals("4", board(4)[0])
        val b = ScoreBurner.render(ScoreBurner.ScoreData("", "", 0, "", "", 0), 1001)
        // The two remainders add up to 0 only when width and height are both even.
        assertEquals(0, b.width % 2 + b.height % 2)
    }
}
