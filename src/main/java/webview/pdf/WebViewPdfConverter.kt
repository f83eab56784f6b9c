/*
 * Renders HTML in an off-screen WebView and prints it to an A4 PDF in the app's files directory,
 * reporting the outcome through ConversionCallback. convertHtmlFile is a one-shot path: it loads a
 * file's text into its own WebView, prints when the page finishes, then destroys that WebView. The
 * other path runs in steps. loadUrl keeps its WebView in the webView field and calls page
 * functions once the page has loaded. The page signals readiness through postMessage, and
 * generatePdf then prints that same WebView, so loadUrl must run first; destroyWebView releases
 * it.
 */
package webview.pdf

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import pdf.print.PdfPrinter
import java.io.File

@SuppressLint("SetJavaScriptEnabled")
class WebViewPdfConverter() {
    /**
     * Set only by loadUrl and read by generatePdf and destroyWebView, so calling either of those
     * before loadUrl throws because the property is lateinit.
     */
    private lateinit var webView: WebView
    private var generateCallback: ConversionCallback? = null
    private lateinit var loadCallback: ConversionCallback;
    fun convertHtmlFile(
        filePath: String,
        applicationContext: Context,
        callback: ConversionCallback
    ) {
        val webView = WebView(applicationContext)
        // The whole file is read as UTF-8 text on the calling thread and loaded with no base URL.
        val htmlFileContent = File(filePath).readText(Charsets.UTF_8)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.setSupportMultipleWindows(true)
        webView.loadDataWithBaseURL(null, htmlFileContent, "text/HTML", "UTF-8", null)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The page's WebView is destroyed once its PDF is written or has failed.
                printToPdf(webView, applicationContext, object : ConversionCallback {
                    override fun onSuccess(filePath: String) {
                        webView.destroy()
                        callback.onSuccess(filePath)
                    }

                    override fun onError() {
                        webView.destroy()
                        callback.onError()
                    }
                })
            }
        }
    }

    fun printToPdf(
        webView: WebView,
        applicationContext: Context,
        callback: ConversionCallback
    ) {
        // The PDF goes under the app's internal files directory with the fixed file name below, so
        // successive prints target the same file.
        val path = applicationContext.filesDir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val attributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            val printHelper = PdfPrinter(attributes)
            // createPrintDocumentAdapter with a job name needs API 21, so the printer is only
            // invoked from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val printAdapter = webView.createPrintDocumentAdapter("TemporaryDocumentName")
                printHelper.print(
                    printAdapter,
                    path,
                    "TemporaryDocumentFile.pdf",
                    PrintResultBridge(callback)
                )
            }
        }
    }

    fun destroyWebView() {
        webView.destroy()
    }

    fun generatePdf(
        applicationContext: Context,
        callback: ConversionCallback
    ) {
        generateCallback = callback
        printToPdf(webView, applicationContext, callback)
    }

    fun loadUrl(
        url: String,
        token: String,
        studentParams: String,
        applicationContext: Context,
        callback: ConversionCallback
    ) {
        Log.i("print", "convertUrl:"+url)
        loadCallback = callback;
        val webView = WebView(applicationContext)
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.setSupportMultipleWindows(true)
        // The page reports that rendering is done through pageRenderComplete.postMessage
        this.webView.addJavascriptInterface(this,"pageRenderComplete")
        webView.loadUrl(url)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.i("print", "onPageFinished")
                Log.i("print", "callJs")
                // The token and params are spliced directly into the script text, so each must
                // already be a valid JavaScript expression, such as a quoted string or an object
                // literal.
                this@WebViewPdfConverter.webView.evaluateJavascript("javascript:initData("+token+")") { }
                this@WebViewPdfConverter.webView.evaluateJavascript("javascript:queryStudentArchives("+studentParams+")") { }
            }
        }
    }

    /**
     * The page calls this on a JavaScript thread, so the callback is posted to the main looper.
     * The result argument is ignored, and success is always reported with the string "true".
     */
    @JavascriptInterface
    fun postMessage(result:String) {
        Log.i("print", "postMessage")
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post{
          loadCallback.onSuccess("true")
        }
    }

    interface ConversionCallback {
        fun onSuccess(filePath: String)
        fun onError()
    }

    /**
     * Adapts PdfPrinter's callback to ConversionCallback, mapping onFailure to onError.
     */
    class PrintResultBridge(private val callback: ConversionCallback) :
        PdfPrinter.Callback {
        override fun onSuccess(filePath: String) {
            callback.onSuccess(filePath)
        }

        override fun onFailure() {
            callback.onError()
        }
    }
}
