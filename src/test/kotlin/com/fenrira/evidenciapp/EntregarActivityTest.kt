/*
 * Robolectric tests of EntregarActivity's delivery and problem forms: validation messages, photo
 * and signature capture, and saving. takePhoto and sign stand in for the camera app and
 * SignatureActivity. They answer the activity's own requests with prepared image files, so its
 * result handling runs as it would on a device. Local cases seed a guide through Support.localGuia
 * and read it back with Guia(app). Server cases use Support.backend and a saved token, then
 * inspect the backend's recorded movements and files. The FileProvider cache is cleared before
 * each test so stale roots from an earlier files dir are not reused.
 */
package com.fenrira.evidenciapp

import DB.Guia
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.fenrira.evidenciapp.Support.app
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Helpers
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class EntregarActivityTest {
    /** FileProvider keeps each authority's roots in a static cache, which outlives a test's files dir. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A guide scanned a day ago. */
    private fun localGuia(number: String) = Support.localGuia(number, Helpers.formatDate(Date(System.currentTimeMillis() - 86_400_000L)))

    /**
     * setup() drives the activity through creation to resumed. The extras lambda runs after
     * entregar and no_de_guia are put, so it can add keys or override those two.
     */
    private fun start(number: String, entregar: Boolean, extras: Intent.() -> Unit = {}): EntregarActivity {
        val intent = Intent(app, EntregarActivity::class.java).putExtra("entregar", entregar).putExtra("no_de_guia", number).apply(extras)
        return Robolectric.buildActivity(EntregarActivity::class.java, intent).setup().get()
    }

    /** Plays the camera app: writes a JPEG into EXTRA_OUTPUT's file and answers RESULT_OK. */
    private fun takePhoto(activity: Activity, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL,
                          returnTo: () -> Activity = { activity }) {
        // Clicking the add-photo button makes the activity start the capture intent that is
        // checked and answered below.
        activity.findViewById<Button>(R.id.btnAddFoto).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The capture must use ACTION_IMAGE_CAPTURE with request code 1111, the pair the
        // activity's result handling is expected to answer.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 1111, request.intent.action to request.requestCode)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The content URI's last segment is used as the file name inside the external Pictures
        // dir. This is where the JPEG must be written for the activity to read it back.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // The EXIF orientation is stored after the pixels are written. This lets a test check that
        // the activity rotates by the tag; ORIENTATION_NORMAL asks for no rotation.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        // returnTo lets the result reach a different instance, such as one recreated after the
        // camera was launched, instead of the one that started it.
        shadowOf(returnTo()).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    private fun sign(activity: Activity) {
        // The signature image is written beforehand under the name later returned as pathBitmap.
        // SignatureActivity itself never runs in these tests.
        ImageIO.write(BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", File(app.filesDir, "sigature_temp_1.png"))
        activity.findViewById<Button>(R.id.btnFirma).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SignatureActivity::class.java.name, request.intent.component!!.className)
        // The result carries only the file name, relative to filesDir, not a full path.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("pathBitmap", "sigature_temp_1.png"))
    }

    /**
     * Reads the pixel size of the bitmap actually shown in the photo at that index of a column,
     * after any rotation and scaling.
     */
    private fun photoSize(column: LinearLayout, index: Int) =
        (column.getChildAt(index).findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.run { width to height }

    private fun save(activity: Activity) = activity.findViewById<Button>(R.id.btnSaveData).performClick()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString().orEmpty()

    /**
     * A successful save means the activity is finishing with RESULT_OK and a true save flag that
     * its caller reads.
     */
    private fun assertSaved(activity: Activity) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("save", false))
    }

    @Test
    fun aDeliveryNeedsASignatureAndAPhotoAndIsStoredLocally() {
        localGuia("G-1")
        val activity = start("G-1", true)
        // Saving an empty form must show the signature and photo errors together and leave the
        // activity open.
        save(activity)
        assertEquals("La firma es necesaria", text(activity, R.id.errorFirma))
        assertEquals("Toma por lo menos una foto como evidencia", text(activity, R.id.errorFotos))
        assertFalse(activity.isFinishing)

        // Photos alternate between two columns: the first and third land in listFotos1, the second
        // in listFotos2.
        val columns = listOf(R.id.listFotos1, R.id.listFotos2).map { activity.findViewById<LinearLayout>(it) }
        takePhoto(activity, 40, 20, ExifInterface.ORIENTATION_ROTATE_90)
        takePhoto(activity, 40, 20)
        takePhoto(activity, 30, 30)
        // Worked sizes: the 40x20 photo tagged ROTATE_90 comes back as 360x720, with width and
        // height swapped. The untagged 40x20 stays landscape at 1280x640, and the square 30x30
        // stays square at 720x720.
        assertEquals(360 to 720, photoSize(columns[0], 0))
        assertEquals(1280 to 640, photoSize(columns[1], 0))
        assertEquals(720 to 720, photoSize(columns[0], 1))
        // Closing the first photo in column one leaves one photo in each column, so only two
        // photos are saved.
        columns[0].getChildAt(0).findViewById<Button>(R.id.btnClose).performClick()
        assertEquals(listOf(1, 1), columns.map { it.childCount })

        sign(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgViewSignature).visibility)
        // Photos saved earlier in these seconds hold every name a 0..200 suffix could give.
        val earlier = (0..2).flatMap { second ->
            val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date(System.currentTimeMillis() + second * 1000))
            (0..200).map { File(app.filesDir, "${Helpers.PREFIX_STORAGE_FOTO}_${timeStamp}_$it.jpg").apply { writeText("earlier") } }
        }
        // Saving must pick names that collide with none of the prepared files, or one of them
        // would be overwritten.
        save(activity)

        assertSaved(activity)
        val movimiento = Guia(app).findByGuia("G-1").lastMovimiento()
        assertEquals("ENTREGADO", movimiento.status)
        // Two distinct names match the two photos left after the close.
        assertEquals(2, movimiento.fotosArray.toSet().size)
        // The photo and signature names in the movement must refer to files that exist in
        // filesDir.
        assertTrue((movimiento.fotosArray + movimiento.firma!!).all { File(app.filesDir, it).exists() })
        // Every prepared file still holds its original text, so the save wrote only to new names.
        assertTrue(earlier.all { it.readText() == "earlier" })
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsKept() {
        localGuia("G-3")
        val controller = Robolectric.buildActivity(EntregarActivity::class.java,
            Intent(app, EntregarActivity::class.java).putExtra("entregar", true).putExtra("no_de_guia", "G-3")).setup()
        // The camera answers the recreated instance. The test requires the pending photo to be
        // kept across recreation and shown in the first column.
        takePhoto(controller.get(), 40, 20) { controller.recreate().get() }
        assertEquals(1, controller.get().findViewById<LinearLayout>(R.id.listFotos1).childCount)
    }

    @Test
    fun aDeliveryFromTheSearchGoesToTheBackend() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        // direct_to_server makes the save go to the backend instead of the local store.
        val activity = start("SOL-3", true) { putExtra("direct_to_server", true) }
        takePhoto(activity, 40, 20)
        sign(activity)
        save(activity)

        // Sending to the backend happens asynchronously, so the test waits for finishing before
        // checking the result and the backend.
        Support.idleUntil { activity.isFinishing }
        assertSaved(activity)
        val movimiento = backend.guia("SOL-3")!!.getAsJsonArray("movimientos").last().asJsonObject
        assertEquals("ENTREGADO", movimiento["status"].asString)
        assertTrue(movimiento["firma"].asString in backend.files)
        // The backend holds exactly two files: the signature checked above and, by count, the
        // single photo.
        assertEquals(2, backend.files.size)
        backend.stop()
    }

    @Test
    fun aProblemNeedsAReasonAndAPartialRejectionItsPackages() {
        localGuia("G-2")
        val activity = start("G-2", false)
        // A problem report (entregar false) hides the signature button, and no photo is taken in
        // this test.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnFirma).visibility)
        save(activity)
        // With no reason chosen, save shows the error on the reason field's layout.
        assertEquals("Es requerido añadir una razón", error(activity, R.id.contain_actx_razon))

        val razon = activity.findViewById<AutoCompleteTextView>(R.id.actx_razon)
        razon.showDropDown()
        // Idling the main looper lets the dropdown list settle before listSelection picks index 5.
        // performCompletion then fills in that entry, which is expected to be Rechazo parcial.
        shadowOf(Looper.getMainLooper()).idle()
        razon.listSelection = 5
        razon.performCompletion()
        assertEquals("Rechazo parcial", razon.text.toString())
        // Choosing a partial rejection reveals the package count field, and its value is then
        // validated.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contain_numero_paquetes).visibility)
        // A count of 0 is refused; the count must be above zero.
        activity.findViewById<TextInputEditText>(R.id.edt_numero_paquetes).setText("0")
        save(activity)
        assertEquals("El número de paquetes debe ser mayor a 0", error(activity, R.id.contain_numero_paquetes))
        assertFalse(activity.isFinishing)

        activity.findViewById<TextInputEditText>(R.id.edt_numero_paquetes).setText("2")
        save(activity)
        assertSaved(activity)
        val movimiento = Guia(app).findByGuia("G-2").lastMovimiento()
        // The reason is stored as the movement's note, and the package count as an integer.
        assertEquals(listOf("PROBLEMA", "Rechazo parcial", 2), listOf(movimiento.status, movimiento.nota, movimiento.numero_paquetes_entregados))
        // No photos were taken, so the movement's fotos field is null rather than an empty list.
        assertNull(movimiento.fotos)
    }

    @Test
    fun anArgomexDeliveryAsksWhoReceivedAndHowAndSendsIt() {
        val backend = Support.backend()
        Support.saveToken("token-valido")
        // The product list is passed as a file name inside filesDir, as BuscarGuias produces it.
        File(app.filesDir, "productos.json").writeText("""[{"codigo":"SKU-1","nombre":"Taladro","cantidad":2}]""")
        val activity = start("ARG-1", true) {
            putExtra("tipo_guia", "argomex").putExtra("productos", "productos.json").putExtra("direct_to_server", true)
        }
        val productos = activity.findViewById<LinearLayout>(R.id.containListProducts)
        assertEquals(listOf("SKU-1", "Taladro", "2"), listOf(R.id.codigo, R.id.nombre, R.id.cantidad).map {
            productos.getChildAt(0).findViewById<TextView>(it).text.toString()
        })
        takePhoto(activity, 40, 20)
        sign(activity)
        save(activity)
        val required = listOf(R.id.contain_actx_completo, R.id.contain_actx_estado, R.id.containQuienRecibe)
        // Photo and signature are present, yet the three Argomex-only fields are each reported
        // with the same required message.
        assertEquals(List(3) { "Este campo es requerido" }, required.map { error(activity, it) })

        // Passing false to setText fills the dropdown field without filtering, so no popup list
        // opens.
        activity.findViewById<AutoCompleteTextView>(R.id.actx_completo).setText("No", false)
        activity.findViewById<AutoCompleteTextView>(R.id.actx_estado).setText("Si", false)
        activity.findViewById<TextInputEditText>(R.id.edtQuienRecibe).setText("Juan")
        // Answering No to the completeness question reveals the note field, which then becomes
        // required.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containArgoNota).visibility)
        save(activity)
        assertEquals("Este campo es requerido", error(activity, R.id.containArgoNota))
        assertFalse(activity.isFinishing)

        activity.findViewById<TextInputEditText>(R.id.txfNotaArgo).setText("Falta una pieza")
        save(activity)
        Support.idleUntil { activity.isFinishing }
        val movimiento = backend.guia("ARG-1")!!.getAsJsonArray("movimientos").last().asJsonObject
        // The Yes/No answers reach the backend as the strings false and true, next to the
        // receiver's name and the note.
        assertEquals(listOf("ENTREGADO", "false", "true", "Juan", "Falta una pieza"),
            listOf("status", "recibi_completo", "buen_estado", "quien_recibe", "nota_argo").map { movimiento[it].asString })
        backend.stop()
    }
}
