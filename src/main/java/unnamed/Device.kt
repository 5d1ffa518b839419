package unnamed

import android.os.Build

class Device {
    companion object {
        /**
         * Maker and model, for example "Google Pixel 7"; the model alone when it already starts
         * with the maker.
         */
        fun getDeviceName(): String {
            if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) {
                return Build.MODEL
            }
            return "${Build.MANUFACTURER} ${Build.MODEL}"
        }
    }
}
