package unnamed

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

/** Once the page has loaded, hands it to Android's PrintManager as the print job [docName]. */
class PrintWebViewClient(
    private val activity: Activity,
    private val docName: String,
    private val webView: WebView
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(docName, webView.createPrintDocumentAdapter(docName), PrintAttributes.Builder().build())
    }
}
