/*
 * One-shot location lookup for match discovery. current answers exactly once, on the main thread:
 * the best last-known GPS/network fix when one is under two minutes old, else the first fresh fix
 * that arrives within timeoutMs, else null. Without a location permission or an enabled provider
 * it answers null at once. Updates are delivered on the main looper and removed after the answer.
 */
package com.zalsanix.rec

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object LocationHelper {
    data class Loc(val lat: Double, val lng: Double)

    private const val FRESH_MS = 120_000L   // 两分钟内的已知定位直接用

    @SuppressLint("MissingPermission")
    fun current(ctx: Context, timeoutMs: Long = 8000L, cb: (Loc?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val providers = if (lm == null || !granted) emptyList()
            else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { lm.isProviderEnabled(it) }
        if (lm == null || providers.isEmpty()) { main.post { cb(null) }; return }
        // 已知定位：两分钟内、精度最好的一个
        val now = SystemClock.elapsedRealtimeNanos()
        val best = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { (now - it.elapsedRealtimeNanos) / 1_000_000 < FRESH_MS }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
        if (best != null) { main.post { cb(Loc(best.latitude, best.longitude)) }; return }
        // 没有新鲜的已知定位：各 provider 同时请求，先到先用，超时给 null
        val shot = OneShot(lm, main, cb)
        val asked = providers.count { p ->
            runCatching { lm.requestLocationUpdates(p, 0L, 0f, shot, Looper.getMainLooper()) }.isSuccess
        }
        if (asked == 0) main.post(shot) else main.postDelayed(shot, timeoutMs)
    }

    /** Listener and timeout in one; the first of the two to fire answers, the other is ignored. */
    private class OneShot(val lm: LocationManager, val main: Handler, val cb: (Loc?) -> Unit) : LocationListener, Runnable {
        private var done = false   // 只在主线程读写
        override fun onLocationChanged(l: Location) = finish(Loc(l.latitude, l.longitude))
        override fun run() = finish(null)   // 超时
        // API 29 及以下这几个方法没有默认实现
        @Deprecated("API 29") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
        private fun finish(r: Loc?) {
            if (done) return
            done = true
            main.removeCallbacks(this)
            lm.removeUpdates(this)
            cb(r)
        }
    }
}
