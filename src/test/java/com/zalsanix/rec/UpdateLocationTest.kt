/*
 * Tests of the update prompt and of match discovery by location. server serves data.json raised to
 * version 2 along with an update file of the chosen bytes, and offered waits for the dialog. One
 * test checks that declining skips only that version. One follows the download either to the
 * unknown-sources settings page or into a PackageInstaller session. One checks that
 * SettingsActivity orders matches by a fresh location fix.
 */
package com.zalsanix.rec

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings as AS
import android.widget.TextView
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateLocationTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val acts = ArrayList<ActivityController<*>>()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { acts += it }
    @After fun end() = acts.forEach { it.destroy() }

    /** 新版本 v2 与安装包放进替身服务器 */
    private fun server(apk: ByteArray = ByteArray(10)) = Harness.startServer {
        // The replaced text must match the sample data exactly, or the served version stays at 1.
        it.replace("\"version_code\": 1, \"version_name\": \"1.0\"", "\"version_code\": 2, \"version_name\": \"2.0\"")
    }.also { File(it.second, "rec-update.apk").writeBytes(apk) }

    /** 启动 MainActivity，1.5 秒后应弹出更新提示 */
    private fun offered(): AlertDialog {
        // Cleared first so a dialog left from an earlier call is not taken for this one.
        ShadowAlertDialog.reset()
        main()
        looper.idleFor(Duration.ofMillis(1500))
        Harness.waitFor(what = "update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 v2.0", shadowOf(d).title)
        return d
    }

    @Test
    fun laterSkipsThatVersionButNotANewerOne() {
        val (srv, dir) = server()
        offered().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowAlertDialog.reset()
        main()
        looper.idleFor(Duration.ofMillis(1500))
        var got: UpdateChecker.UpdateInfo? = null; var done = false
        // Calls the checker directly. Its first callback argument is expected to be null for the
        // version that was just declined.
        UpdateChecker.check(Harness.app) { i, _ -> got = i; done = true }
        Harness.waitFor { done }
        // Extra looper passes with short sleeps give the second MainActivity time to post a
        // dialog, so its absence is meaningful.
        repeat(20) { looper.idle(); Thread.sleep(20) }
        assertNull(got); assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Raising the served version to 3 must bring the offer back.
        File(dir, "data.json").apply { writeText(readText().replace("\"version_code\": 2", "\"version_code\": 3")) }
        done = false
        UpdateChecker.check(Harness.app) { i, _ -> got = i; done = true }
        Harness.waitFor { done }
        assertEquals(3, got?.versionCode)
        srv.stop(0)
    }

    @Test
    fun downloadHandsServedFileToInstallerOrAsksForPermission() {
        // A fixed seed gives the same bytes on every run, compared byte for byte with the saved
        // file below.
        val apk = Random(7).nextBytes(300_000)
        val (srv, _) = server(apk)
        val pm = shadowOf(Harness.app.packageManager)
        // Without install permission, the positive button should open the unknown-sources settings
        // for this package and show a toast instead of downloading.
        pm.setCanRequestPackageInstalls(false)
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        val i = shadowOf(Harness.app).nextStartedActivity
        assertEquals(AS.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:com.zalsanix.rec", i.dataString)
        assertEquals("请先允许「安装未知应用」，再点一次更新", ShadowToast.getTextOfLatestToast())

        pm.setCanRequestPackageInstalls(true)
        val pi = Harness.app.packageManager.packageInstaller
        var ok = false
        pi.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, a: Boolean) {}
            override fun onProgressChanged(id: Int, p: Float) {}
            // Only the result of onFinished is used; it feeds the wait below.
            override fun onFinished(id: Int, s: Boolean) { ok = s }
        }, Handler(Looper.getMainLooper()))
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("正在下载更新", shadowOf(dlg).title)
        Harness.waitFor(what = "install") { ok && !dlg.isShowing }
        assertEquals("100%", shadowOf(dlg).message)
        assertEquals(1, pi.allSessions.size)
        // The file is saved under external files as update/rec-2.apk, after the served version
        // code 2.
        assertArrayEquals(apk, File(Harness.app.getExternalFilesDir(null), "update/rec-2.apk").readBytes())
        srv.stop(0)
    }

    @Test
    fun discoveryUsesFreshFixNotStaleOneAndNoneWithoutPermission() {
        val (srv, _) = Harness.startServer()
        val app = Harness.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun at(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            // Both the wall-clock and elapsed-realtime stamps are set at the moment of the call,
            // so a fix's age counts from then.
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        // 星河馆旁的旧定位（3 分钟前）不可用；新到的江湾定位让 B2048 排第一
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(31.2304, 121.4737))
        // Three minutes on the looper clock make the last known fix three minutes old.
        looper.idleFor(Duration.ofMinutes(3))
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { acts += it }.get()
        val state = a.findViewById<TextView>(R.id.txtState)
        fun pick(fix: Location?): List<MatchApi.FoundMatch> {
            ShadowAlertDialog.reset()
            a.findViewById<android.view.View>(R.id.btnDiscover).performClick()
            looper.idle()
            // When a fix is given, the locating text is checked first and the new location is
            // delivered afterwards.
            fix?.let { assertEquals("正在定位并查找比赛…", state.text.toString()); lm.simulateLocation(it) }
            Harness.waitFor(what = "match list") { ShadowAlertDialog.getLatestAlertDialog() != null }
            val ad = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).adapter
            return (0 until ad.count).map { ad.getItem(it) as MatchApi.FoundMatch }
        }
        val near = pick(at(31.3067, 121.5130))
        assertEquals("正在查找比赛…（定位已获取，按距离排序）", state.text.toString())
        assertEquals(listOf("B2048", "A1024"), near.map { it.code })
        // With the permission denied, no fix is used: the state text says so and no match carries
        // a distance.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val none = pick(null)
        assertTrue(state.text.startsWith("正在查找比赛…（未取到定位"))
        assertTrue(none.all { it.distanceM == null })
        srv.stop(0)
    }
}
