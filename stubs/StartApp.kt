// Stand-in for the phone that runs the app: starts the backend replacement (Backend) with
// stubs/sample-data.json, then opens the launcher activity under Robolectric, follows the screens
// the app opens until none opens for three seconds, and prints the screen reached and its visible
// texts. Run by the README's start command; the test command leaves it out.
package stubs

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Backend(File("stubs/sample-data.json")).start()
        System.setProperty("evidenciapp.api", backend.url)
        val app = RuntimeEnvironment.getApplication()
        online(true)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        var quiet = 0
        while (quiet < 30) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                quiet = 0
            } else {
                Thread.sleep(100)
                quiet++
            }
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
        }
        println("Pantalla: ${activity!!.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        backend.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> listOfNotNull((view as? TextInputLayout)?.hint?.toString()) +
            (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The phone's connection: its active network reaches the internet, or there is none. */
fun online(reachesInternet: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    if (reachesInternet) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    } else {
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }
}
