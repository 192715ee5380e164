package unnamed

import android.content.Context

/** The app-wide objects that the screens share. */
class AppComponent(context: Context) {
    val layoutRepository = LayoutRepository(context)
}
