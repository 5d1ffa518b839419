/*
 * Robolectric tests of SignatureActivity's pad. They cover refusing an empty pad, clearing a drawn
 * stroke, and saving a drawn signature whose file name is returned as pathBitmap. Each test gets
 * its own activity from the property initialisers. draw() feeds the pad one synthetic stroke,
 * because the pad only counts as signed after real touch events.
 */
package com.fenrira.evidenciapp

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.fenrira.evidenciapp.Support.app
import com.github.gcacace.signaturepad.views.SignaturePad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignatureActivityTest {
    private val activity = Robolectric.buildActivity(SignatureActivity::class.java).setup().get()
    private val pad = activity.findViewById<SignaturePad>(R.id.signature_pad)

    private fun draw() {
        // Every event shares this down time; event times step 20 ms, so the stroke runs from 0 to
        // 80 ms over five points.
        val time = SystemClock.uptimeMillis()
        val points = listOf(10f to 10f, 30f to 20f, 50f to 40f, 70f to 45f, 90f to 60f)
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20L, action, x, y, 0))
        }
    }

    @Test
    fun anEmptyPadIsRefusedAndClearEmptiesIt() {
        // Pressing add on an untouched pad shows the snackbar and keeps the activity open.
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        Support.idleUntil { Support.snackbar(activity) != null }
        assertEquals("Se debe ingresar la firma", Support.snackbar(activity))
        assertFalse(activity.isFinishing)

        draw()
        assertFalse(pad.isEmpty)
        activity.findViewById<Button>(R.id.btnClear).performClick()
        assertTrue(pad.isEmpty)
    }

    @Test
    fun aDrawnSignatureIsSavedAndItsNameReturned() {
        draw()
        activity.findViewById<Button>(R.id.buttonAdd).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val name = shadowOf(activity).resultIntent.getStringExtra("pathBitmap")!!
        // The returned name is relative to filesDir, follows the sigature_temp_ prefix with a .png
        // suffix, and names a file that is not empty.
        assertTrue(name.startsWith("sigature_temp_") && name.endsWith(".png"))
        assertTrue(File(app.filesDir, name).length() > 0)
    }
}
