/*
 * Drives the recording screen. A TextureView preview feeds a SliceRecorder, and the recorder's
 * slices go to RingBuffer. Polls of MatchApi decide which game those slices belong to and when
 * that game is sealed. A HandlerThread fires the score task every 2 s and the matchup task every
 * 10 s. Each task starts a worker thread for the network call and posts the result to the
 * main-thread handler, where all state changes happen. tryPrepare needs both a live surface and
 * camera permission, so the surface, permission and resume callbacks all retry it. Exiting stops
 * polling and recording, waits 3 s, flushes RingBuffer and then kills the process.
 */
package com.zalsanix.rec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalsanix.rec.databinding.ActivityMainBinding

import java.io.File

class MainActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    /**
     * View binding, assigned in onCreate before any listener or posted task can use it.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Created by tryPrepare and non-null only after setPreview succeeded; cleared again on destroy
     * or exit.
     */
    private var rec: SliceRecorder? = null
    /**
     * Set by the TextureView callbacks; tryPrepare does nothing until the SurfaceTexture exists.
     */
    private var surfaceReady = false
    /**
     * Guards tryPrepare so the camera and recorder are set up only once; it is reset only when the
     * recorder is released.
     */
    private var prepared = false
    /**
     * Mirrors whether RingBuffer has a game loaded. toggleRecord and auto-load set it directly,
     * and it is re-synced from RingBuffer.isLoaded() on every RingBuffer state change.
     */
    private var recording = false
    /**
     * Latest score snapshot. renderMatchInfo reads it, and it is the fallback source of match
     * metadata when no matchup brief matches.
     */
    private var snap: MatchApi.Snapshot? = null

    /** 主线程 Handler */
    private val ui = Handler(Looper.getMainLooper())
    /** 后台轮询线程 */
    private val pollThread = HandlerThread("rec2-poll").apply { start() }
    /**
     * Handler on the poll thread, where the score and matchup tasks reschedule themselves; the
     * network calls themselves run on separate worker threads.
     */
    private val poll = Handler(pollThread.looper)

    /** 当前局号：从播分接口读 match_no。1=第一局。 */
    private var currentGameNo: Int = 1

    /** 当前场地的对阵列表，用于显示下一场 / 第几局、共几局 */
    private var matchups: List<MatchApi.MatchupBrief> = emptyList()

    /** 退出流程中：停轮询、不再续录 */
    @Volatile
    private var exiting = false
    /** 已触发过终局牌抓取的局号 —— 保证每局只触发一次 */
    private var finalBoardFetchedGame = 0
    /** 最近一次写入录制器 / RingBuffer 的 A、B 比分 */
    private var lastFedA = 0
    /**
     * lastFedA and lastFedB exist because once match_no moves on, the new snapshot already belongs
     * to the next game. The sealed game's final board is then checked against the last score
     * actually fed.
     */
    private var lastFedB = 0

    /**
     * 判定比赛已结束。
     *
     * 仅在状态明确为结束态（前缀 done / finish / end / complete / close）时返回 true；
     * 空、ongoing、pending、live、playing 均视为未结束。
     */
    private fun isMatchEnded(status: String): Boolean {
        // Trimming and lowercasing first makes the checks ignore case and surrounding spaces, so "
        // Finished " counts as ended and "Ongoing" does not.
        val s = status.trim().lowercase()
        if (s.isBlank()) return false
        if (s == "ongoing" || s == "pending" || s == "live" || s == "playing") return false
        // Prefix matching means "ended", "completed" and "closed" all count as finished; any other
        // unlisted status, such as "paused", returns false.
        return s.startsWith("done") || s.startsWith("finish") ||
               s.startsWith("end")  || s.startsWith("complete") || s.startsWith("close")
    }

    /**
     * 后台拉取对阵列表，取指定局的比分打终局牌。
     * 拉到的比分低于已写入的比分（atLeastA / atLeastB）时视为过期，保留现有比分。
     */
    private fun refreshFinalScoreBoard(gameNo: Int, atLeastA: Int = 0, atLeastB: Int = 0) {
        // Runs on a throwaway thread because the matchup fetch is a blocking network call; the
        // result is posted to the UI handler.
        Thread {
            // An exception or a null list silently abandons the refresh, so the recorder keeps
            // whatever board it already has.
            val list = runCatching { MatchApi.fetchMatchups(Settings.matchCode, Settings.court) }.getOrNull()
                ?: return@Thread
            val brief = list.firstOrNull { it.matchNo == gameNo } ?: return@Thread
            // Stale check example: with 21:19 fed and 20:19 fetched, A is lower, so the fetched
            // board is ignored. A board is applied only if both of its scores are equal or higher.
            if (brief.scoreA >= atLeastA && brief.scoreB >= atLeastB) {
                ui.post {
                    // The activity may have finished while the fetch ran, so the recorder is
                    // touched only while the activity is still alive.
                    if (!isFinishing && !isDestroyed) {
                        // Each player list is joined with "/" into one string per team for the
                        // burned score board.
                        rec?.setScore(ScoreBurner.ScoreData(
                            brief.teamAName, brief.teamAPlayers.joinToString("/"), brief.scoreA,
                            brief.teamBName, brief.teamBPlayers.joinToString("/"), brief.scoreB))
                        App.log("pollScore", "final board game $gameNo -> ${brief.scoreA}:${brief.scoreB}")
                    }
                }
            } else {
                App.log("pollScore",
                    "final board stale ${brief.scoreA}:${brief.scoreB} < fed $atLeastA:$atLeastB, keep")
            }
        }.start()
    }

    /**
     * 当前局比分是否已打到结束：
     *   - 非必赢2：领先方 ≥ 目标分（未设置时为 21）
     *   - 必赢2：领先方 ≥ 目标分且分差 ≥ 2，或领先方 ≥ 目标分 + 9
     * 双方都为 0 时一律返回 false。
     */
    private fun scoreReachedEnd(s: MatchApi.Snapshot): Boolean {
        // Scores are read in left-A, right-B order, but only the max and the min matter here.
        val a = scoreAof(s)
        val bb = scoreBof(s)
        val mx = maxOf(a, bb)
        val mn = minOf(a, bb)
        if (mx <= 0) return false                  // 没过分，绝不误判
        // A non-positive targetScore falls back to 21.
        val target = if (s.targetScore > 0) s.targetScore else 21
        // Win-by-2 example with a target of 21: 21:20 has a gap of 1, so the game runs on toward
        // the cap of 30. 22:20 ends the game and 29:28 does not. 30:29 ends it through the cap.
        if (s.winBy2) {
            // 必赢2：max ≥ target 且 diff ≥ 2，或 max ≥ target+9 封顶
            if (mx < target || mx - mn < 2) {
                val hard = target + 9
                if (mx < hard) return false
            }
        } else {
            // Without win-by-2, 21:20 already ends a game whose target is 21.
            if (mx < target) return false          // 非必赢2：max ≥ target 即结束
        }
        return true
    }

    /**
     * Wires the buttons and the TextureView listener, starts both polls and registers the
     * RingBuffer listener. The recorder itself is built later, in tryPrepare.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.preview.surfaceTextureListener = this
        b.btnRec.setOnClickListener { toggleRecord() }
        b.btnFiles.setOnClickListener {
            // 跳转失败时不闪退，记录异常并提示用户
            runCatching { startActivity(Intent(this, VideoListActivity::class.java)) }
                .onFailure { e ->
                    App.logError("btnFiles", e)
                    toast("打不开录像列表：${e.message ?: e.javaClass.simpleName}")
                }
        }
        b.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        b.btnExit.setOnClickListener { confirmExit() }

        applyBandRoles()
        // Posted so the transform runs after layout, when the preview has a non-zero size;
        // applyTransform returns early before that.
        b.preview.post { applyTransform() }
        // Settings are loaded before the polls are posted, so the first poll sees the stored match
        // code, court and password.
        Settings.load(this)
        // removeCallbacks before post keeps exactly one pending copy of each self-rescheduling
        // task, because onResume posts them again.
        poll.removeCallbacks(scoreTask); poll.post(scoreTask)
        poll.removeCallbacks(matchupsTask); poll.post(matchupsTask)

        // RingBuffer 状态变化：切回主线程同步录制状态并刷新 UI
        RingBuffer.onStateChanged = {
            // Posting to the main handler means the flag and the views are updated on the main
            // thread, whichever thread RingBuffer calls back on.
            ui.post { recording = RingBuffer.isLoaded(); renderStatus() }
        }

        // Permission results come back through onRequestPermissionsResult, which retries
        // tryPrepare.
        ensurePermissions()
        // 延迟检查更新，不阻塞启动
        ui.postDelayed({ checkUpdate() }, 1500)
    }

    /**
     * Only permissions not yet granted are requested. If all are granted, no dialog appears and
     * tryPrepare is left to the surface and resume callbacks.
     */
    private fun ensurePermissions() {
        val need = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (need.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, need.toTypedArray(), REQ_PERM)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // tryPrepare is retried whatever the user chose; it rechecks camera permission itself and
        // returns if it was denied.
        if (requestCode == REQ_PERM) tryPrepare()
    }

    override fun onResume() {
        super.onResume()
        Settings.load(this)  // 从设置页返回可能改了密码，重读一次
        renderStatus()
        tryPrepare()
        // Re-posting makes the next poll run at once instead of after the remaining delay. Only
        // discoverTask stops in onPause, so these polls keep running in the background.
        poll.removeCallbacks(scoreTask); poll.post(scoreTask)
        poll.removeCallbacks(matchupsTask); poll.post(matchupsTask)
        // 稀疏发现：每 60s 查一次有没有新比赛，仅提示，不切换
        ui.removeCallbacks(discoverTask); ui.post(discoverTask)
    }

    override fun onPause() {
        ui.removeCallbacks(discoverTask)
        super.onPause()
    }

    override fun onDestroy() {
        ui.removeCallbacks(discoverTask)
        poll.removeCallbacks(scoreTask)
        poll.removeCallbacks(matchupsTask)
        // quitSafely drops the delayed score and matchup runs, which ends both polling loops.
        pollThread.quitSafely()
        // Each step is wrapped separately, so a failing stop still lets release run and the flags
        // get reset.
        runCatching { rec?.stopRecording() }
        runCatching { rec?.release() }
        rec = null; prepared = false
        RingBuffer.onStateChanged = null   // 单例不再持有已销毁的界面
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes bar placement and the preview transform for the new display rotation.
        applyBandRoles()
        b.preview.post { applyTransform() }
    }

    // ---------- TextureView 生命周期 ----------
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // A surface becoming available is one of the three triggers for tryPrepare, alongside
        // permission results and onResume.
        surfaceReady = true
        b.preview.post { applyTransform() }
        tryPrepare()
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        b.preview.post { applyTransform() }
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        surfaceReady = false
        // Only the preview is detached; the recorder is not stopped here.
        runCatching { rec?.setPreview(null) }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    /**
     * 把固定编码尺寸旋转后等比缩放、居中完整显示在预览里，不拉伸。
     * 编码尺寸始终取设置里固定的参数，只调预览显示。
     */
    private fun applyTransform() {
        val st = b.preview.surfaceTexture ?: return
        val vw = b.preview.width.toFloat()
        val vh = b.preview.height.toFloat()
        if (vw <= 0 || vh <= 0) return
        val size = Settings.FIXED
        // The buffer is forced to the fixed encoding size, so preview frames have the recording's
        // aspect ratio whatever the view's size.
        st.setDefaultBufferSize(size.width, size.height)
        val bw = size.width.toFloat(); val bh = size.height.toFloat()
        // 等比缩放到能完整放入预览的最大尺寸
        val scale = minOf(vw / bw, vh / bh)
        val m = Matrix()
        m.setTranslate(vw / 2f, vh / 2f)
        // The matrix is built in pre-order. Each point is moved so the view centre is the origin,
        // scaled, rotated by BASE_PREVIEW_ROTATION and then moved back.
        m.preRotate(BASE_PREVIEW_ROTATION.toFloat())
        // 旋转后宽高互换，按交换后的尺寸缩放
        m.preScale(bh * scale / vw, bw * scale / vh)
        m.preTranslate(-vw / 2f, -vh / 2f)
        b.preview.setTransform(m)
    }

    /**
     * 按屏幕旋转把 topBar / bottomBar 放进左右两侧的 band：
     *  - ROTATION_0 / ROTATION_90：topBar 放左，bottomBar 放右
     *  - 其余：topBar 放右，bottomBar 放左
     */
    private fun applyBandRoles() {
        @Suppress("DEPRECATION")
        val rot = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        // Example: ROTATION_270 gives false, so topBar goes into bandRight and bottomBar into
        // bandLeft.
        val landscape = rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90
        val topParent = if (landscape) b.bandLeft else b.bandRight
        val subParent = if (landscape) b.bandRight else b.bandLeft
        moveInto(topParent, b.topBar)
        moveInto(subParent, b.bottomBar)
    }

    private fun moveInto(parent: ViewGroup, child: View) {
        // A child already in place returns early, avoiding a needless remove, add and relayout.
        if (child.parent === parent) return
        (child.parent as? ViewGroup)?.removeView(child)
        // A view can have only one parent, so it is detached from its old band first; addView
        // throws for a child that still has a parent.
        parent.addView(child)
    }

    /** 准备相机并启动切片录制 */
    private fun tryPrepare() {
        // Returns early until all preconditions hold; each missing one is retried by a later
        // callback.
        if (prepared || !surfaceReady) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return
        val st = b.preview.surfaceTexture ?: return
        val r = SliceRecorder(ui).apply {
            setScoreBurnEnabled(Settings.burnScore)
            // 切片回调：SliceRecorder 只负责录制和切片，切片交给 RingBuffer 管理
            setCallback(object : SliceRecorder.Callback {
                override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
                    // Every slice is forwarded unconditionally; RingBuffer decides what to keep
                    // and which game it belongs to.
                    RingBuffer.onSlice(this@MainActivity, file, index, startMs, endMs, bytes)
                }
                override fun onError(msg: String) {
                    ui.post { toast(msg) }
                }
            })
        }
        App.log("MainActivity", "mode: 一局一传 sliceSec=${Settings.recParams().sliceSec}")
        // The recorder is prepared before the preview is attached; only the steps from setPreview
        // on are inside the try.
        r.prepare(this, Settings.recParams())
        try {
            r.setPreview(Surface(st))
            // rec and prepared are set only after setPreview succeeds. A failure there leaves
            // prepared false, so a later trigger tries again. A failure after this point leaves
            // prepared true, so tryPrepare returns early from then on.
            rec = r; prepared = true
            App.log("MainActivity", "tryPrepare: setPreview ok")
            // RingBuffer is initialised before the recorder is told where slices go and starts
            // writing them.
            RingBuffer.init(this)
            // 每段切片写到 RingBuffer 指定的文件
            r.setSliceFileFor { i -> RingBuffer.fileFor(this, i) }
            r.startRecording(RingBuffer.tempDir(this))
            App.log("MainActivity", "tryPrepare: startRecording issued")
            CosBackup.resume(this)
        } catch (e: Throwable) {
            App.logError("MainActivity", e)
            App.log("MainActivity", "tryPrepare FAILED: ${e.message}")
            // setPreview 失败：已开相机的录制器未接手，释放它，下次重试才开得了相机
            if (!prepared) runCatching { r.release() }
            ui.post { toast("录制启动失败：${e.message}") }
        }
        // Runs on both success and failure, so the status line matches the outcome.
        renderStatus()
    }

    /** 开始/停止：开始=接上开赛前缓存；停止=保留赛末 10 秒后封存 */
    private fun toggleRecord() {
        // Without a prepared recorder, neither starting nor stopping is possible.
        rec ?: run { toast("相机还没准备好"); return }
        if (!recording) {
            // 必须先发现比赛并输入密码才允许接上
            if (!Settings.ready()) {
                toast("请先发现比赛并输入比赛密码")
                startActivity(Intent(this, SettingsActivity::class.java))
                return
            }
            // 按"当前正在打的局号"接上对应的开赛缓存；队名/球员优先用分组中匹配的对阵
            val curBrief = matchups.firstOrNull { it.matchNo == currentGameNo }
            val mt = if (curBrief != null) RingBuffer.MatchMeta(
                curBrief.matchupId, snap?.tournamentId ?: "",
                curBrief.teamAName, curBrief.teamBName,
                curBrief.teamAPlayers, curBrief.teamBPlayers,
                curBrief.scoreA, curBrief.scoreB, curBrief.winner
            ) else snap?.let(::metaOf)
            // Loads currentGameNo into RingBuffer. recording is set immediately rather than
            // waiting for the state-change callback.
            RingBuffer.setLoaded(this, Settings.matchCode, Settings.court, currentGameNo, mt)
            recording = true
            toast("开始保存 · 已接上开赛前缓存")
        } else {
            // pollScore skips auto-load and force-resume while RingBuffer.isManualStop() is true.
            RingBuffer.clearLoaded(this, true)   // 手动停 = 正常收尾，额外保留赛末 10s
            toast("正在停止保存 · 保留赛末 10 秒")
        }
        renderStatus()
    }

    /** 退出前二次确认；确认后停录、等待保存再退出 */
    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle("退出应用？")
            .setMessage(if (recording) "正在录制，退出前会先停止并保存录像。确定退出吗？" else "确定要退出吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") { _, _ -> cleanupForExit() }
            .show()
    }

    /**
     * 退出流程：停轮询、停录制，3 秒后调用 RingBuffer.flush，
     * flush 完成后由 killAndExit 结束进程。
     */
    private fun cleanupForExit() {
        // pollScore checks exiting both before and after its fetch, so a poll already in flight
        // cannot reload a game after this point.
        exiting = true
        poll.removeCallbacks(scoreTask)
        poll.removeCallbacks(discoverTask)
        ui.removeCallbacks(scoreTask); ui.removeCallbacks(discoverTask)
        // Cleared by hand because the recorder is stopped below without going through
        // toggleRecord.
        recording = false
        runCatching { rec?.stopRecording() }
        toast("正在保存录像，3 秒后退出…")
        // The 3 s wait comes before flushing; killAndExit runs only from flush's completion
        // callback.
        ui.postDelayed({
            RingBuffer.flush(this) { killAndExit() }
        }, 3000)
    }

    /** 释放录制器后结束进程 */
    private fun killAndExit() {
        runCatching { rec?.release() }
        rec = null
        prepared = false
        // finishAffinity closes every activity of this task, then killProcess ends the process
        // outright.
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // ---------- 比分轮询 ----------
    /**
     * 每 2 秒取一次比分。后台线程取数；失败时保留上一帧比分不清零，只记日志，
     * 下一个周期自动重试。
     */
    private val scoreTask = object : Runnable {
        override fun run() {
            pollScore()
            // Rescheduling follows pollScore, which only launches a thread, so a slow fetch does
            // not delay the next 2 s cycle.
            poll.postDelayed(this, 2000)
        }
    }

    /** 取比分并推进录制状态：更新比分、局结束时收尾、比赛开始时自动入局 */
    private fun pollScore() {
        // No work is done once exit has begun; the task keeps rescheduling itself until its
        // callbacks are removed.
        if (exiting) return
        // Without a match code and password no fetch is made; only the status line is refreshed.
        if (!Settings.ready()) {
            ui.post { if (!isFinishing && !isDestroyed) renderStatus() }
            return
        }
        // Settings are copied before the worker starts, so the fetch uses one consistent set.
        val code = Settings.matchCode; val court = Settings.court; val pwd = Settings.matchPwd
        Thread {
            try {
                val s = MatchApi.fetch(code, court, pwd)
                ui.post {
                    // Rechecked after the fetch because exit or destroy may have happened while it
                    // ran.
                    if (exiting || isFinishing || isDestroyed) return@post
                    // A null snapshot blanks the score text but leaves snap and the loaded game
                    // untouched.
                    if (s == null) {
                        b.txtScore.text = "—"
                    } else {
                        val loaded = RingBuffer.isLoaded()
                        val loadedGame = RingBuffer.currentGameNo()
                        val endedNow = isMatchEnded(s.status)
                        // "Ongoing" here means neither ended nor "pending", so an empty status
                        // also counts as ongoing.
                        val isOngoingNow = !endedNow && !s.status.trim().equals("pending", ignoreCase = true)
                        // A match_no below 1 is clamped to 1.
                        currentGameNo = s.matchNo.coerceAtLeast(1)
                        snap = s
                        val scoreEnd = scoreReachedEnd(s)

                        // 比赛进行中且非手动停止：录制器停了就恢复
                        if (isOngoingNow && !RingBuffer.isManualStop()) {
                            // If the recorder has stopped while a game is in progress and the user
                            // did not stop it, recording is forced back on.
                            val r = rec
                            if (r != null && !r.isRecording()) r.forceResume()
                        }

                        // Three cases follow: a loaded game that is still current, a loaded game
                        // whose match_no has moved on, and no loaded game.
                        if (loaded) {
                            if (currentGameNo == loadedGame) {
                                // Same game: the snapshot score is burned and remembered as the
                                // last fed score.
                                rec?.setScore(s.abScore)
                                RingBuffer.setScore(scoreAof(s), scoreBof(s))
                                lastFedA = scoreAof(s)
                                lastFedB = scoreBof(s)
                                // While the game goes on, its metadata is refreshed on every poll.
                                if (!scoreEnd && !endedNow) {
                                    RingBuffer.updateMeta(metaOf(s))
                                } else {
                                    // 本局分够或比赛结束：抓一次终局牌并收尾
                                    if (finalBoardFetchedGame != loadedGame) {
                                        // The game number is recorded before the fetch, so the
                                        // final-board fetch happens once per game even if this
                                        // branch is reached again.
                                        finalBoardFetchedGame = loadedGame
                                        App.log("pollScore",
                                            "game $loadedGame end-trigger: scoreEnd=$scoreEnd ended=$endedNow (${scoreAof(s)}:${scoreBof(s)})")
                                        refreshFinalScoreBoard(loadedGame, scoreAof(s), scoreBof(s))
                                    }
                                    // Sealed with the default argument, unlike the manual stop in
                                    // toggleRecord.
                                    RingBuffer.clearLoaded(this@MainActivity)
                                }
                            } else {
                                // 局号已切换：封存上一局
                                if (finalBoardFetchedGame != loadedGame) {
                                    finalBoardFetchedGame = loadedGame
                                    App.log("pollScore", "game $loadedGame sealed (match_no -> ${s.matchNo})")
                                    // The new snapshot belongs to the next game, so the last score
                                    // fed for the old game is the stale floor.
                                    refreshFinalScoreBoard(loadedGame, lastFedA, lastFedB)
                                }
                                RingBuffer.clearLoaded(this@MainActivity)
                            }
                        } else if (isOngoingNow &&
                                   !RingBuffer.isSealedGameNo(currentGameNo) &&
                                   !RingBuffer.isManualStop()) {
                            // 开赛自动入局：按当前局号 match_no 开始保存；手动停止后不自动入局
                            val curBrief = matchups.firstOrNull { it.matchNo == s.matchNo }
                            // Auto-load happens only when the game is ongoing, its match_no is not
                            // already sealed and there was no manual stop, so a sealed game is
                            // never loaded twice.
                            val mt = if (curBrief != null) RingBuffer.MatchMeta(
                                curBrief.matchupId, snap?.tournamentId ?: "",
                                curBrief.teamAName, curBrief.teamBName,
                                curBrief.teamAPlayers, curBrief.teamBPlayers,
                                curBrief.scoreA, curBrief.scoreB, curBrief.winner
                            ) else snap?.takeIf{it.matchNo==s.matchNo}?.let(::metaOf)
                            RingBuffer.setLoaded(this@MainActivity, Settings.matchCode, Settings.court, s.matchNo, mt)
                            // Reset so that a game change before any score is fed uses 0:0 as the
                            // floor.
                            lastFedA = 0; lastFedB = 0
                            recording = true
                            renderStatus()
                            App.log("pollScore", "auto-load game ${s.matchNo}（比赛已开始，自动入局）")
                        } else { rec?.clearScore() }
                        // Shown in raw top/bottom order, not corrected by leftTeam.
                        b.txtScore.text = "${s.score.teamTop}  ${s.score.scoreTop} : ${s.score.scoreBottom}  ${s.score.teamBottom}"
                        renderMatchInfo()
                    }
                }
            } catch (e: Exception) {
                App.log("pollScore", "取数失败（保留上一帧比分）：${e.message}")
            }
        }.start()
    }

    /** 左队 A、右队 B（按 leftTeam 校正；A=播分 top/左队、B=播分 bottom/右队）。 */
    private fun scoreAof(s: MatchApi.Snapshot): Int = if (s.leftTeam.equals("B", true)) s.score.scoreBottom else s.score.scoreTop
    /**
     * Example: leftTeam "b" with top 15 and bottom 12 gives A = 12 and B = 15. Any other leftTeam
     * value, including empty, keeps top as A.
     */
    private fun scoreBof(s: MatchApi.Snapshot): Int = if (s.leftTeam.equals("B", true)) s.score.scoreTop else s.score.scoreBottom
    /**
     * Looks up the brief by currentGameNo, not by s.matchNo, so it relies on pollScore having set
     * currentGameNo first. A blank brief matchupId falls back to the snapshot's. Without a brief,
     * players are split on "/" with blanks dropped.
     */
    private fun metaOf(s: MatchApi.Snapshot): RingBuffer.MatchMeta {
        val curBrief = matchups.firstOrNull { it.matchNo == currentGameNo }
        return if (curBrief != null) RingBuffer.MatchMeta(
            curBrief.matchupId.ifBlank { s.matchupId }, s.tournamentId,
            curBrief.teamAName, curBrief.teamBName,
            curBrief.teamAPlayers, curBrief.teamBPlayers,
            curBrief.scoreA, curBrief.scoreB, curBrief.winner
        ) else RingBuffer.MatchMeta(
            s.matchupId, s.tournamentId, s.score.teamTop, s.score.teamBottom,
            s.score.playersTop.split("/").filter { it.isNotBlank() },
            s.score.playersBottom.split("/").filter { it.isNotBlank() },
            scoreAof(s), scoreBof(s))
    }

    /**
     * 稀疏发现：每 60 秒查一次有没有「进行中」的其他比赛，仅提示，不自动切换。
     * 取定位后在后台线程调 API，切回主线程弹 Toast。失败静默（下次再来）。
     */
    private val discoverTask = object : Runnable {
        override fun run() {
            pollDiscover()
            // Rescheduled on the main handler every 60 s; onPause removes it, so discovery runs
            // only while resumed.
            ui.postDelayed(this, 60_000)
        }
    }
    private fun pollDiscover() {
        // The location lookup gets 1500 ms; a null location passes null coordinates to
        // discoverAll.
        LocationHelper.current(this, 1500L) { loc ->
            val curCode = Settings.matchCode
            Thread {
                val r = MatchApi.discoverAll(loc?.lat, loc?.lng)
                // Failures are dropped silently until the next cycle.
                if (!r.ok) return@Thread
                // Only an exact "ongoing" status counts, and the current match code is excluded;
                // only the first such match is announced.
                val other = r.matches.firstOrNull { it.code != curCode && it.status == "ongoing" } ?: return@Thread
                ui.post { toast("发现新比赛：${other.name}（${other.code}）") }
            }.start()
        }
    }

    /** 对阵信息：周期拉取，显示「第 X 局 / 共 N 局」与「下一场对阵」 */
    private val matchupsTask = object : Runnable {
        override fun run() {
            pollMatchups()
            // 每 10 秒拉一次
            poll.postDelayed(this, 10_000)
        }
    }
    private fun pollMatchups() {
        // Without settings the matchup list is cleared, which hides the game count and the
        // next-game text.
        if (!Settings.ready()) { ui.post { matchups = emptyList(); renderMatchInfo() }; return }
        val code = Settings.matchCode; val court = Settings.court
        Thread {
            val list = MatchApi.fetchMatchups(code, court)
            // Assigned on the main thread, where every reader of matchups runs.
            ui.post { matchups = list; renderMatchInfo() }
        }.start()
    }

    /** 渲染主界面的比赛信息：标题与进度、当前比分、球员、下一场 */
    private fun renderMatchInfo() {
        // Nothing is shown until a snapshot exists and settings are ready.
        val s = snap
        if (s == null || !Settings.ready()) {
            b.llMatchInfo.visibility = View.GONE
            return
        }
        b.llMatchInfo.visibility = View.VISIBLE

        val total = matchups.size
        b.txtMatchTitle.text = buildString {
            append(Settings.matchCode)
            if (Settings.matchTitle.isNotBlank()) append(" · ").append(Settings.matchTitle)
            append(" · ")
            // While loaded, the game number comes from RingBuffer; otherwise the waiting text uses
            // currentGameNo.
            if (RingBuffer.isLoaded()) append("第 ").append(RingBuffer.currentGameNo()).append(" 局")
            else if (matchups.isNotEmpty()) {
                // 还有未 done 的对阵 → 显示等待；全 done 才是比赛真结束
                if (matchups.any { it.status != "done" }) append("等待第 ").append(currentGameNo).append(" 局开始")
                else append("比赛已结束")
            } else append("等待第 ").append(currentGameNo).append(" 局开始")
            // The total is just the size of the matchup list, so it is left out while the list is
            // empty.
            if (total > 0) append(" / 共 ").append(total).append(" 局")
        }

        b.txtMatchScore.text = buildString {
            if (s.score.teamTop.isNotBlank()) append(s.score.teamTop).append("  ")
            append(s.score.scoreTop).append(" : ").append(s.score.scoreBottom)
            if (s.score.teamBottom.isNotBlank()) append("  ").append(s.score.teamBottom)
        }
        b.txtMatchPlayers.text = if (s.score.playersTop.isBlank() && s.score.playersBottom.isBlank()) ""
            else "${s.score.playersTop}  vs  ${s.score.playersBottom}"

        // 下一场：状态非 done 的对阵中，第一场 match_no > 当前局（已载入）或 >= 当前局（等待开赛）的
        val nextBrief = if (RingBuffer.isLoaded())
            // Example with current game 3, matchups 1 to 5 and game 3 done: the next game is 4,
            // loaded or not; the "all finished" text appears only when no game is left.
            matchups.firstOrNull { it.matchNo > currentGameNo && it.status != "done" }
        else
            matchups.firstOrNull { it.matchNo >= currentGameNo && it.status != "done" }
        b.txtNextGame.text = when {
            nextBrief == null && matchups.isNotEmpty() -> "本场已全部结束"
            nextBrief == null -> ""
            else -> {
                val tag = if (RingBuffer.isLoaded()) "下一局（第 ${nextBrief.matchNo} 局）：" else "即将上场（第 ${nextBrief.matchNo} 局）："
                // Players joined by "/" are preferred; a team with no players falls back to its
                // team name.
                val a = nextBrief.teamAPlayers.joinToString("/").ifBlank { nextBrief.teamAName }
                val b2 = nextBrief.teamBPlayers.joinToString("/").ifBlank { nextBrief.teamBName }
                "$tag$a  vs  $b2"
            }
        }
    }

    private fun renderStatus() {
        // recording takes priority, so a loaded game shows as saving even if settings become
        // unready.
        b.txtStatus.text = when {
            recording -> "保存中"
            !Settings.ready() -> "未连接"
            else -> "预录中"
        }
        // 保存中显示停止样式，否则显示开始样式
        b.btnRec.setBackgroundResource(
            if (recording) R.drawable.btn_rec_stop_bg else R.drawable.btn_rec_bg)
        // The dot uses dot_rec while recording, dot_ok when settings are ready and dot_gray
        // otherwise.
        b.dot.setBackgroundResource(
            if (recording) R.drawable.dot_rec
            else if (Settings.ready()) R.drawable.dot_ok else R.drawable.dot_gray)
    }

    /** 检查更新：有新版弹窗，可下载安装或跳过该版本 */
    private fun checkUpdate() {
        // Runs 1.5 s after onCreate; a null info means there is no update to offer.
        UpdateChecker.check(this) { info, _ ->
            if (info == null) return@check
            AlertDialog.Builder(this)
                .setTitle("发现新版本 v${info.versionName}")
                .setMessage(info.note.ifBlank { "是否下载并安装新版本？" })
                .setPositiveButton("下载并安装") { _, _ -> doUpdate(info) }
                .setNegativeButton("以后再说") { _, _ -> UpdateChecker.markSkip(this, info.versionCode) }
                .show()
        }
    }

    private fun doUpdate(info: UpdateChecker.UpdateInfo) {
        // Without install permission, the system setting is opened and nothing is downloaded; the
        // user must tap update again.
        if (!UpdateChecker.canInstall(this)) {
            UpdateChecker.openInstallSetting(this)
            toast("请先允许「安装未知应用」，再点一次更新")
            return
        }
        // A non-cancelable dialog; the progress callback rewrites its message with the percentage,
        // and the finish callback dismisses it.
        val dlg = AlertDialog.Builder(this).setTitle("正在下载更新").setMessage("0%").setCancelable(false).show()
        UpdateChecker.download(this, info, { p ->
            dlg.setMessage("$p%")
        }, { _, err ->
            dlg.dismiss()
            // Only errors are reported here; nothing else is done on success.
            if (err != null) toast(err)
        })
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private companion object {
        // Matched in onRequestPermissionsResult to recognise this activity's request.
        private const val REQ_PERM = 1001
        // 基线预览旋转角度
        private const val BASE_PREVIEW_ROTATION = 270
    }
}
