/*
 * Holds the match and device settings as a singleton backed by a private SharedPreferences file.
 * load fills the fields, falling back to the device model for the name and the Android ID for the
 * ID when the stored values are blank. Callers change the public vars, and save writes them all
 * back. ready checks that the required fields are set. Recording parameters are fixed, and the
 * streaming queries return constants whatever context is passed.
 */
package com.zalsanix.rec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object Settings {
    private const val SP = "rec_v2"
    private const val K_CODE = "match_code"
    private const val K_TITLE = "match_title"
    private const val K_COURT = "court"
    private const val K_PWD = "match_pwd"
    private const val K_DEV = "device_name"
    private const val K_DEVID = "device_id_v110"
    private const val K_COS = "cos_backup"
    private const val K_BURN = "burn_score_v18"
    var matchCode = ""
    var matchTitle = ""
    var court = 0
    var matchPwd = ""
    var deviceName = ""        // 设备名：用于 deviceDirForLive 的文件夹名
    var deviceId = ""          // 设备ID：用于 deviceDirForLive 的文件夹前段
    var cosOn = true           // COS 备份开关（默认开）
    var burnScore = true

    // 固定录制参数（全部取默认值）
    val FIXED = RecParams(width = 1920, height = 1080, fps = 30, bitrate = 3_000_000)

    private fun sp(c: Context) = c.getSharedPreferences(SP, Context.MODE_PRIVATE)

    fun recParams(): RecParams = FIXED

    fun deviceDirForLive(): String {
        // Example: "My Phone/2" becomes "My_Phone_2", and with ID "ab12cd34" the result is
        // "ab12cd34_My_Phone_2". Whitespace and the listed characters become underscores, edge
        // underscores are trimmed, and an empty result falls back to phone.
        val base = deviceName.ifBlank { "phone" }.replace(Regex("[\\\\/:*?\"<>|\\s]"), "_").trim('_')
        return (deviceId.ifBlank { "dev00000" }) + "_" + base.ifBlank { "phone" }
    }

    fun load(c: Context) {
        val sp = sp(c)
        matchCode = sp.getString(K_CODE, "") ?: ""
        matchTitle = sp.getString(K_TITLE, "") ?: ""
        court = sp.getInt(K_COURT, 0)
        matchPwd = sp.getString(K_PWD, "") ?: ""
        var dn = sp.getString(K_DEV, "") ?: ""
        // A generated name stays in memory and is stored only when save runs.
        if (dn.isBlank()) dn = Build.MODEL?.ifBlank { null } ?: "phone"
        deviceName = dn
        val d = sp.getString(K_DEVID, "") ?: ""
        // A generated ID is not stored here. Until save runs, each load derives it again.
        deviceId = if (d.isBlank()) genDeviceId(c) else d
        cosOn = sp.getBoolean(K_COS, true)
        burnScore = sp.getBoolean(K_BURN, true)
    }

    private fun genDeviceId(c: Context): String {
        val aid = runCatching {
            android.provider.Settings.Secure.getString(c.contentResolver, "android_id")
        }.getOrNull().orEmpty().take(8)
        return aid.ifBlank { "dev00000" }
    }

    fun save(c: Context) {
        sp(c).edit()
            .putString(K_CODE, matchCode).putString(K_TITLE, matchTitle)
            .putInt(K_COURT, court).putString(K_PWD, matchPwd)
            .putString(K_DEV, deviceName).putString(K_DEVID, deviceId)
            .putBoolean(K_COS, cosOn)
            .putBoolean(K_BURN, burnScore)
            .commit()
    }

    // 必填项：比赛码、场地、比赛密码
    fun ready(): Boolean = matchCode.isNotBlank() && court > 0 && matchPwd.isNotBlank()

    /**
     * Ignores the context and always returns the same FIXED instance.
     */
    fun params(c: Context): RecParams = recParams()

    // 推流相关接口：均为固定返回值
    fun resolveStreamHost(c: Context): String = ""
    fun streamHostFast(c: Context): String = ""
    fun streamNo(c: Context): String = ""
    fun douyinRtmpUrl(c: Context): String = ""

    fun douyinPushUrl(c: Context): String = ""
    fun douyinPushOn(c: Context): Boolean = false

    /**
     * Always false, because it forwards to the push-on query, which returns false.
     */
    fun douyinPushEffective(c: Context): Boolean = douyinPushOn(c)

    const val MODE_MAIN = "main"
    fun mode(c: Context): String = MODE_MAIN

    fun recvUrl(c: Context): String = ""

    fun supportedResOptions(c: Context): List<String> = listOf("1080P")

    fun douyinPortrait(c: Context): Boolean = false

    /**
     * 1935 is the standard RTMP port.
     */
    fun streamRtmpPort(c: Context): Int = 1935
}
