/*
 * Robolectric tests of MainActivity's record button and exit, and of App logging. The stub data is
 * edited so that game 2 on court 1 is pending and never auto-loaded. RingBuffer is instrumented,
 * so its 10-second tail is driven by idle on the Robolectric clock, while waitFor covers the real
 * network threads.
 */
package com.zalsanix.rec

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper.getMainLooper
import android.os.Process
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import java.io.File
import java.time.Duration

/** 第一版自带的三项功能：手动开始/停止保存、退出、日志。RingBuffer 受插桩，其 10 秒尾巴随 Robolectric 时钟走。 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalsanix.rec.RingBuffer"])
class OwnJobsTest {
    private val c get() = Harness.app
    /**
     * Advances the Robolectric clock by s seconds and runs every main-looper task that falls due.
     */
    private fun idle(s: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Identifies a view's state by the drawable resource its background was created from.
     */
    private fun res(v: View) = shadowOf(v.background).createdFromResId
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    // 1 号场第 2 局未开赛：不会自动入局
    private fun server() = Harness.startServer { it.replace("2, \"status\": \"ongoing\"", "2, \"status\": \"pending\"") }.first
    /**
     * giveSurface makes MainActivity build its recorder.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { Harness.giveSurface(it.get()) }

    @Test
    fun recButtonStartsAndStopsSavingTheCurrentGame() {
        val srv = server()
        val ctl = main(); val a = ctl.get()
        val btn = a.findViewById<View>(R.id.btnRec)
        // With no match saved, the button only toasts and opens SettingsActivity.
        btn.performClick()
        assertEquals("请先发现比赛并输入比赛密码", toast())
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        Harness.saveSettings()
        Harness.waitFor(tickMs = 500) { text(a, R.id.txtScore).contains(" 3 : 2 ") }
        // Manual start on a game the server lists as pending.
        btn.performClick()
        assertEquals("保存中", text(a, R.id.txtStatus))
        assertEquals(R.drawable.btn_rec_stop_bg, res(btn))
        assertEquals(R.drawable.dot_rec, res(a.findViewById(R.id.dot)))
        Harness.waitFor { RingBuffer.isLoaded() && RingBuffer.currentGameNo() == 2 }
        btn.performClick()
        // 11 simulated seconds carry past the 10-second tail.
        idle(11); RingBuffer.fileFor(c, 1)
        Harness.waitFor { text(a, R.id.txtStatus) == "预录中" }
        // Stopping sealed game 2.
        assertTrue(RingBuffer.isSealedGameNo(2))
        ctl.destroy(); srv.stop(0)
    }

    @Test
    fun exitStopsSealsTheLoadedGameAndKills() {
        val srv = server(); Harness.saveSettings()
        val a = main().get()
        Harness.waitFor { text(a, R.id.txtScore).contains(" 3 : 2 ") }
        a.findViewById<View>(R.id.btnRec).performClick()
        Harness.waitFor { RingBuffer.isLoaded() }
        a.findViewById<View>(R.id.btnExit).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Exiting while recording asks for confirmation first.
        assertEquals("正在录制，退出前会先停止并保存录像。确定退出吗？", shadowOf(d).message)
        d.getButton(BUTTON_POSITIVE).performClick(); shadowOf(getMainLooper()).idle()
        assertEquals("正在保存录像，3 秒后退出…", toast())
        fun sealed() = Storage.root(c).walk().any { it.name == "session.json" }
        // At 2 simulated seconds plus real time for threads, nothing is sealed yet and the
        // activity is still running.
        idle(2); Thread.sleep(300)
        assertFalse(sealed() || a.isFinishing)
        // One more second crosses the 3-second delay given in the toast.
        idle(1); Harness.waitFor { a.isFinishing }
        // Crossing the delay wrote session.json and killed the process.
        assertTrue(sealed() && ShadowProcess.wasKilled(Process.myPid()))
        srv.stop(0)
    }

    @Test
    fun logGoesToBufferDiagAndErrorFiles() {
        // The second value of the pair is the current cursor.
        val cur = App.linesSince(0).second
        App.log("OJ", "one")
        val (l, next) = App.linesSince(cur)
        // Exactly one new line after cur, and nothing after next.
        assertTrue(l.single().endsWith("OJ one") && App.linesSince(next).first.isEmpty())
        val diag = File(App.logDir(), "diag.txt")
        assertTrue(diag.readText().contains("OJ one"))
        // After 480 more lines, diag.txt holds at most 439 lines and has dropped the oldest,
        // including "OJ one".
        repeat(480) { App.log("OJ", "n$it") }
        val d = diag.readLines()
        assertTrue(d.size <= 439 && d.last().endsWith("OJ n479") && d.none { it.endsWith("OJ one") })
        App.logError("oj", IllegalStateException("boom"))
        val ef = App.logDir().listFiles()!!.single { it.name.startsWith("err_oj_") }.readText()
        assertTrue(ef.contains("IllegalStateException: boom") && ef.contains("at com.zalsanix.rec.OwnJobsTest."))
        // 未捕获异常：先落盘，再交给原处理器
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        var seen: Throwable? = null; var logged = false
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen = e; logged = App.logDir().list()!!.any { it.startsWith("err_CRASH_") } }
        c.onCreate()
        val e = RuntimeException("crash")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
        // Restores the handler that was in place before the test.
        Thread.setDefaultUncaughtExceptionHandler(prev)
        assertTrue(seen === e && logged)
    }
}
