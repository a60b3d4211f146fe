package unnamed

import android.content.Context

/** The app-wide bitmap cache that [getInstance] builds. */
class BitmapCache(val contextProvider: AppContextProvider)

class AppContextProvider(val context: Context)

/** Its class lock guards the app's singletons. */
object Singletons
