/*
 * Lets the user draw a signature, saves it as a PNG with a transparent background in the app's
 * private files, and returns the saved file name to the caller as the "pathBitmap" extra with
 * RESULT_OK. The add button refuses an empty pad, then calls saveFile and finishes only when it
 * gets a name back. A null result leaves the user on this screen with an error snackbar. The clear
 * button only wipes the pad.
 */
package com.fenrira.evidenciapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import unnamed.Helpers

class SignatureActivity : AppCompatActivity() {

    lateinit  var btnClear : Button
    lateinit var buttonAdd: Button
    lateinit var  signature : SignaturePad


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        supportActionBar?.hide()

        signature = findViewById<SignaturePad>(R.id.signature_pad)

        buttonAdd = findViewById<Button>(R.id.buttonAdd)
        buttonAdd.setOnClickListener {


            if(signature.isEmpty())
            {
                Helpers.showSnackbar("Se debe ingresar la firma",findViewById<View>(R.id.context_view))
                return@setOnClickListener
            }

            val image = signature.transparentSignatureBitmap

            val pathBitmap = saveFile(image)

            if(pathBitmap != null)
            {
                val i = Intent()
                // The extra holds a bare file name relative to the app's files directory, as
                // passed to openFileOutput, not a full path.
                i.putExtra("pathBitmap",pathBitmap)
                setResult(Activity.RESULT_OK,i)
                finish()
            }else{
                Helpers.showSnackbar("Error al guardar la firma, asegurate de tener los permisos necesario.",findViewById<View>(R.id.context_view))
            }

        }

        btnClear = findViewById<Button>(R.id.btnClear)
        btnClear.setOnClickListener {
            signature.clear()
        }

    }

    // Writes the bitmap as PNG to app-private storage; returns the file name, or null on failure
    fun saveFile(image: Bitmap) : String? {

        try {

            // The name has day, month, year, then hour, minute and second, so two saves in the
            // same second get the same name and the later one overwrites the earlier.
            val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val mImageName = Helpers.PREFIX_TEMP_SIGNATURE + "_" + timeStamp + ".png"

            val fos:FileOutputStream = openFileOutput(mImageName,MODE_PRIVATE)

            // PNG is lossless, so the quality value 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos)

            fos.close()

            return mImageName
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }
}
