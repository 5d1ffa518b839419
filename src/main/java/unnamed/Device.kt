package unnamed

import android.os.Build

class Device {
    companion object {
        /**
         * Maker and model, for example "Google Pixel 7".
         */
        fun getDeviceName(): String {
            return "${Build.MANUFACTURER} ${Build.MODEL}"
        }
    }
}
