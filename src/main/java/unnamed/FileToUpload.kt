/*
 * Holds one file to upload: a type, optional bitmap and settable server path.
 */
package unnamed

import android.graphics.Bitmap

data class  FileToUpload(
    val type: String,
    val image: Bitmap?,
    var pathServer: String?
)
