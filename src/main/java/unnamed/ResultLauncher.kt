package unnamed

import androidx.activity.result.ActivityResultLauncher

/** AndroidX's ActivityResultLauncher, as [BaseActivity.registerForResult] gives it. */
class ResultLauncher(private val launcher: ActivityResultLauncher<Any?>) {
    fun launch(input: Any?) = launcher.launch(input)
}
