/*
 * Tests on MainActivity and RingBuffer that step time with idle and read results from the app log,
 * the loaded state and the slot paths. poll rewrites the server's data.json so the activity's
 * score polling picks up new values. reset loads and clears a throwaway game, so tests that need
 * ring mode start from it.
 */
package com.zalsanix.rec

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** 各功能所依赖的规则：终局判定、环形复用、尾巴、自动入局。RingBuffer 受插桩，其 10 秒尾巴随 Robolectric 时钟走。 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalsanix.rec.RingBuffer"])
class RulesTest {
    private val c get() = Harness.app
    private lateinit var data: File
    /**
     * Advances the main looper's clock by s seconds and runs every task that falls due in that
     * span.
     */
    private fun idle(s: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Blocks through Harness.waitFor until the given game number is the loaded one.
     */
    private fun loaded(no: Int) = Harness.waitFor { RingBuffer.isLoaded() && RingBuffer.currentGameNo() == no }
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** 改 1 号场实时数据（左队 A = top）后等一轮 2 秒比分轮询把该比分显示出来 */
    private fun poll(a: MainActivity, no: Int, st: String, sa: Int, sb: Int, t: Int = 21, w2: Boolean = true) {
        // Each replace must match the sample file's text exactly. If it does not, the data stays
        // unchanged and the wait below never sees the new score.
        data.writeText(File("stubs/tournament-data.json").readText()
            .replace("\"match_no\": 2, \"status\": \"ongoing\", \"target_score\": 21, \"win_by_2\": true",
                "\"match_no\": $no, \"status\": \"$st\", \"target_score\": $t, \"win_by_2\": $w2")
            .replace("\"score_top\": 3, \"score_bottom\": 2", "\"score_top\": $sa, \"score_bottom\": $sb"))
        // The score is padded with spaces so that, for example, 1 : 2 is not found inside 21 : 20.
        Harness.waitFor(tickMs = 500) { text(a, R.id.txtScore).contains(" $sa : $sb ") }
    }

    /** 回到环形：无载入、非手动停止 */
    private fun reset() {
        RingBuffer.setLoaded(c, "R", 1, 999); loaded(999)
        // Eleven seconds outlast the 10-second tail. The fileFor call afterwards completes the
        // pending switch, as the other tests also do after a tail.
        RingBuffer.clearLoaded(c); idle(11); RingBuffer.fileFor(c, 1)
        assertFalse(RingBuffer.isLoaded())
    }

    @Test
    fun gameEndsByScoreOrByStatus() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); val a = ctl.get()
        val (srv, dir) = Harness.startServer(); data = File(dir, "data.json"); Harness.saveSettings()
        // 状态 top bottom 目标分 必赢2 -> 是否终局
        listOf("ongoing 0 0 21 true no", "ongoing 14 15 15 false end", "ongoing 21 20 21 true no",
            "ongoing 20 22 21 true end", "ongoing 29 28 21 true no", "ongoing 30 29 21 true end",
            "pending 3 2 21 true no", "finished 4 2 21 true end").forEachIndexed { i, cs ->
            val p = cs.split(" "); val no = 11 + i
            // Each case gets its own game number, 11 to 18, so an end-trigger log line can belong
            // to this case only.
            RingBuffer.setLoaded(c, "A1024", 1, no); loaded(no)
            // Log cursor taken before polling; only lines written after it are searched.
            val cur = App.linesSince(0).second
            poll(a, no, p[0], p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toBoolean())
            // The case text serves as the failure message. Examples: 14:15 with target 15 and no
            // win-by-2 ends; 21:20 with win-by-2 does not; 29:28 does not, but 30:29 does.
            assertEquals(cs, p[5] == "end", App.linesSince(cur).first.any { "game $no end-trigger" in it })
        }
        ctl.destroy(); srv.stop(0)
    }

    @Test
    fun ringReusesItsThreeHundredSlotsInPlace() {
        reset()
        val t = RingBuffer.tempDir(c)
        val lap1 = File(t, "seg_0001.mp4").apply { parentFile!!.mkdirs(); writeText("lap 1") }
        // Slot numbers wrap onto 1..300: slot 300 stays seg_0300, and 301 reuses seg_0001 and
        // removes that slot's old first-lap mp4.
        assertEquals(File(t, "seg_0300.part"), RingBuffer.fileFor(c, 300))
        assertEquals(File(t, "seg_0001.part"), RingBuffer.fileFor(c, 301))
        assertFalse(lap1.exists())
    }

    @Test
    fun switchAndStopWaitOutTheTail() {
        RingBuffer.setLoaded(c, "T1", 1, 5); loaded(5)
        val g5 = RingBuffer.fileFor(c, 1)!!.parentFile
        RingBuffer.onGameChanged(c, 6, 0)
        // For 9 seconds after the switch, new slices still land in game 5's folder. Only past the
        // 10-second tail does game 6 get its own folder.
        idle(9); assertEquals(g5, RingBuffer.fileFor(c, 2)!!.parentFile)
        idle(2); val g6 = RingBuffer.fileFor(c, 3)!!.parentFile
        assertTrue(g6 != g5 && RingBuffer.currentGameNo() == 6 && RingBuffer.isSealedGameNo(5))
        val cur = App.linesSince(0).second
        RingBuffer.setLoaded(c, "T1", 1, 6)         // 切场后再加载同一局：沿用其目录
        // loaded(6) would pass at once because game 6 is already current, so the log line is the
        // sign that this setLoaded has run.
        Harness.waitFor { App.linesSince(cur).first.any { "setLoaded day=" in it } }
        assertEquals(g6, RingBuffer.fileFor(c, 4)!!.parentFile)
        RingBuffer.clearLoaded(c)
        idle(9); assertEquals(g6, RingBuffer.fileFor(c, 4)!!.parentFile)
        // With nothing loaded after the tail, slots fall back to the temp ring folder.
        idle(2); assertEquals(RingBuffer.tempDir(c), RingBuffer.fileFor(c, 5)!!.parentFile)
        assertTrue(RingBuffer.isSealedGameNo(6))
        RingBuffer.setLoaded(c, "T1", 1, 7); loaded(7)
        // Only 5 of the 10 tail seconds pass before game 8 is loaded.
        RingBuffer.clearLoaded(c); idle(5)
        RingBuffer.setLoaded(c, "T1", 1, 8); loaded(8)   // 尾巴未完加载下一局：第 7 局照常封场
        assertTrue(RingBuffer.isSealedGameNo(7) && RingBuffer.lastSealedGameNo() == 7)
    }

    @Test
    fun handStartWhileFeedSaysGameZeroKeepsGameOne() {
        reset()
        // The feed is changed before the activity starts, so its first poll already reports game 0
        // as pending.
        val (srv, dir) = Harness.startServer { it.replace("2, \"status\": \"ongoing\"", "0, \"status\": \"pending\"") }
        data = File(dir, "data.json"); Harness.saveSettings()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); val a = ctl.get()
        Harness.giveSurface(a)
        poll(a, 0, "pending", 0, 0)                 // 比分源报第 0 局：手动开始存第 1 局，下一轮不当作切局
        a.findViewById<View>(R.id.btnRec).performClick(); loaded(1)
        poll(a, 0, "pending", 1, 0)
        // Running past the tail shows the second poll scheduled no switch away from game 1.
        idle(11); RingBuffer.fileFor(c, 1)
        assertTrue(RingBuffer.isLoaded() && RingBuffer.currentGameNo() == 1)
        ctl.destroy(); srv.stop(0)
    }

    @Test
    fun autoLoadSkipsSealedAndHandStoppedGames() {
        reset()
        val (srv, dir) = Harness.startServer(); data = File(dir, "data.json"); Harness.saveSettings()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); val a = ctl.get()
        Harness.giveSurface(a)
        loaded(2)                                   // 第 2 局进行中：自动入局
        poll(a, 2, "ongoing", 21, 15)               // 分够 -> 尾巴后封存
        idle(11); RingBuffer.fileFor(c, 1)
        // A later score for the sealed game 2 is expected not to load it again.
        poll(a, 2, "ongoing", 21, 16)
        assertEquals("预录中", text(a, R.id.txtStatus))
        poll(a, 3, "ongoing", 0, 0); loaded(3)      // 新一局照常自动入局
        a.findViewById<View>(R.id.btnRec).performClick()   // 手动停止
        idle(11); RingBuffer.fileFor(c, 2)
        // A new game that appears after a hand stop is expected to stay unloaded as well.
        poll(a, 4, "ongoing", 1, 0)
        assertEquals("预录中", text(a, R.id.txtStatus))
        assertFalse(RingBuffer.isLoaded())
        ctl.destroy(); srv.stop(0)
    }
}
