// Stand-in for the WebView renderer (not to be had under Robolectric), as a Robolectric shadow
// registered in robolectric.properties. A load (loadDataWithBaseURL, or loadUrl of a file: URL)
// reports onPageStarted and onPageFinished to the client from the main looper, as a page would;
// scripts are recorded, not run; the print adapter writes the page's text (tags dropped) as a PDF
// through Apache PDFBox.
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    private static final int LINE_LENGTH = 90;
    private static final int LINES_A_PAGE = 50;
    private static ShadowRenderedWebView latest;

    @RealObject
    private WebView webView;
    private String pageText = "";
    private final List<String> scripts = new ArrayList<>();

    /**
     * The web view that loaded a page last.
     */
    public static ShadowRenderedWebView latest() {
        return latest;
    }

    public List<String> getEvaluatedScripts() {
        return scripts;
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        render(data, baseUrl == null ? "about:blank" : baseUrl);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String html = "";
        // Only file: URLs are read here; any other URL, or a file that cannot be read, renders as
        // an empty page and still reports a finished load, where a real WebView would load the URL
        // or report an error to the client.
        if (url.startsWith("file:")) {
            try {
                html = new String(Files.readAllBytes(new File(url.replaceFirst("^file:(//)?", "")).toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                html = "";
            }
        }
        render(html, url);
    }

    private void render(String html, final String url) {
        latest = this;
        pageText = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim();
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
        });
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        scripts.add(script);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        final String text = pageText;
        return new PrintDocumentAdapter() {
            // Layout ignores the new print attributes and the cancellation signal, never sets a
            // page count, and always reports the layout as changed.
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            // The requested page ranges and the cancellation signal are ignored: the whole text is
            // always written and reported as all pages.
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    writePdf(text, new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    private static void writePdf(String text, FileOutputStream out) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < text.length(); i += LINE_LENGTH) {
            // The standard font holds Latin-1 only; other characters print as '?'.
            lines.add(text.substring(i, Math.min(text.length(), i + LINE_LENGTH)).replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
        }
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int first = 0; first == 0 || first < lines.size(); first += LINES_A_PAGE) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 11);
                    content.setLeading(14);
                    content.newLineAtOffset(40, 800);
                    for (String line : lines.subList(first, Math.min(lines.size(), first + LINES_A_PAGE))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(out);
            out.flush();
        }
    }
}
