/*
 * A freshly built MainActivity shows the not-connected status text and a dot whose background the
 * shadow drawable records as created from dot_gray.
 */
package com.zalsanix.rec

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsUnconnectedWithGreyDot() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("未连接", a.findViewById<TextView>(R.id.txtStatus).text.toString())
        val dot = shadowOf(a.findViewById<android.view.View>(R.id.dot).background)
        assertEquals(R.drawable.dot_gray, dot.createdFromResId)
    }
}
