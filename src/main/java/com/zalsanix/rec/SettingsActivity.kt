/*
 * Runs the settings screen for the match code, password, court and device name, plus two toggles,
 * all kept in the shared Settings object. onCreate loads Settings and copies its values into the
 * views. Discovery gets a location and fetches matches on a worker thread, then shows a picker
 * dialog on the UI thread that fills in the code and court. Saving first stores the device-level
 * options, then checks the code and password with the server, and writes the match fields only if
 * that check passes. render() reads Settings back into the header text after each change.
 */
package com.zalsanix.rec

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivitySettingsBinding

/**
 * 比赛号 / 密码 / 场地 / 本机名设置页 + 开关项。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate before any view is touched, so onCreate must run before
     * any other method.
     */
    private lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Settings must be loaded before the views are filled, or they would show whatever values
        // Settings already held in memory.
        Settings.load(this)
        fillCourts(Settings.court)
        b.edtCode.setText(Settings.matchCode)
        b.edtPwd.setText(Settings.matchPwd)
        b.edtDevice.setText(Settings.deviceName)
        b.chkCos.isChecked = Settings.cosOn
        b.chkBurn.isChecked = Settings.burnScore
        render()

        b.btnDiscover.setOnClickListener { doDiscover() }
        b.btnSave.setOnClickListener { doSave() }
        b.btnBack.setOnClickListener { finish() }
        // Each toggle is saved as soon as it changes, without waiting for the save button.
        b.chkCos.setOnCheckedChangeListener { _, on -> Settings.cosOn = on; Settings.save(this) }
        b.chkBurn.setOnCheckedChangeListener { _, on ->
            Settings.burnScore = on
            Settings.save(this)
            b.txtState.text = if (on) "已开启比分烧录（画面左上角，下次开录生效）"
                              else "已关闭比分烧录（录干净原片）"
        }
    }

    private fun fillCourts(selected: Int) {
        // 场地 1~20 号任选
        val opts = (1..20).map { "$it 号场" }.toTypedArray()
        // Spinner position i stands for court i+1, so court 7 is at index 6; doSave relies on the
        // same mapping.
        val adapter = ArrayAdapter(this, R.layout.item_spinner_court, opts)
        adapter.setDropDownViewResource(R.layout.item_spinner_court)
        b.spinnerCourt.adapter = adapter
        // A stored court outside 1..20, such as 0 when unset, leaves the spinner on its default
        // first item.
        if (selected in 1..20) b.spinnerCourt.setSelection(selected - 1)
    }

    /** 用定位查找比赛并列出，点选自动填比赛号+场地。 */
    private fun doDiscover() {
        b.txtState.text = "正在定位并查找比赛…"
        // The callback may get a null location; discovery still runs, and both coordinates are
        // then passed as null.
        LocationHelper.current(this) { loc ->
            b.txtState.text = if (loc == null) "正在查找比赛…（未取到定位，仍会列出所有有比赛的球馆）"
                              else "正在查找比赛…（定位已获取，按距离排序）"
            // The network call runs on a plain thread, and all view updates go back through
            // runOnUiThread.
            Thread {
                val res = MatchApi.discoverAll(loc?.lat, loc?.lng)
                runOnUiThread {
                    if (!res.ok) {
                        b.txtState.text = res.error + "；可手输比赛号"
                        return@runOnUiThread
                    }
                    if (res.matches.isEmpty()) {
                        b.txtState.text = "${res.venueName} 暂无进行中比赛；可手输比赛号"
                        return@runOnUiThread
                    }
                    showMatches(res)
                }
            }.start()
        }
    }

    private fun showMatches(d: MatchApi.Discover) {
        // With more than one venue, the title shows the venue count instead of a single venue
        // name.
        val title = if (d.venueCount > 1) {
            "选择比赛 · ${d.venueCount} 个球馆 · ${d.matches.size} 场"
        } else {
            "选择比赛 · ${d.venueName} · ${d.matches.size} 场"
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setAdapter(FoundMatchAdapter(this, d.matches)) { _, i ->
                val picked = d.matches[i]
                b.edtCode.setText(picked.code)
                Settings.matchCode = picked.code
                Settings.matchTitle = picked.name
                // Only the first court of the picked match is applied; a match with no courts
                // keeps the current court.
                if (picked.courts.isNotEmpty()) {
                    Settings.court = picked.courts.first()
                    fillCourts(picked.courts.first())
                }
                render()
                // Picking a match updates Settings in memory but does not call save; the password
                // must still be entered and the save button pressed.
                b.txtState.text = "已选「${picked.name}」" +
                    "（${picked.code} · ${picked.venueName}）；请输入比赛密码后保存"
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doSave() {
        val code = b.edtCode.text.toString().trim()
        val pwd = b.edtPwd.text.toString().trim()
        // Turns the spinner index back into a court number, so index 0 gives court 1.
        val court = b.spinnerCourt.selectedItemPosition + 1
        // 本机名留空则用手机型号兜底
        val devInput = b.edtDevice.text.toString().trim()
        // For example, an empty field and an empty Build.MODEL give "phone".
        val devFinal = if (devInput.isNotBlank()) devInput
                        else Build.MODEL?.takeIf { it.isNotBlank() } ?: "phone"
        Settings.deviceName = devFinal
        Settings.cosOn = b.chkCos.isChecked
        Settings.burnScore = b.chkBurn.isChecked
        // The device options are saved before the code and password checks, so they persist even
        // if validation stops here.
        Settings.save(this)       // 先存本机设置

        if (code.isBlank()) {
            b.txtState.text = "请先发现比赛或手输比赛号"
            return
        }
        if (pwd.isBlank()) {
            b.txtState.text = "比赛密码不能为空（门禁密码，不是比赛号）"
            return
        }

        // 带密码向服务器校验，通过后落库并按服务端场地表选场地。
        b.txtState.text = "正在校验比赛号与密码…"
        Thread {
            val res = MatchApi.verify(code, pwd)
            runOnUiThread {
                if (!res.ok) {
                    // On failure no match fields are written, and the previously saved code,
                    // password and court stay.
                    b.txtState.text = res.error     // 不落库，旧配置保持
                    return@runOnUiThread
                }
                // The court must be one the server lists: for court 5 with server courts [1,2],
                // court 1 is chosen; if the list is empty, 5 is kept.
                val court2 = if (court in res.courts) court else (res.courts.firstOrNull() ?: court)
                Settings.matchCode = code
                Settings.matchPwd = pwd
                Settings.court = court2
                // A blank server title keeps the existing title, which may come from discovery.
                if (res.title.isNotBlank()) Settings.matchTitle = res.title
                Settings.save(this)
                fillCourts(court2)
                render()
                b.txtState.text = "已连接 · ${Settings.matchTitle} · ${court2} 号场" +
                    "（可用场地：${res.courts.joinToString("、")}）"
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun render() {
        // Shows the title if there is one and the code otherwise; with no code, it shows the "not
        // selected" text.
        b.txtMatch.text = if (Settings.matchCode.isBlank())
            "当前比赛：未选择"
        else
            "当前比赛：${Settings.matchTitle.ifBlank { Settings.matchCode }}（${Settings.matchCode}）"
    }

    /** 比赛发现列表适配器。 */
    private class FoundMatchAdapter(
        ctx: AppCompatActivity,
        private val items: List<MatchApi.FoundMatch>,
    ) : ArrayAdapter<MatchApi.FoundMatch>(ctx, R.layout.item_found_match, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given and inflates a new one only when
            // convertView is null.
            val v = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_found_match, parent, false)
            val m = items[position]
            v.findViewById<TextView>(R.id.line1).text = buildString {
                // Any status other than "ongoing" is shown as not yet started.
                append(if (m.status == "ongoing") "进行中" else "待开始")
                append(" · ").append(m.code)
                if (m.groupName.isNotBlank()) append(" · ").append(m.groupName)
                if (m.courts.isNotEmpty()) append(" · ").append(m.courts.joinToString("、") { "${it}号场" })
                append(" · ").append(m.matchCount).append("局")
            }
            v.findViewById<TextView>(R.id.line2).text = buildString {
                append(m.name)
                if (m.venueName.isNotBlank()) append(" · ").append(m.venueName)
                // The distance is in metres, so 2350 is shown as "2.4km"; a null distance adds
                // nothing.
                m.distanceM?.let { append(" · ").append(String.format("%.1fkm", it / 1000.0)) }
            }
            return v
        }
    }
}
