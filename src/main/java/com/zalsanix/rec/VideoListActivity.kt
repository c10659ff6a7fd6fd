/*
 * Lists the recorded games on this phone. onCreate walks Storage.root on the main thread and takes
 * every folder holding a cam0 folder as one game, newest first: by the newest cam0 slice time, then
 * by path, so two games within one second still come out in order. Each row shows day, match code,
 * court and game number (session.json game_no, else the seq folder), plus slice count, folder size
 * and whether the game video is assembled and still pending upload. Read-only: no delete or play.
 */
package com.zalsanix.rec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * 录像列表：按局列出本机录像，最新在前。
 */
class VideoListActivity : AppCompatActivity() {

    /** 列表一行：单局目录、显示用名称与说明、排序时间。 */
    private class Row(val dir: File, val name: String, val meta: String, val time: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        val rows = Storage.root(this).walkTopDown()
            .filter { it.isDirectory && File(it, "cam0").isDirectory }
            .map { toRow(it) }
            .sortedWith(compareByDescending<Row> { it.time }.thenByDescending { it.dir.path })
            .toList()
        val list = findViewById<ListView>(R.id.list)
        val empty = findViewById<TextView>(R.id.empty)
        findViewById<TextView>(R.id.txtCount).text = "共 ${rows.size} 局"
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        list.adapter = RowAdapter(this, rows)
    }

    /** 单局目录 rec/<day>/<code>/court_<NN>/game_<NNN> → 一行。 */
    private fun toRow(dir: File): Row {
        val courtDir = dir.parentFile
        val codeDir = courtDir?.parentFile
        val seq = digits(dir.name)
        val session = File(dir, "session.json")
        val gameNo = if (session.isFile) runCatching { JSONObject(session.readText(Charsets.UTF_8)).optInt("game_no", seq) }.getOrDefault(seq) else seq
        val segs = File(dir, "cam0").listFiles()?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") } ?: emptyList()
        val bytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        val name = "${codeDir?.parentFile?.name ?: ""} · ${codeDir?.name ?: ""} · ${digits(courtDir?.name ?: "")}号场 · 第 $gameNo 局"
        val meta = buildString {
            append(segs.size).append(" 段 · ")
            append(String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)).append(" · ")
            append(if (GameAssembler.outFile(dir, seq).exists()) "已合成" else "未合成").append(" · ")
            append(if (GameAssembler.pendingFile(dir).exists()) "待上传" else if (GameAssembler.outFile(dir, seq).exists()) "已上传" else "未上传")
        }
        // 最新分片时间；无分片时用 cam0 目录时间
        val time = segs.maxOfOrNull { it.lastModified() } ?: File(dir, "cam0").lastModified()
        return Row(dir, name, meta, time)
    }

    /** "court_02" → 2，"game_003" → 3；无数字给 0。 */
    private fun digits(s: String): Int = s.filter { it.isDigit() }.toIntOrNull() ?: 0

    /** 录像列表适配器。 */
    private class RowAdapter(
        ctx: AppCompatActivity,
        private val items: List<Row>,
    ) : ArrayAdapter<Row>(ctx, R.layout.item_video, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
            v.findViewById<TextView>(R.id.tvName).text = items[position].name
            v.findViewById<TextView>(R.id.tvMeta).text = items[position].meta
            return v
        }
    }
}
