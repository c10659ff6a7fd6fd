/*
 * Test of the recordings list opened from MainActivity's files button. It builds one sealed game
 * and one game still recording through RingBuffer, then reopens the list. It expects the newest
 * game first, with its slice count, size, and merge and upload state in each row.
 */
package com.zalsanix.rec

import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    private val app get() = Harness.app

    /** 点 MainActivity 的 btnFiles，建起它启动的录像列表。 */
    private fun openList(): View {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup()
        m.get().findViewById<View>(R.id.btnFiles).performClick()
        // The intent is only captured by the shadow, so the list activity is built from it by hand
        // below.
        val i = shadowOf(m.get()).nextStartedActivity
        m.destroy()
        assertEquals(VideoListActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(VideoListActivity::class.java, i).setup().get().window.decorView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun slice(i: Int): File {
        val p = RingBuffer.fileFor(app, i)!!
        p.writeText("s$i")
        val f = File(p.path.removeSuffix(".part") + ".mp4")
        p.renameTo(f)
        val t = System.currentTimeMillis()
        // The size passed is 2, the length of the text s<i> for one-digit i.
        RingBuffer.onSlice(app, f, i, t - 2000, t, 2)
        return f
    }

    @Test
    fun filesButtonListsGamesNewestFirst() {
        val srv = Harness.startServer()
        var v = openList()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.empty).visibility)
        assertEquals("共 0 局", text(v, R.id.txtCount))

        // 第 3 局录 2 片后停摄封场（视频拼不出，留待上传）；第 4 局录 1 片仍在录
        RingBuffer.init(app)
        RingBuffer.setLoaded(app, "A1024", 1, 3)
        Harness.waitFor { RingBuffer.isLoaded() }
        slice(1); slice(2)
        RingBuffer.clearLoaded(app)
        // A real sleep of just over 10 s outlasts the tail, and the fileFor call after it
        // completes the seal of game 3.
        Thread.sleep(10_050)
        RingBuffer.fileFor(app, 3)
        RingBuffer.setLoaded(app, "A1024", 1, 4)
        Harness.waitFor { RingBuffer.isLoaded() }
        val g4 = slice(4).parentFile!!.parentFile!!
        // Waits for game 4's session.json so the reopened list sees its one slice.
        Harness.waitFor(what = "session.json of game 4") { File(g4, "session.json").length() > 0 }

        v = openList()
        assertEquals(View.GONE, v.findViewById<View>(R.id.empty).visibility)
        assertEquals("共 2 局", text(v, R.id.txtCount))
        val l = v.findViewById<ListView>(R.id.list)
        val rows = (0 until l.adapter.count).map { l.adapter.getView(it, null, l).run { text(this, R.id.tvName) + " | " + text(this, R.id.tvMeta) } }
        // The day is the name of the folder three levels above the game folder.
        val day = g4.parentFile!!.parentFile!!.parentFile!!.name
        assertEquals(listOf(
            "$day · A1024 · 1号场 · 第 4 局 | 1 段 · 0.0 MB · 未合成 · 未上传",
            "$day · A1024 · 1号场 · 第 3 局 | 2 段 · 0.0 MB · 未合成 · 待上传"), rows)
        srv.first.stop(0)
    }
}
