/*
 * Answers whether the device currently has a network that reports internet capability, using
 * ConnectivityManager's capabilities for the active network.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class Network {
    companion object {
        /**
         * True when the active network reports that it reaches the internet.
         */
        fun hasInternet(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // If there is no active network or no capabilities for it, the elvis returns false
            // instead of checking further.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
