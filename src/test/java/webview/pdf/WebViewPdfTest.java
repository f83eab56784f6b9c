/*
 * Tests a channel that renders HTML in a WebView and prints it to a PDF, reading each PDF's text
 * back with PDFBox. convertHtmlToPdf does this in one call for a local HTML file. The other path
 * loads a URL, runs two scripts in the page, keeps the reply open until the page reports through
 * its JavaScript interface that rendering is complete, then generatePdf prints the loaded page and
 * dispose destroys the WebView. The WebView is recorded by ShadowRenderedWebView, which gives the
 * scripts it was asked to evaluate and whether it was destroyed.
 */
package webview.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import example.FlutterHost;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.ShadowRenderedWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPdfTest {
    private static final String CHANNEL = "ed_web_view_to_pdf";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FlutterHost host;
    private File page;

    @Before
    public void attach() throws Exception {
        host = new FlutterHost();
        // The page has a heading, a paragraph and a script, whose text must not appear in the PDF.
        page = Files.write(folder.newFile("page.html").toPath(),
                "<html><body><h1>Archive</h1><p>Ada Lovelace, class 3B</p><script>var x = 1;</script></body></html>"
                        .getBytes("UTF-8")).toFile();
    }

    /**
     * Waits up to 10 s for the reply and returns it either way; a reply not yet done fails in the
     * caller's assertions.
     */
    private FlutterHost.Reply callAndWait(String method, Object arguments) {
        FlutterHost.Reply reply = host.call(CHANNEL, method, arguments);
        host.waitFor(() -> reply.done, 10000);
        return reply;
    }

    /**
     * The reply value is the PDF path; the document is closed once its text is read.
     */
    private static String pdfText(Object path) throws Exception {
        try (PDDocument document = Loader.loadPDF(new File((String) path))) {
            return new PDFTextStripper().getText(document);
        }
    }

    private Map<String, Object> htmlFile() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("htmlFilePath", page.getPath());
        return arguments;
    }

    @Test
    public void convertHtmlToPdfRepliesThePathOfAPdfOfThePage() throws Exception {
        FlutterHost.Reply reply = callAndWait("convertHtmlToPdf", htmlFile());
        String text = pdfText(reply.value);
        // Heading and paragraph are expected in the extracted text separated by a space.
        assertTrue(text, text.contains("Archive Ada Lovelace, class 3B"));
        assertFalse(text.contains("var x"));
    }

    @Test
    public void loadedPageIsQueriedReportsRenderedAndPrints() throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", "file://" + page.getAbsolutePath());
        // The token keeps its quotes and the params are inserted unchanged, as the expected script
        // strings show.
        arguments.put("token", "'t-1'");
        arguments.put("params", "{id: 7}");
        // A one-element array lets the reply callback store the thread it ran on, since a lambda
        // cannot assign a local variable.
        Thread[] replyThread = new Thread[1];
        FlutterHost.Reply loaded = host.call(CHANNEL, "loadUrl", arguments,
                reply -> replyThread[0] = Thread.currentThread());
        ShadowRenderedWebView webView = ShadowRenderedWebView.latest();
        // The two scripts are evaluated in order: initData with the token, then the query with the
        // params.
        assertTrue(host.waitFor(() -> webView.getEvaluatedScripts().size() == 2, 5000));
        assertEquals("javascript:initData('t-1')", webView.getEvaluatedScripts().get(0));
        assertEquals("javascript:queryStudentArchives({id: 7})", webView.getEvaluatedScripts().get(1));
        // The load reply stays open until the page reports rendering.
        assertFalse(loaded.done);

        // Simulates the page calling postMessage on the "pageRenderComplete" interface; the reply
        // then becomes the string "true".
        host.js("pageRenderComplete", "postMessage", "done");
        assertEquals("true", loaded.value);
        // The reply is delivered on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), replyThread[0]);

        String text = pdfText(callAndWait("generatePdf", null).value);
        assertTrue(text, text.contains("Ada Lovelace"));

        assertTrue(host.call(CHANNEL, "dispose", null).done);
        assertTrue(webView.wasDestroyCalled());
    }

    @Test
    public void failedPrintRepliesErrorAndUnknownMethodsNotImplemented() {
        // The PDF's file name is taken by a folder, so the print cannot write it.
        assertTrue(new File(host.context.getFilesDir(), "TemporaryDocumentFile.pdf").mkdirs());
        // A folder already holds the PDF's file name, so the conversion replies the code ERROR.
        FlutterHost.Reply reply = callAndWait("convertHtmlToPdf", htmlFile());
        assertEquals("ERROR", reply.code);

        assertTrue(host.call(CHANNEL, "print", null).notImplemented);
    }
}
