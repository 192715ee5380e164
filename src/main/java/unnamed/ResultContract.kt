package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/** AndroidX's activity-result contracts; [role] picks one. 1: the system image picker (input: a MIME type, result: the chosen Uri or null). */
class ResultContract(role: Byte) : ActivityResultContract<Any?, Any?>() {
    @Suppress("UNCHECKED_CAST")
    private val contract = when (role.toInt()) {
        1 -> ActivityResultContracts.GetContent()
        else -> throw IllegalArgumentException("role $role")
    } as ActivityResultContract<Any?, Any?>

    override fun createIntent(context: Context, input: Any?): Intent = contract.createIntent(context, input)

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? =
        contract.getSynchronousResult(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = contract.parseResult(resultCode, intent)
}
