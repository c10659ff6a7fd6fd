/*
 * Client for the tournament server: plain HTTP GETs that answer JSON, with the base address taken
 * from the rec.server system property (localhost:8765 when unset). fetch reads one court's live
 * score, fetchMatchups the games on that court, discoverAll the matches near a location, verify
 * checks a match code and password, and fetchScoreEvents the score events of one game. Every call
 * blocks, so callers run them on worker threads. None of them throws: failures come back as null,
 * an empty list or ok=false with a readable message.
 */
package com.zalsanix.rec

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object MatchApi {

    /** 服务器地址；测试与启动脚本用 rec.server 指向替身服务器 */
    fun server(): String = System.getProperty("rec.server") ?: "http://localhost:8765"

    /** 播分原始方位：top / bottom；players 为 "/" 连接的球员名 */
    data class Score(
        val teamTop: String, val teamBottom: String,
        val scoreTop: Int, val scoreBottom: Int,
        val playersTop: String, val playersBottom: String
    )
    /** 一次比分快照；abScore 已按 leftTeam 换成左 A 右 B */
    data class Snapshot(
        val matchNo: Int, val status: String, val targetScore: Int, val winBy2: Boolean,
        val leftTeam: String, val matchupId: String, val tournamentId: String,
        val score: Score, val abScore: ScoreBurner.ScoreData
    )
    data class MatchupBrief(
        val matchNo: Int, val matchupId: String, val teamAName: String, val teamBName: String,
        val teamAPlayers: List<String>, val teamBPlayers: List<String>,
        val scoreA: Int, val scoreB: Int, val winner: String, val status: String
    )
    /** distanceM 单位米；请求未带定位时为 null */
    data class FoundMatch(
        val code: String, val name: String, val status: String, val courts: List<Int>,
        val groupName: String, val matchCount: Int, val venueName: String, val distanceM: Double?
    )
    data class Discover(
        val ok: Boolean, val error: String = "", val venueName: String = "", val venueCount: Int = 0,
        val matches: List<FoundMatch> = emptyList()
    )
    data class Verify(val ok: Boolean, val error: String = "", val title: String = "", val courts: List<Int> = emptyList())

    /** 取某场地实时比分；非 200（如 403 密码错、404 无此场地）或任何失败返回 null */
    fun fetch(code: String, court: Int, pwd: String): Snapshot? = runCatching {
        val o = getJson("/api/score", "code" to code, "court" to court, "pwd" to pwd)
        val j = o.getJSONObject("score")
        val s = Score(j.optString("team_top"), j.optString("team_bottom"), j.optInt("score_top"),
            j.optInt("score_bottom"), j.optString("players_top"), j.optString("players_bottom"))
        val left = o.optString("left_team")
        // 与 MainActivity.scoreAof/scoreBof 相同：左队为 B 时 A=bottom、B=top
        val ab = if (left.equals("B", true))
            ScoreBurner.ScoreData(s.teamBottom, s.playersBottom, s.scoreBottom, s.teamTop, s.playersTop, s.scoreTop)
        else ScoreBurner.ScoreData(s.teamTop, s.playersTop, s.scoreTop, s.teamBottom, s.playersBottom, s.scoreBottom)
        Snapshot(o.optInt("match_no"), o.optString("status"), o.optInt("target_score"),
            o.optBoolean("win_by_2"), left, o.optString("matchup_id"), o.optString("tournament_id"), s, ab)
    }.getOrNull()

    /** 场地对阵列表；在裸线程上调用，任何失败都返回空列表 */
    fun fetchMatchups(code: String, court: Int): List<MatchupBrief> = runCatching {
        val arr = getJson("/api/matchups", "code" to code, "court" to court).getJSONArray("matchups")
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            MatchupBrief(m.optInt("match_no"), m.optString("matchup_id"),
                m.optString("team_a_name"), m.optString("team_b_name"),
                strs(m.optJSONArray("team_a_players")), strs(m.optJSONArray("team_b_players")),
                m.optInt("score_a"), m.optInt("score_b"), m.optString("winner"), m.optString("status"))
        }
    }.getOrDefault(emptyList())

    /** 查找比赛：带定位时按距离由近到远，否则列出所有有比赛的球馆 */
    fun discoverAll(lat: Double?, lng: Double?): Discover = try {
        val o = if (lat != null && lng != null) getJson("/api/discover", "lat" to lat, "lng" to lng)
                else getJson("/api/discover")
        if (!o.optBoolean("ok")) Discover(false, "查找比赛失败：" + o.optString("error"))
        else {
            val arr = o.optJSONArray("matches") ?: JSONArray()
            Discover(true, venueName = o.optString("venue_name"), venueCount = o.optInt("venue_count"),
                matches = (0 until arr.length()).map { i ->
                    val m = arr.getJSONObject(i)
                    FoundMatch(m.optString("code"), m.optString("name"), m.optString("status"),
                        ints(m.optJSONArray("courts")), m.optString("group_name"), m.optInt("match_count"),
                        m.optString("venue_name"), if (m.has("distance_m")) m.getDouble("distance_m") else null)
                })
        }
    } catch (e: Exception) {
        Discover(false, "查找比赛失败：" + (e.message ?: e.javaClass.simpleName))
    }

    /** 校验比赛号与密码；错误文案（比赛号不存在 / 比赛密码错误）由服务器给出 */
    fun verify(code: String, pwd: String): Verify = try {
        val o = getJson("/api/verify", "code" to code, "pwd" to pwd)
        if (!o.optBoolean("ok")) Verify(false, o.optString("error"))
        else Verify(true, title = o.optString("title"), courts = ints(o.optJSONArray("courts")))
    } catch (e: Exception) {
        Verify(false, "无法连接服务器：" + (e.message ?: e.javaClass.simpleName))
    }

    /** 某局的比分事件数组；失败返回 null */
    fun fetchScoreEvents(matchupId: String): JSONArray? = runCatching {
        getJson("/api/events", "matchup_id" to matchupId).getJSONArray("events")
    }.getOrNull()

    /** GET 并解析为 JSON 对象；参数做 URL 编码，非 200 抛 IOException */
    private fun getJson(path: String, vararg q: Pair<String, Any>): JSONObject {
        val qs = q.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }
        val c = URL(server() + path + (if (qs.isEmpty()) "" else "?$qs")).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 5000
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            return JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8))
        } finally {
            c.disconnect()
        }
    }

    private fun strs(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
    private fun ints(a: JSONArray?): List<Int> = if (a == null) emptyList() else (0 until a.length()).map { a.optInt(it) }
}
