/*
 * Drives a PrintDocumentAdapter through its callbacks in order: onStart, then onLayout, and on
 * layout success it opens the target file and calls onWrite for all pages. In this code each path,
 * whether layout fails, the open fails, or the write finishes or fails, calls onFinish once and
 * then one Callback method. The print attributes are fixed per instance, so one printer can lay
 * out several adapters with the same setup.
 */
package pdf.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

/**
 * Prints a document adapter to a PDF file: lays the document out with the attributes given, then
 * writes all its pages into the file and reports the file's absolute path, or a failure.
 */
public class PdfPrinter {
    private final PrintAttributes attributes;

    public PdfPrinter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    public void print(final PrintDocumentAdapter adapter, final File directory, final String fileName,
                      final Callback callback) {
        adapter.onStart();
        // A null old-attributes argument asks for a first layout, with no cancellation signal and
        // no extras. The write is started from inside this callback, so it runs on whatever thread
        // the adapter reports layout on.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // The layout info and the changed flag are ignored; the write always asks for all
                // pages.
                write(adapter, new File(directory, fileName), callback);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                callback.onFailure();
            }
        }, null);
    }

    private void write(final PrintDocumentAdapter adapter, final File file, final Callback callback) {
        final ParcelFileDescriptor descriptor;
        try {
            // MODE_TRUNCATE empties an existing file first, so a shorter PDF leaves none of the
            // old bytes at its end.
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            adapter.onFinish();
            callback.onFailure();
            return;
        }
        // A fresh CancellationSignal that this class never cancels.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finish(adapter, descriptor);
                        // The descriptor is closed before success is reported, so the path is
                        // handed on only after the file is closed.
                        callback.onSuccess(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        finish(adapter, descriptor);
                        callback.onFailure();
                    }
                });
    }

    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
            // The pages are written; a failed close loses nothing.
        }
        adapter.onFinish();
    }

    public interface Callback {
        void onSuccess(String filePath);

        void onFailure();
    }
}
