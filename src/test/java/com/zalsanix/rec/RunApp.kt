/*
 * Manual run of the app under Robolectric, landscape at 800x400 dp with native graphics. It saves
 * settings from the rec.code, rec.pwd and rec.court properties and runs the main looper for
 * rec.seconds rounds. It then prints the main screen's text fields and writes the drawn decor view
 * to target/screen.png.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * 启动应用（README 的启动命令；默认测试不跑它）：用示例比赛的设置启动 App 与 MainActivity，
 * 让主线程跑几秒使轮询连上 rec.server 指向的替身服务器，打印界面内容并存一张截图。
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        Harness.saveSettings(System.getProperty("rec.code", "A1024"), System.getProperty("rec.pwd", "8866"),
            System.getProperty("rec.court", "1").toInt())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Each round moves the looper clock one second, gives real threads 300 ms, then runs
        // whatever they posted back.
        repeat(System.getProperty("rec.seconds", "10").toInt()) { looper.idleFor(Duration.ofSeconds(1)); Thread.sleep(300); looper.idle() }
        fun t(id: Int) = a.findViewById<TextView>(id).text
        println("状态：${t(R.id.txtStatus)}\n比分：${t(R.id.txtScore)}\n比赛：${t(R.id.txtMatchTitle)}\n" +
            "当前：${t(R.id.txtMatchScore)}  ${t(R.id.txtMatchPlayers)}\n下一场：${t(R.id.txtNextGame)}")
        val root: View = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：target/screen.png")
    }
}
