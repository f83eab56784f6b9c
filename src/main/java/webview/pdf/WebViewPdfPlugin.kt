/*
 * Exposes the converter to Flutter over the ed_web_view_to_pdf method channel, dispatching four
 * method names and answering any other with notImplemented. convertHtmlToPdf uses a fresh
 * converter for each call. loadUrl stores its converter in a field so that later generatePdf and
 * dispose calls act on the page it loaded. Each pending Flutter result is wrapped in a handler
 * that sends the success value or an ERROR code on failure.
 */
package webview.pdf

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WebViewPdfPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    /**
     * Replaced on every loadUrl call and uninitialized until the first one; generatePdf and
     * dispose check this with isInitialized.
     */
    private lateinit var converter: WebViewPdfConverter

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "ed_web_view_to_pdf"
        )
        this.channel.setMethodCallHandler(this)
        this.applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method.equals("convertHtmlToPdf")) {
            convertHtmlToPdf(call, result)
        } else if (call.method.equals("loadUrl")) {
            loadUrl(call, result)
        } else if (call.method.equals("generatePdf")) {
            generatePdf(call, result)
        } else if (call.method.equals("dispose")) {
            disposeConverter()
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun convertHtmlToPdf(call: MethodCall, result: Result) {
        // The argument is required, and a missing htmlFilePath throws here instead of returning an
        // error result.
        val htmlFilePath = call.argument<String>("htmlFilePath")!!
        // The converter is local, so dispose cannot reach the WebView used here; convertHtmlFile
        // destroys that WebView itself after printing.
        val converter = WebViewPdfConverter()
        converter.convertHtmlFile(
            htmlFilePath,
            applicationContext,
            ConvertResultHandler(result)
        )
    }

    private fun disposeConverter() {
        if (this::converter.isInitialized) converter.destroyWebView()
    }

    private fun generatePdf(call: MethodCall, result: Result) {
        // Without a page loaded by loadUrl there is nothing to print.
        if (!this::converter.isInitialized) return GenerateResultHandler(result).onError()
        converter.generatePdf(applicationContext, GenerateResultHandler(result))
    }

    private fun loadUrl(call: MethodCall, result: Result) {
        val url = call.argument<String>("url")!!
        val token = call.argument<String>("token")!!
        val params = call.argument<String>("params")!!
        // Replacing the converter means later generatePdf and dispose calls act only on this newly
        // loaded page.
        converter = WebViewPdfConverter()
        converter.loadUrl(url, token, params, applicationContext, LoadUrlResultHandler(
            result
        ))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further channel calls from reaching onMethodCall.
        channel.setMethodCallHandler(null)
    }

    class ConvertResultHandler internal constructor(private val result: Result) :
        WebViewPdfConverter.ConversionCallback {
        override fun onSuccess(filePath: String) {
            result.success(filePath)
        }

        override fun onError() {
            result.error("ERROR", "Unable to convert html to pdf document!", "")
        }
    }

    /**
     * For loadUrl, the success value is the string "true" sent by the page's postMessage, not a
     * file path.
     */
    class LoadUrlResultHandler internal constructor(private val result: Result) :
        WebViewPdfConverter.ConversionCallback {
        override fun onSuccess(filePath: String) {
            result.success(filePath)
        }

        override fun onError() {
            result.error("ERROR", "Unable to convert html to pdf document!", "")
        }
    }

    class GenerateResultHandler internal constructor(private val result: Result) :
        WebViewPdfConverter.ConversionCallback {
        override fun onSuccess(filePath: String) {
            result.success(filePath)
        }

        override fun onError() {
            result.error("ERROR", "Unable to convert html to pdf document!", "")
        }
    }
}
