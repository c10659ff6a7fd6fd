/*
 * Draws the score board that SliceRecorder burns into recorded frames: two rows, team A over team
 * B, each with the team name, the "/"-joined players under it and the score on the right, on a
 * dark translucent rounded panel. All sizes follow the video width, and the bitmap's sides are
 * even so that it lines up with the 4:2:0 chroma grid of the frames.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

object ScoreBurner {

    /** 比分牌内容：球员以 "/" 连接 */
    data class ScoreData(
        val teamAName: String, val teamAPlayers: String, val scoreA: Int,
        val teamBName: String, val teamBPlayers: String, val scoreB: Int
    )

    /** 画比分牌：宽约为视频宽的 30%，宽高取偶数 */
    fun render(d: ScoreData, width: Int): Bitmap {
        val w = (width * 0.3f).toInt().coerceAtLeast(160) and 1.inv()
        val rowH = w * 0.2f
        val pad = rowH * 0.18f
        val h = (rowH * 2 + pad * 2).toInt() + 1 and 1.inv()
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { draw(Canvas(it), d, w, h, rowH, pad) }
    }

    /** 把比分牌画到 c 上 */
    internal fun draw(c: Canvas, d: ScoreData, w: Int, h: Int, rowH: Float, pad: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // 深色半透明底板
        p.color = 0xB4000000.toInt()
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), pad, pad, p)
        row(c, p, d.teamAName.ifBlank { "A" }, d.teamAPlayers, d.scoreA, pad, pad, w - pad, rowH)
        row(c, p, d.teamBName.ifBlank { "B" }, d.teamBPlayers, d.scoreB, pad, pad + rowH, w - pad, rowH)
        // 两行之间的分隔线
        p.color = 0x50FFFFFF; p.strokeWidth = maxOf(1f, rowH * 0.02f)
        c.drawLine(pad, pad + rowH, w - pad, pad + rowH, p)
    }

    /** 一行：左侧队名 + 球员，右侧比分 */
    private fun row(c: Canvas, p: Paint, name: String, players: String, score: Int,
                    left: Float, top: Float, right: Float, rowH: Float) {
        val s = score.toString()
        p.typeface = Typeface.DEFAULT_BOLD; p.textSize = rowH * 0.62f
        p.color = 0xFFFFD54F.toInt(); p.textAlign = Paint.Align.RIGHT
        c.drawText(s, right, top + rowH * 0.74f, p)
        // 比分列至少留两位数的宽度，名字不压到比分
        val textW = right - left - maxOf(p.measureText("00"), p.measureText(s)) - rowH * 0.25f
        p.textAlign = Paint.Align.LEFT
        p.color = 0xFFFFFFFF.toInt(); p.textSize = rowH * 0.36f
        c.drawText(fit(name, p, textW), left, top + rowH * 0.45f, p)
        if (players.isNotBlank()) {
            p.typeface = Typeface.DEFAULT; p.color = 0xFFCCCCCC.toInt(); p.textSize = rowH * 0.26f
            c.drawText(fit(players, p, textW), left, top + rowH * 0.83f, p)
        }
    }

    /** 超宽截断加省略号 */
    private fun fit(s: String, p: Paint, maxW: Float): String {
        val n = p.breakText(s, true, maxOf(0f, maxW), null)
        return if (n >= s.length) s else s.take(maxOf(0, n - 1)) + "…"
    }
}
