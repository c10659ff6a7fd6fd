/*
 * Robolectric tests of the settings screen and MainActivity's live poll against the stub server.
 * They cover the refused and rejected saves, discovery failing when the server is down, a save
 * that keeps only a listed court, checkboxes that save at once, picking a match from discovery,
 * and a poll that survives a failed fetch. Each test starts its own server and stops it in stop.
 */
package com.zalsanix.rec

import android.view.View
import android.widget.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MatchFlowTest {
    /**
     * JUnit creates a new instance per test, so every test gets its own server and data copy.
     */
    private val srv = Harness.startServer().first
    @After fun stop() = srv.stop(0)

    /**
     * setup() drives the activity through create, start and resume.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.t(id: Int) = findViewById<TextView>(id)
    private fun SettingsActivity.state() = t(R.id.txtState).text.toString()
    /**
     * Fills in both fields, then saves; the server's verdict arrives asynchronously.
     */
    private fun SettingsActivity.save(code: String, pwd: String) {
        t(R.id.edtCode).text = code; t(R.id.edtPwd).text = pwd; t(R.id.btnSave).performClick()
    }

    @Test fun saveRefusesAndDiscoveryReportsServerDown() {
        val a = settings()
        // Empty fields are refused at once, with no wait for the server.
        a.save("", "8866"); assertEquals("请先发现比赛或手输比赛号", a.state())
        a.save("A1024", ""); assertEquals("比赛密码不能为空（门禁密码，不是比赛号）", a.state())
        a.save("A1024", "1111")
        Harness.waitFor(what = "wrong pwd") { a.state() == "比赛密码错误" }
        Settings.load(a)
        // After a refused and a rejected save, nothing has been stored.
        assertEquals("" to "", Settings.matchCode to Settings.matchPwd)
        // With the server stopped, discovery fails to connect.
        srv.stop(0)
        a.t(R.id.btnDiscover).performClick()
        Harness.waitFor(what = "discover error") { a.state().startsWith("查找比赛失败：") }
        assertTrue(a.state(), a.state().endsWith("；可手输比赛号"))
    }

    @Test fun goodSaveStoresMatchAndKeepsOnlyListedCourt() {
        val a = settings()
        val sp = a.findViewById<Spinner>(R.id.spinnerCourt)
        // Position 4 is a court the stub match does not list, so the save puts the court back to
        // 1, which is position 0.
        sp.setSelection(4)
        a.save("A1024", "8866")
        Harness.waitFor(what = "toast") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        Settings.load(a)
        assertEquals(listOf("A1024", "8866", "春季混双联赛", 1),
            listOf(Settings.matchCode, Settings.matchPwd, Settings.matchTitle, Settings.court))
        assertEquals(0, sp.selectedItemPosition)
    }

    @Test fun togglesSaveAtOnceAndBackFinishes() {
        val a = settings()
        // A single click must persist false without pressing save.
        a.findViewById<CheckBox>(R.id.chkCos).performClick()
        Settings.load(a); assertFalse(Settings.cosOn)
        a.findViewById<CheckBox>(R.id.chkBurn).performClick()
        Settings.load(a); assertFalse(Settings.burnScore)
        a.t(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun discoveryWithoutLocationListsAllVenuesAndPickFills() {
        val a = settings()
        a.t(R.id.btnDiscover).performClick()
        Harness.waitFor(what = "dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("选择比赛 · 2 个球馆 · 2 场", shadowOf(d).title.toString())
        val lv = d.listView
        assertEquals(2, lv.adapter.count)
        // Row 1 is the second match; picking it fills the code, stores code and title, and selects
        // spinner position 2.
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 1)
        // Runs the work posted by the item click.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("B2048", a.t(R.id.edtCode).text.toString())
        assertEquals("B2048" to "江湾周末团体赛", Settings.matchCode to Settings.matchTitle)
        assertEquals(2, a.findViewById<Spinner>(R.id.spinnerCourt).selectedItemPosition)
    }

    @Test fun livePollLoadsOngoingGameShowsMatchupsAndSurvivesFailedFetch() {
        Harness.saveSettings()
        // saveSettings does not set the title, so it is stored here.
        Settings.matchTitle = "春季混双联赛"; Settings.save(Harness.app)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = c.get()
        val t = { id: Int -> m.findViewById<TextView>(id).text.toString() }
        // Game 2 is ongoing in the stub data, so the poll loads it and announces game 3 as next.
        Harness.waitFor(what = "next game") { t(R.id.txtNextGame) == "下一局（第 3 局）：赵磊/陈静  vs  孙浩/周敏" }
        assertEquals("飞羽队  3 : 2  疾风队", t(R.id.txtScore))
        assertTrue(RingBuffer.isLoaded()); assertEquals(2, RingBuffer.currentGameNo())
        assertEquals("保存中", t(R.id.txtStatus))
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.llMatchInfo).visibility)
        assertEquals("A1024 · 春季混双联赛 · 第 2 局 / 共 3 局", t(R.id.txtMatchTitle))
        // The password is changed only in memory, so the next poll is refused while the loaded
        // game stays.
        Settings.matchPwd = "0000"   // 取数失败：比分显示 —，已载入的局保持
        // tickMs advances the Robolectric clock so that the poll's next round comes due.
        Harness.waitFor(what = "dash", tickMs = 500) { t(R.id.txtScore) == "—" }
        assertTrue(RingBuffer.isLoaded()); assertEquals("保存中", t(R.id.txtStatus))
        c.pause().stop().destroy()
    }
}
