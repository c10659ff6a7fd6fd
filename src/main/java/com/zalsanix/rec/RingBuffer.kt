/*
 * Manages recorded video slices for one camera position. While no match is loaded, fileFor hands
 * out slots in a 300-slot ring under the temp directory, deleting the old file in each slot before
 * reuse; after setLoaded, slices go into a per-game directory with running seg numbers, and the
 * newest few ring slices are moved in. onSlice runs after each finished slice: it stores timing
 * and score and rewrites session.json. onGameChanged and clearLoaded only schedule a change;
 * fileFor completes it once TAIL_MS has passed (setLoaded of another game ends the tail at once).
 * It then seals the finished game outside the lock:
 * the manifest and json upload run on the io thread, and assembly and video upload run on the
 * assembler thread. All mutable fields are guarded by lock.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 录像分片管理：未加载对局时分片写入 _temp 环形（300 槽循环复用）；加载后写入当前场目录。
 * 切场/停摄时先继续录 10 秒尾巴，再封场（写清单 → 上传 json → 拼装 → 上传视频）。
 */
object RingBuffer {
    private const val TAG = "RingBuffer"
    /**
     * A single daemon thread, so slice bookkeeping, manifest writes and events fetches run one at
     * a time in the order they were queued, and the thread never keeps the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "rec2-ring").apply { isDaemon = true } }
    // 拼装与上传视频单独一条线程，不占 io 线程。
    private val assembler: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "rec2-assemble").apply { isDaemon = true } }
    /**
     * Guards every mutable field below. Network and heavy file work is done after releasing it, so
     * that onSlice and fileFor are not held up.
     */
    private val lock = Any()

    // ── 在播对局 ──
    @Volatile
    private var loaded = false
    /**
     * A yyyyMMdd string that is part of every game directory path; fileFor fills it in lazily if
     * it is still blank.
     */
    private var sessionDay = ""          // 最近一次加载的日期
    private var matchCode = ""
    private var court = 0
    private var gameNo = 1               // 在播赛号
    /**
     * The directory number passed to Storage.gameDir, so it decides which folder a game's slices
     * land in; reloading the same gameNo reuses the same folder.
     */
    private var seqNo = 1                // code 内连续序号，切场 +1；同赛号沿用
    private var seqGameNo = 0            // 上次为谁定过 seqNo
    private var matchupId = ""
    private var tournamentId = ""
    private var teamAName = ""
    private var teamBName = ""
    private var teamAPlayers = emptyList<String>()
    private var teamBPlayers = emptyList<String>()
    private var winner = ""
    // ── 进度状态机 ──
    private var pendingGameNo: Int? = null   // poll 说“该播 N 了”，尾巴结束后再切
    /**
     * Start of the current tail; fileFor acts once now - pendingSince reaches TAIL_MS.
     */
    private var pendingSince = 0L
    private var pendingToTemp = false        // clearLoaded：尾巴后归 temp，不切下场
    @Volatile
    private var manualStop = false
    /**
     * Match info captured when a switch or stop is scheduled, so the sealed manifest shows the
     * values from that moment even if setScore or updateMeta change them during the tail.
     */
    private var pendingSealMeta: SealMeta? = null
    @Volatile
    private var lastSealedGameNo = 0
    // ── 比分时间线 ──
    private val scoreTimeline = ArrayList<LongArray>()   // [ms, scoreA, scoreB]
    /**
     * Keyed by bare file name and cleared whenever a new game starts, so seg_0001 of the next game
     * never picks up the previous game's entry.
     */
    private val sliceMeta = LinkedHashMap<String, LongArray>()   // 文件名 -> [start_ms, end_ms, bytes, scoreA, scoreB]
    /**
     * Cleared only when setLoaded sees a different match code.
     */
    private val sealedGameNos = LinkedHashSet<Int>()

    // ── 环形状态 ──
    private var tmp: File? = null
    private var lastPollMs = 0L

    // ── 事件拉取节流 ──
    private var lastEventsFetchMs = 0L

    // ── 上次切片目录（判定是否需重置序号计数）──
    private var lastGameDir: String? = null
    /**
     * Restarts from gdirMaxIndex whenever the target directory changes; a directory already
     * holding seg_0007.mp4 continues with seg_0008.
     */
    private var gameSeq = 0              // 当前场目录内的分片序号
    private var openRingSeq = 0          // 加载时仍在环形里录的那片收尾后用的序号

    // ── 等待片 wait_ 合并推流 ──
    private var lastWaitUploadMs = 0L

    /** 状态变化回调（尾巴结束回到 _temp 环形时触发）。 */
    @Volatile
    var onStateChanged: (() -> Unit)? = null

    /** 场目录中现有 seg_N.mp4 的最大序号，无则 0。 */
    private fun gdirMaxIndex(dir: File): Int {
        // Counts only finished .mp4 files, so leftover .part files do not move the base; names
        // without digits are skipped, and an empty or unreadable directory yields 0.
        return dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") }
            ?.mapNotNull { Regex("seg_(\\d+)").find(it.name)?.groupValues?.get(1)?.toIntOrNull() }
            ?.maxOrNull() ?: 0
    }

    fun isSealedGameNo(no: Int): Boolean = synchronized(lock) { no in sealedGameNos }

    /** 环形槽位 1~300。 */
    private fun ringSlot(index: Int): Int {
        // Maps any index onto 1..300. For example, 301 gives 1; 300 and 0 give 0, which is mapped
        // to 300; -1 gives -1, which becomes 299.
        val r = index % RING_SLICES
        return if (r == 0) RING_SLICES else if (r < 0) r + RING_SLICES else r
    }

    /**
     * Runs on the io thread. When a match is loaded, it records the slice, moves it in if it was
     * written to the ring before loading, and rewrites the manifest. Otherwise it leaves ws and we
     * intact so that maybeWaitUpload can consider a wait merge.
     */
    fun onSlice(c: Context, file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
        io.execute {
            var waitScanDir: File? = null
            var ws = startMs
            var we = endMs
            synchronized(lock) {
                if (loaded) {
                    // A slice begun in the ring before loading is moved in first; the rest of the
                    // bookkeeping then uses its new name and folder.
                    val f = if (file.parentFile?.absolutePath == tmp?.absolutePath)
                        carryTempIntoGame(c, only = file).firstOrNull() ?: file else file
                    // The score stored here is the one current when the slice finished, and
                    // writeManifest prefers it over the timeline.
                    sliceMeta[f.name] = longArrayOf(ws, we, bytes, scoreA.toLong(), scoreB.toLong())
                    writeManifest(c, f, gameNo)
                    // 事件刷新留待锁外完成（网络+文件IO）
                    waitScanDir = f.parentFile?.parentFile  // 用 gdir 的父
                    ws = 0; we = 0
                }
            }
            // A non-forced refresh, so at most one fetch every 30 seconds.
            waitScanDir?.let { refreshEvents(c, false, it) }
            if (waitScanDir == null && we > 0) maybeWaitUpload(c, ws, we)
        }
    }

    /** 每 2 分钟把 _temp 环形最近 60 段合并为 wait_<当日秒数>.mp4 推 COS. */
    private fun maybeWaitUpload(c: Context, startMs: Long, endMs: Long) {
        if (!Settings.cosOn) return
        val now = System.currentTimeMillis()
        // The first call only starts the two-minute timer.
        if (lastWaitUploadMs <= 0) { lastWaitUploadMs = now; return }
        if (now - lastWaitUploadMs < WAIT_UPLOAD_MS) return
        val tmpDir = tmp ?: return
        // 取 _temp 环形最近 60 段.
        val ring = tmpDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") && it.length() > 0 }
            ?.sortedBy { it.lastModified() }?.takeLast(WAIT_SLICES) ?: emptyList()
        // With fewer than 30 usable slices, it returns without touching the timer, so the next
        // slice tries again.
        if (ring.size < WAIT_SLICES / 2) return    // 不足半数不推.
        lastWaitUploadMs = now
        // 输出: _temp/wait/wait_<当日秒数>.mp4
        val waitDir = File(tmpDir, WAIT_DIR)
        if (!waitDir.exists() && !waitDir.mkdirs()) return
        val tod = Calendar.getInstance().apply { timeInMillis = now }
        // Seconds since local midnight; 14:05:09 gives 50709 and the file wait_50709.mp4, and %05d
        // keeps the names fixed-width so they sort by time within a day.
        val sod = tod.get(Calendar.HOUR_OF_DAY) * 3600 + tod.get(Calendar.MINUTE) * 60 + tod.get(Calendar.SECOND)
        val merged = File(waitDir, "wait_${String.format(Locale.US, "%05d", sod)}.mp4")
        // Goes back 2000 ms from the oldest slice's modification time, the same slice length
        // writeManifest assumes when an end time is missing.
        val realStart = ring.first().lastModified().takeIf { it > 0 }?.minus(2000L) ?: startMs
        val realEnd = ring.last().lastModified().takeIf { it > 0 } ?: endMs
        App.log(TAG, "wait#$sod: merge ${ring.size} ring slices -> ${merged.name}")
        // Merging runs on the assembler thread so the io thread keeps handling new slices.
        assembler.execute {
            val out = GameAssembler.assembleInto(ring, merged)
            if (out != null) CosBackup.uploadWaitSegment(c, out, realStart, realEnd, sod)
            else App.log(TAG, "wait#$sod assemble failed（原始片仍在环形，下轮重试）")
        }
    }

    // ── API ──

    fun currentGameNo(): Int = gameNo

    fun lastSealedGameNo(): Int = lastSealedGameNo

    fun isLoaded(): Boolean = loaded

    /** clearLoaded 时是否为手动停摄 */
    fun isManualStop(): Boolean = manualStop

    /**
     * Called to get the output path for each new slice, and the only place where a scheduled tail
     * actually ends. It returns a .part file, or null when the directory cannot be created.
     */
    fun fileFor(c: Context, index: Int): File? {
        // 锁内定出要封（并清空待切）的场，锁外封场，避免阻塞 onSlice
        var finTemp: File? = null
        var finGame = 0
        var finSeq = 0
        var sealMeta: SealMeta? = null
        var stateChanged = false
        val file = synchronized(lock) {
            val now = System.currentTimeMillis()
            if (loaded) {
                // A stop tail has ended. loaded turns false here, so this same call already falls
                // into the ring branch below. Resetting lastWaitUploadMs delays the first wait
                // merge by two minutes.
                if (pendingToTemp && now - pendingSince >= TAIL_MS) {
                    finTemp = currentGameDir(c); finGame = gameNo; finSeq = seqNo
                    sealMeta = pendingSealMeta; pendingSealMeta = null
                    loaded = false
                    pendingToTemp = false; pendingGameNo = null
                    lastSealedGameNo = finGame
                    sealedGameNos.add(finGame); lastWaitUploadMs = now
                    App.log(TAG, "tail done -> back to _temp ring")
                    stateChanged = true
                } else if (pendingGameNo != null && now - pendingSince >= TAIL_MS) {
                    // 本场尾巴结束：封场入库 → 切下一场（seqNo+1）
                    finTemp = currentGameDir(c); finGame = gameNo; finSeq = seqNo
                    // 下面要清空分片记录并重置开局时刻，封场所需的随快照带走
                    sealMeta = pendingSealMeta?.copy(startMs = gameStartMs, slices = HashMap(sliceMeta)); pendingSealMeta = null
                    lastSealedGameNo = finGame
                    sealedGameNos.add(finGame)
                    // Moving to a new seqNo (for example, 3 to 4) changes the game directory, so
                    // the block below sees a new lastGameDir and restarts numbering from that
                    // folder's contents.
                    gameNo = pendingGameNo!!; seqNo++; seqGameNo = gameNo
                    scoreTimeline.clear()
                    // The timeline is reseeded with the current score, so scoreAt for the new
                    // game's slices starts from it and not from 0:0.
                    scoreTimeline.add(longArrayOf(System.currentTimeMillis(), scoreA.toLong(), scoreB.toLong()))
                    sliceMeta.clear()
                    gameStartMs = System.currentTimeMillis()
                    pendingGameNo = null
                    App.log(TAG, "tail done -> switch to game $gameNo")
                }
            }
            // Checked again because the first branch may just have cleared loaded.
            if (loaded) {
                if (sessionDay.isBlank()) sessionDay = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                val real = Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS)
                if (lastGameDir != real.absolutePath) {
                    // 换目录：按目录内现有分片定序号基准
                    lastGameDir = real.absolutePath
                    gameSeq = gdirMaxIndex(real)
                    App.log(TAG, "game dir ${real.name} seq base=$gameSeq")
                }
                // In an empty directory the base is 0, so the first file is seg_0001.part.
                gameSeq++
                val name = String.format(Locale.US, "seg_%04d.part", gameSeq)
                if (!real.exists() && !real.mkdirs()) null else File(real, name)
            } else {
                // ── 环形：_temp 下槽位循环 ──
                val dir = tmp ?: Storage.tempDir(c).also { tmp = it }
                val slot = ringSlot(index)
                val pre = File(dir, "seg_${String.format(Locale.US, "%04d", slot)}.mp4")
                // Reusing a slot replaces the previous lap's file and its .uploaded marker, so the
                // second pass at slot 17 overwrites the first lap's seg_0017.
                if (pre.exists()) runCatching { pre.delete() }
                runCatching { File(pre.absolutePath + ".uploaded").delete() }
                if (!dir.exists() && !dir.mkdirs()) null else
                    File(dir, "seg_${String.format(Locale.US, "%04d", slot)}.part")
            }
        }
        // The callback and sealing run after the lock is released, so listeners and disk or
        // network work never block onSlice.
        if (stateChanged) onStateChanged?.invoke()
        finTemp?.let { sealGameAndUpload(c, it, finSeq, finGame, sealMeta) }
        return file
    }

    /**
     * Returns null until a day and match code are known; otherwise it returns the parent of the
     * cam0 directory.
     */
    private fun currentGameDir(c: Context): File? =
        if (sessionDay.isBlank() || matchCode.isBlank()) null
        else Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS).parentFile

    /**
     * 封场：写清单 → 上传 json → 拼成 MP4 → 上传视频。
     * assemble=false 时只写清单并上传 json。
     */
    private fun sealGameAndUpload(c: Context, dir: File, seq: Int, game: Int, meta: SealMeta? = null, assemble: Boolean = true) {
        // Without a snapshot passed in, it seals with the fields as they are now; a matchNo of 0
        // falls back to the game argument.
        val m = meta ?: snapshotSealMeta()
        val matchNo = if (m.matchNo > 0) m.matchNo else game
        if (assemble) {
            if (Settings.cosOn) {
                // Assembly is queued only when COS is on; otherwise any pending mark is cleared
                // and the game stays local.
                GameAssembler.markPending(dir, seq, m.matchupId, m.tournamentId, matchNo)
            } else {
                GameAssembler.clearPending(dir)
                App.log(TAG, "game $seq local-only (cosOn=false): no pending, no COS")
            }
        }
        io.execute {
            // "_seal" is only a placeholder child, so writeManifest's parentFile resolves to dir
            // itself and session.json lands there.
            runCatching { synchronized(lock) { writeManifest(c, File(dir, "_seal"), matchNo, m) } }
                .onFailure { App.logError(TAG, it) }
            CosBackup.uploadGameJson(c, dir)
            App.log(TAG, "game $seq(match $matchNo) sealed -> json uploaded: ${dir.name}")
            // clearLoaded seals with assemble=false and stops here; the full seal follows when
            // fileFor ends the tail.
            if (!assemble) return@execute
            // json 上传之后再排入拼装线程
            assembler.execute {
                val mp4 = GameAssembler.assemble(dir, seq)
                if (mp4 != null) {
                    CosBackup.uploadGameVideo(c, dir, mp4, seq, matchNo)
                    App.log(TAG, "game $seq(match $matchNo) video published: ${mp4.name}")
                } else {
                    App.log(TAG, "game $seq assemble failed/skip（本地分片仍在，重启会补）")
                }
            }
        }
    }

    /** 开机一次性清理 _temp 残留分片与 wait_ 文件。 */
    fun init(c: Context) {
        // Runs once at startup and drops every ring slot and wait merge, so the ring starts empty.
        val tmpDir = Storage.tempDir(c)
        synchronized(lock) {
            tmp = tmpDir
            tmpDir.listFiles()?.forEach { f ->
                if (!f.isFile) return@forEach
                val n = f.name
                if (!n.startsWith("seg_")) return@forEach
                if (n.endsWith(".mp4") || n.endsWith(".part")) {
                    runCatching { f.delete() }        // 环形槽位：开机清残留
                }
            }
            File(tmpDir, WAIT_DIR).listFiles()?.forEach { if (it.isFile && it.name.startsWith("wait_")) runCatching { it.delete() } }
            // Starts the timer so that the first wait merge comes at least two minutes after
            // startup.
            lastWaitUploadMs = System.currentTimeMillis()
        }
        App.log(TAG, "init: _temp cleared, ring=$RING_SLICES slices")
    }

    fun tempDir(c: Context) = synchronized(lock) { tmp ?: Storage.tempDir(c).also { tmp = it } }

    /** 加载对局：切到场目录录制，带入 _temp 最近几段，并刷新事件。 */
    fun setLoaded(c: Context, code: String, courtNo: Int, game: Int, meta: MatchMeta? = null) {
        // Queued on io so that it takes effect after any onSlice already waiting in the queue.
        io.execute {
        // 尾巴未完就加载了另一局：上一局照常封场（同一局再加载则沿用目录接着录）
        var fin: File? = null; var finSeq = 0; var finGame = 0; var finMeta: SealMeta? = null
        synchronized(lock) {
            if (loaded && (pendingToTemp || pendingGameNo != null) && (code != matchCode || courtNo != court || game.coerceAtLeast(1) != gameNo)) {
                fin = currentGameDir(c); finSeq = seqNo; finGame = gameNo
                finMeta = pendingSealMeta?.copy(startMs = gameStartMs, slices = HashMap(sliceMeta))
                lastSealedGameNo = finGame; sealedGameNos.add(finGame)
            }
            loaded = true
            sessionDay = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            matchCode = code; court = courtNo; gameNo = game.coerceAtLeast(1)
            // 序号：按 code 连续编号。同 code 换赛号 → +1；同赛号 → 沿用。
                if (seqMatchCode != code) {
                    seqMatchCode = code; seqNo = 1; sealedGameNos.clear(); seqGameNo = 0
                } else if (seqGameNo != gameNo) seqNo += 1
                seqGameNo = gameNo
                App.log(TAG, "setLoaded seqNo=$seqNo gameNo=$gameNo code=$code")
            pendingGameNo = null; pendingToTemp = false; manualStop = false; lastPollMs = System.currentTimeMillis()
            pendingSealMeta = null
            gameStartMs = System.currentTimeMillis()
            // Without meta, both scores start at 0.
            scoreA = meta?.scoreA ?: 0
            scoreB = meta?.scoreB ?: 0
            scoreTimeline.clear(); scoreTimeline.add(longArrayOf(gameStartMs, scoreA.toLong(), scoreB.toLong()))
            sliceMeta.clear()
            matchupId = meta?.matchupId ?: ""; tournamentId = meta?.tournamentId ?: ""
            teamAName = meta?.teamAName ?: ""; teamBName = meta?.teamBName ?: ""
            teamAPlayers = meta?.teamAPlayers ?: emptyList(); teamBPlayers = meta?.teamBPlayers ?: emptyList()
            winner = meta?.winner ?: ""
            App.log(TAG, "setLoaded day=$sessionDay code=$code court=$court game=$gameNo")
                // Moves the newest PREROLL_SLICES ring slices in, so the game video starts a few
                // slices before loading.
                carryTempIntoGame(c)
                openRingSeq = ++gameSeq
                val prevDir = Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS).parentFile
                // A nested task runs after this one finishes, so the forced fetch happens without
                // the lock held.
                io.execute { refreshEvents(c, true, prevDir) }
        }
        fin?.let { sealGameAndUpload(c, it, finSeq, finGame, finMeta) }
        }
    }

    fun setScore(a: Int, b: Int) {
        synchronized(lock) {
            // A repeated score adds nothing, so the timeline only records real changes.
            if (a == scoreA && b == scoreB) return
            scoreA = a
            scoreB = b
            scoreTimeline.add(longArrayOf(System.currentTimeMillis(), a.toLong(), b.toLong()))
        }
    }

    /** 补充 matchup/队伍信息（只覆盖非空字段） */
    fun updateMeta(meta: MatchMeta) {
        synchronized(lock) {
            if (meta.matchupId.isNotBlank()) matchupId = meta.matchupId
            if (meta.tournamentId.isNotBlank()) tournamentId = meta.tournamentId
            if (meta.teamAName.isNotBlank()) teamAName = meta.teamAName
            if (meta.teamBName.isNotBlank()) teamBName = meta.teamBName
            if (meta.teamAPlayers.isNotEmpty()) teamAPlayers = meta.teamAPlayers
            if (meta.teamBPlayers.isNotEmpty()) teamBPlayers = meta.teamBPlayers
            if (meta.winner.isNotBlank()) winner = meta.winner
        }
    }

    /**
     * Does nothing when not loaded or when a stop tail is already running. It snapshots the match
     * info, starts the tail, then fetches events and seals json-only right away.
     */
    fun clearLoaded(c: Context, manual: Boolean = false) {
        // 锁内只记状态，锁外拉 event + 落地，避免 IO 握锁
        var flushDir: File? = null
        var flushSeq = 0
        var flushGame = 0
        synchronized(lock) {
            if (!loaded) return
            if (pendingToTemp) return         // 尾巴已定，忽略重复停摄
            pendingToTemp = true
            pendingGameNo = null
            pendingSince = System.currentTimeMillis()
            manualStop = manual
            pendingSealMeta = snapshotSealMeta()
            App.log(TAG, "clearLoaded: schedule ${TAIL_MS}ms tail then back to _temp")
            // Directory and numbers are read inside the lock so that the io task outside sees
            // consistent values.
            flushDir = Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS).parentFile
            flushSeq = seqNo
            flushGame = gameNo
        }
        io.execute {
            refreshEvents(c, true, flushDir)
            flushDir?.let { sealGameAndUpload(c, it, flushSeq, flushGame, assemble = false) }
        }
    }

    /**
     * 调用方需持有 lock。把 _temp 里最近 PREROLL_SLICES 段（或仅 only）移入当前场目录。
     * 返回移入后的文件。
     */
    private fun carryTempIntoGame(c: Context, only: File? = null): List<File> {
        val tmpDir = tmp ?: return emptyList()
        val gdir = Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS)
        gdir.mkdirs()
        val movable = if (only != null) {
            // A single file is accepted only if it is a finished .mp4 directly in the temp
            // directory.
            if (only.isFile && only.name.startsWith("seg_") && only.name.endsWith(".mp4")
                && only.parentFile?.absolutePath == tmpDir.absolutePath) listOf(only) else emptyList()
        } else {
            tmpDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") && it.length() > 0 }
                ?.sortedBy { it.lastModified() }?.takeLast(PREROLL_SLICES) ?: emptyList()
        }
        // 同步序号基准
        if (lastGameDir != gdir.absolutePath) { lastGameDir = gdir.absolutePath; gameSeq = gdirMaxIndex(gdir) }
        if (movable.isEmpty()) return emptyList()
        val moved = ArrayList<File>()
        for (src in movable) {
            val n = if (only != null && openRingSeq > 0) openRingSeq.also { openRingSeq = 0 } else ++gameSeq
            val t = File(gdir, "seg_${String.format(Locale.US, "%04d", n)}.mp4")
            // Tries a rename first; if renameTo returns false (for example across file systems),
            // it copies and deletes.
            val ok = runCatching { src.renameTo(t) }.getOrDefault(false)
            if (!ok) runCatching { src.copyTo(t, overwrite = true); src.delete() }
            moved.add(t)
        }
        App.log(TAG, "carry ${movable.size} pre-roll slice(s) into game dir, seq=$gameSeq")
        return moved
    }

    /** 赛号变化时只预告，尾巴结束后由 fileFor 切场。 */
    fun onGameChanged(c: Context, newGame: Int, pollMs: Long) {
        val g = newGame.coerceAtLeast(1)
        var needRefresh = false
        var refreshDir: File? = null
        var refreshMid = ""
        synchronized(lock) {
            lastPollMs = pollMs
            if (!loaded || pendingToTemp) return
            // The same game with nothing pending is a repeat poll and is ignored.
            if (g == gameNo && pendingGameNo == null) return
            // 只预告，不立刻切——让本场尾巴先录完，fileFor 到时间再切+新建目录
            if (pendingGameNo == null) {
                pendingGameNo = g
                pendingSince = System.currentTimeMillis()
                refreshDir = currentGameDir(c)   // 锁内定本场目录
                refreshMid = matchupId
                pendingSealMeta = SealMeta(matchupId, tournamentId, gameNo,
                    teamAName, teamBName, teamAPlayers.toList(), teamBPlayers.toList(),
                    scoreA, scoreB, winner)
                App.log(TAG, "game $gameNo -> $g scheduled (${TAIL_MS}ms tail then switch)")
                needRefresh = true
            } else {
                pendingGameNo = g
                App.log(TAG, "game target updated -> $g")
            }
        }
        // Runs after the lock is released, with the directory and matchup id captured inside it.
        if (needRefresh) io.execute { refreshEvents(c, true, refreshDir, refreshMid) }
    }

    /**
     * Seals the current game without changing any recording state. onDone fires as soon as the
     * seal is queued; it does not wait for assembly or upload.
     */
    fun flush(c: Context, onDone: () -> Unit) {
        io.execute {
            var dir: File? = null; var seq = 0; var game = 0
            synchronized(lock) {
                if (loaded) {
                    dir = Storage.gameDir(c, sessionDay, matchCode, court, seqNo, POS).parentFile
                    seq = seqNo; game = gameNo
                }
            }
            dir?.let { refreshEvents(c, true, it) }
            // 封场排队后即回调，不等拼装与上传完成
            dir?.let { sealGameAndUpload(c, it, seq, game) }
            onDone()
        }
    }

    private fun snapshotSealMeta(): SealMeta = synchronized(lock) {
        SealMeta(matchupId, tournamentId, gameNo, teamAName, teamBName, teamAPlayers.toList(), teamBPlayers.toList(), scoreA, scoreB, winner)
    }

    // 把 lastFile 所在单局目录（lastFile 在 cam0 里时取其上级）下 cam0 的 seg_*.mp4 清单与比赛信息
    // 写入单局目录的 session.json。
    private fun writeManifest(c: Context, lastFile: File, game: Int, meta: SealMeta? = null) {
        val dir = lastFile.parentFile?.let { if (it.name == POS) it.parentFile else it } ?: return
        val arr = JSONArray()
        // 按文件名排序(seg_0001 -> seg_0002 -> ...)
        var lastA: Int? = null
        var lastB: Int? = null
        File(dir, POS).listFiles()?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") }
            ?.sortedBy { it.name }
            ?.forEach { p ->
                val mm = (meta?.slices ?: sliceMeta)[p.name]
                val startMs = mm?.getOrNull(0) ?: p.lastModified()
                val endMs = mm?.getOrNull(1) ?: (startMs + 2000L)
                val (sa, sb) = mm?.let { m ->
                    val a = m.getOrNull(3)?.toInt()
                    val b = m.getOrNull(4)?.toInt()
                    if (a != null && b != null) a to b else null
                } ?: scoreAt(startMs)
                lastA = sa; lastB = sb
                val o = JSONObject()
                o.put("file", p.name)
                o.put("bytes", p.length())
                o.put("start_ms", startMs)
                o.put("end_ms", endMs)
                // Clamped so that out-of-order times never give a negative duration.
                o.put("duration_ms", (endMs - startMs).coerceAtLeast(0L))
                o.put("start_at_local", fmtFull(startMs))
                o.put("score_a", sa); o.put("score_b", sb)
                arr.put(o)
            }
        val now = System.currentTimeMillis()
        val root = JSONObject()
        root.put("schema", "zalsanix.rec2.game.v2")
        root.put("app", "com.zalsanix.rec2")
        root.put("session", sessionDay)
        root.put("session_date", sessionDay)
        root.put("match_code", matchCode)
        root.put("court", court)
        root.put("game_no", game)
        root.put("matchup_id", meta?.matchupId ?: matchupId)
        root.put("tournament_id", meta?.tournamentId ?: tournamentId)
        val match = JSONObject()
        match.put("access_code", matchCode)
        match.put("court", court)
        match.put("game_no", game)
        match.put("team_a_name", meta?.teamAName ?: teamAName); match.put("team_a_players", JSONArray(meta?.teamAPlayers ?: teamAPlayers))
        match.put("team_b_name", meta?.teamBName ?: teamBName); match.put("team_b_players", JSONArray(meta?.teamBPlayers ?: teamBPlayers))
        match.put("winner", meta?.winner ?: winner)
        root.put("match", match)
        val sc = JSONObject()
        // With no slices listed, the last score falls back to the snapshot and then to the live
        // fields.
        sc.put("last_a", lastA ?: (meta?.scoreA ?: scoreA)); sc.put("last_b", lastB ?: (meta?.scoreB ?: scoreB))
        sc.put("updated_at_local", fmtFull(now))
        root.put("score", sc)
        // started_at is omitted until some game has been loaded.
        val startedMs = meta?.startMs?.takeIf { it > 0 } ?: gameStartMs
        if (startedMs > 0) { root.put("started_at_local", fmtFull(startedMs)); root.put("started_at_ms", startedMs) }
        root.put("updated_at_local", fmtFull(now))
        root.put("ring_temp", false)
        root.put("slice_count", arr.length())
        root.put("slices", arr)
        // A write failure is only logged; the next slice rewrites the file.
        runCatching { File(dir, "session.json").writeText(root.toString(2), Charsets.UTF_8) }
            .onFailure { App.logError(TAG, it) }
    }

    /** 拉取比分事件写入 dir/events.json；mid 为空时用当前 matchupId，非 force 时 30 秒节流。 */
    private fun refreshEvents(c: Context, force: Boolean, dir: File?, mid: String = "") {
        if (dir == null) return
        val id = mid.ifBlank { synchronized(lock) { matchupId } }
        if (id.isBlank()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastEventsFetchMs < 30_000L) return
        lastEventsFetchMs = now
        // A null or empty result leaves any existing events.json untouched.
        val arr = MatchApi.fetchScoreEvents(id) ?: return
        if (arr.length() == 0) return
        val root = JSONObject()
        root.put("schema", "zalsanix.game.v1")
        root.put("game_no", gameNo)
        root.put("matchup_id", id)
        root.put("access_code", matchCode)
        root.put("court", court)
        root.put("date", sessionDay)
        root.put("fetched_at_local", fmtFull(now))
        root.put("events", arr)
        runCatching { File(dir, "events.json").writeText(root.toString(2), Charsets.UTF_8) }
            .onFailure { App.logError(TAG, it) }
        App.log(TAG, "events.json written: ${arr.length()} event(s)")
    }

    /**
     * Walks the timeline in append (time) order. With [(1000,0,0),(5000,1,0)], 4000 gives 0:0,
     * 6000 gives 1:0, and any time before 1000 gives 0:0.
     */
    private fun scoreAt(atMs: Long): Pair<Int, Int> {
        // 比分时间线：start 起生效，直到下一次变更
        var curA = 0; var curB = 0
        for (e in scoreTimeline) { if (e[0] > atMs) break; curA = e[1].toInt(); curB = e[2].toInt() }
        return curA to curB
    }

    /**
     * Builds a new formatter on every call.
     */
    private fun fmtFull(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(ms))

    /**
     * The snapshot used for sealing; a matchNo of 0 makes sealGameAndUpload fall back to its game
     * argument.
     */
    data class SealMeta(
        val matchupId: String = "", val tournamentId: String = "",
        val matchNo: Int = 0, val teamAName: String = "", val teamBName: String = "",
        val teamAPlayers: List<String> = emptyList(), val teamBPlayers: List<String> = emptyList(),
        val scoreA: Int = 0, val scoreB: Int = 0, val winner: String = "",
        // 切场后才封的局：开局时刻与分片记录（0 / null 时用当前值）
        val startMs: Long = 0L, val slices: Map<String, LongArray>? = null
    )
    /**
     * Optional match details for setLoaded and updateMeta; blank or empty fields are skipped by
     * updateMeta.
     */
    data class MatchMeta(
        val matchupId: String = "", val tournamentId: String = "",
        val teamAName: String = "", val teamBName: String = "",
        val teamAPlayers: List<String> = emptyList(), val teamBPlayers: List<String> = emptyList(),
        val scoreA: Int = 0, val scoreB: Int = 0, val winner: String = ""
    )

    // ── 单例的其余可变状态 ──
    private var seqMatchCode = ""      // 最近一次定过序号的 code
    private var scoreA = 0
    private var scoreB = 0
    /**
     * Stays 0 until the first setLoaded.
     */
    private var gameStartMs = 0L
    private const val POS = "cam0"
    private const val WAIT_DIR = "wait"
    private const val WAIT_SLICES = 60
    private const val WAIT_UPLOAD_MS = 120_000L     // 2 分钟
    /**
     * Recording continues this long after a switch or stop is scheduled, before the game is
     * sealed.
     */
    private const val TAIL_MS = 10_000L
    const val RING_SLICES = 300
    /** 加载对局时从 _temp 带入场目录的最近段数。 */
    private const val PREROLL_SLICES = 5
}
