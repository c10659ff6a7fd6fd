/*
 * Decides where recordings live. Everything sits under one root folder, "rec", in the app's
 * external files folder: the _temp ring used while no match is loaded, and one folder per game
 * laid out as <day>/<code>/court_<NN>/game_<NNN>/<pos>. Paths are pure functions of their inputs,
 * so the same game always maps to the same folder; nothing is created here, callers mkdirs.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.util.Locale

object Storage {
    /** 录像根目录：<外部文件目录>/rec */
    fun root(c: Context): File = File(c.getExternalFilesDir(null), "rec")

    /**
     * 单局机位目录，如 rec/20261216/ABC123/court_02/game_003/cam0；parentFile 即单局目录。
     */
    fun gameDir(c: Context, day: String, code: String, court: Int, seq: Int, pos: String): File =
        File(root(c), String.format(Locale.US, "%s/%s/court_%02d/game_%03d/%s", day, code, court, seq, pos))

    /** 未加载对局时的环形目录：rec/_temp（wait/ 在其下）。 */
    fun tempDir(c: Context): File = File(root(c), "_temp")
}
