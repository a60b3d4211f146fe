package unnamed

import android.util.Log

/** A non-empty ".bin" file found by [collectBinFiles]. */
class BinFile(val path: String)

/** The app's logger; [shared] writes to Android's log. */
class AppLog(private val tag: String) {
    fun log(message: String) {
        Log.w(tag, message)
    }

    companion object {
        @JvmField
        val shared = AppLog("AppUtils")
    }
}
