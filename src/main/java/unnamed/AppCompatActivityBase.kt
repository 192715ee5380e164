package unnamed

import androidx.appcompat.app.AppCompatActivity

/** The AppCompatActivity that the boards list extends. */
open class AppCompatActivityBase : AppCompatActivity()
