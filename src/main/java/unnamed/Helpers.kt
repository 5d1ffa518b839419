/*
 * Shared helpers live in the companion object, so callers use them without an instance: one date
 * pattern for formatting and parsing timestamps, snackbar builders, and encoders that turn
 * drawables or bitmaps into byte arrays. The prefix fields are mutable strings that callers match
 * against file names, as when the splash screen deletes every file whose name contains
 * PREFIX_TEMP_SIGNATURE.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.som.stein.R
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Helpers {
    companion object {

        /**
         * No Locale is given, so the device default applies; getDateTimeMillis uses the same
         * pattern by default, so strings from formatDate parse back to the same second.
         */
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var PREFIX_TEMP_SIGNATURE = "sigature_temp"
        var PREFIX_STORAGE_SIGNATURE = "signature-store"
        var PREFIX_STORAGE_FOTO = "foto-store"

        public fun showSnackbar(text: String, contextView: View, color: Int? = null)
        {
            val snack = Snackbar.make(contextView, text, Snackbar.LENGTH_SHORT)
            if(color != null)
            {
                snack.setBackgroundTint(color)
            }
            snack.show()
        }

        public fun showSnackbarProgress(text: String, contextView: View, context: Context): Snackbar
        {
            val snack = Snackbar.make(contextView, text, Snackbar.LENGTH_INDEFINITE)

            // The parent of the message view gets a ProgressBar at index 0, so the spinner shows
            // before the text; with LENGTH_INDEFINITE the caller must dismiss the returned
            // snackbar.
            val contentLay = snack.view.findViewById<View>(R.id.snackbar_text).parent as ViewGroup
            val item = ProgressBar(context)
            contentLay.addView(item, 0)

            return snack
        }

        fun formatDate(date: Date): String {
            return dateFormat.format(date)
        }

        fun getDateTime(): String {
            val date = Date()
            return formatDate(date)
        }

        /**
         * Retornar una cadena de bytes.
         */
        fun getFileDataFromDrawable(context: Context, id: Int): ByteArray? {
            val bitmapDrawable = ContextCompat.getDrawable(context, id) as BitmapDrawable?
            val bitmap = bitmapDrawable!!.bitmap
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 0 does not lower image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            return stream.toByteArray()
        }

        fun getFileDataFromDrawable(context: Context, drawable: Drawable): ByteArray? {
            // The cast throws for any drawable that is not a BitmapDrawable; the result is JPEG at
            // quality 90.
            val bitmapDrawable = drawable as BitmapDrawable
            val bitmap = bitmapDrawable.bitmap
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            return stream.toByteArray()
        }

        fun getFileDataFromBitmap(bitmap: Bitmap?, compress: Bitmap.CompressFormat): ByteArray? {
            val stream = ByteArrayOutputStream()
            // A null bitmap yields an empty array, not null.
            if(bitmap != null) {
                bitmap.compress(compress, 90, stream)
            }
            return stream.toByteArray()
        }

        /**
         * A null dateString returns the current time; otherwise a parse failure is caught and 0 is
         * returned, since millis keeps its start value.
         */
        fun getDateTimeMillis(dateString: String? = null, format: String = "yyyy-MM-dd HH:mm:ss"): Long {
            var date: Date?
            var millis = 0L
            try {
                if(dateString == null)
                {
                    return System.currentTimeMillis()
                }
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                date = sdf.parse(dateString)
                millis = date?.time ?: millis
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return millis
        }
    }
}
