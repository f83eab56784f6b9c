/*
 * Drives two upload plug-in channels through FlutterHost against a local OSS server that keeps
 * each bucket as a folder under a temporary storage directory. Each test sets the client's
 * parameters by channel calls and then starts uploads, whose replies come back at once while the
 * outcome arrives later as event maps on the channel name plus "_event". The listener appends
 * every event map to one list, and the tests poll that list with waitFor until a given event
 * method has been seen a given number of times. Results are checked on disk: stored bytes against
 * the source file, and the content type from a file stored beside the object.
 */
package cloud.zallario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Helpers.last;
import static support.Helpers.methods;

import example.FlutterHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.LocalOssServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Channel of the single-object client; its events come on this name plus "_event".
     */
    private static final String OSS = "plugins.oss_client_upload";
    /**
     * Channel of the queued upload client, whose files go to addresses built by url().
     */
    private static final String VOD = "plugins.oss_client_vod_upload";
    /**
     * The only security token the server is given; the tests pass "stale" to get AccessDenied or
     * onTokenExpired.
     */
    private static final String TOKEN = "token-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FlutterHost host;
    private LocalOssServer server;
    private File bucket;
    /**
     * Every event map received so far, in arrival order; methods() turns it into the list of their
     * "method" values.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new FlutterHost();
        // Only a "bucket" folder is created under storage, so the bucket name "missing" gives
        // NoSuchBucket.
        File storage = folder.newFolder("storage");
        bucket = new File(storage, "bucket");
        bucket.mkdir();
        // Port 0 is passed and the port in use is read back with getPort for every URL.
        server = new LocalOssServer(0, storage, TOKEN);
    }

    @After
    public void stop() {
        // A new server is built for each test in start(), so this one is closed after each test.
        server.close();
    }

    /**
     * Writes a source file of size bytes next to, not inside, the storage folder.
     */
    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*31 plus the name length, cut to 8 bits: for "a.txt" (length 5) the bytes
            // are 5, 36, 67, and at i = 9 the value 284 wraps to 28.
            data[i] = (byte) (i * 31 + name.length());
        }
        return Files.write(new File(folder.getRoot(), name).toPath(), data).toFile();
    }

    /**
     * The address for a queued file, so 1.mp4 under key "v/1.mp4" goes to /bucket/v/1.mp4 on the
     * local server.
     */
    private String url(String key) {
        return "http://127.0.0.1:" + server.getPort() + "/bucket/" + key;
    }

    private long count(String method) {
        return Collections.frequency(methods(events), method);
    }

    /**
     * Waits up to 10 s and gives whether the count was reached; ">=" lets later events of the same
     * method arrive without failing the wait.
     */
    private boolean waitForCount(String method, int count) {
        return host.waitFor(() -> count(method) >= count, 10000);
    }

    /**
     * Sets every client parameter on the channel and then calls initClient, whose reply must
     * already be done.
     */
    private void ossClient(String bucketName, String key, File file, String contentType, String token) {
        host.listen(OSS + "_event", events::add);
        host.call(OSS, "setEndpoint", "http://127.0.0.1:" + server.getPort());
        host.call(OSS, "setBucketName", bucketName);
        host.call(OSS, "setObjectKey", key);
        host.call(OSS, "setFilePath", file.getPath());
        host.call(OSS, "setContentType", contentType);
        host.call(OSS, "setAccessKeyId", "id");
        host.call(OSS, "setAccessKeySecret", "secret");
        host.call(OSS, "setSecurityToken", token);
        assertTrue(host.call(OSS, "initClient", null).done);
    }

    /**
     * The auth goes as given, so an empty string gives a file with no usable auth.
     */
    private void addVodFile(File file, String auth, String key) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("filePath", file.getPath());
        arguments.put("uploadAuth", auth);
        arguments.put("uploadAddress", url(key));
        host.call(VOD, "addFile", arguments);
    }

    private void assertStored(String key, File file) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(bucket, key).toPath()));
    }

    /**
     * The server stores the object's content type as text in a file named after the key plus
     * ".content-type".
     */
    private String contentType(String key) throws Exception {
        return new String(Files.readAllBytes(new File(bucket, key + ".content-type").toPath()), "UTF-8");
    }

    @Test
    public void ossUploadStoresTheObjectWithItsContentType() throws Exception {
        // 300000 bytes, so the upload reports more than one progress step.
        File file = file("a.txt", 300000);
        ossClient("bucket", "docs/a.txt", file, "text/plain", TOKEN);
        // The upload reply is done at once; completion is only seen through onFinish.
        assertTrue(host.call(OSS, "upload", null).done);
        assertTrue(waitForCount("onFinish", 1));
        // No event comes before the first progress report.
        assertEquals("onProgress", methods(events).get(0));
        // totalSize arrives as a Long, so it is compared with 300000L; an int literal would not be
        // equal.
        assertEquals(300000L, last(events, "onProgress").get("totalSize"));
        assertStored("docs/a.txt", file);
        assertEquals("text/plain", contentType("docs/a.txt"));

        // No content type is set here, yet the server records image/png, taken from the ".png"
        // key.
        ossClient("bucket", "b.png", file, null, TOKEN);
        host.call(OSS, "upload", null);
        // The count includes the first upload, so 2 means this second upload has finished.
        assertTrue(waitForCount("onFinish", 2));
        assertEquals("image/png", contentType("b.png"));
    }

    @Test
    public void ossErrorsReachDartAndARenewedTokenUploads() throws Exception {
        File file = file("a.txt", 1000);
        // The upload fails on the server with NoSuchBucket, delivered as the error's code.
        ossClient("missing", "a.txt", file, "text/plain", TOKEN);
        host.call(OSS, "upload", null);
        assertTrue(waitForCount("onError", 1));
        assertEquals("NoSuchBucket", last(events, "onError").get("code"));
        // A source path that does not exist gives the code ClientException.
        ossClient("bucket", "a.txt", new File(folder.getRoot(), "missing.txt"), "text/plain", TOKEN);
        host.call(OSS, "upload", null);
        assertTrue(waitForCount("onError", 2));
        assertEquals("ClientException", last(events, "onError").get("code"));

        // With the "stale" token the server refuses the object with AccessDenied.
        ossClient("bucket", "a.txt", file, "text/plain", "stale");
        host.call(OSS, "upload", null);
        assertTrue(waitForCount("onError", 3));
        assertEquals("AccessDenied", last(events, "onError").get("code"));
        // The token is changed and the credential provider reset without a new initClient, and the
        // next upload on the same client succeeds.
        host.call(OSS, "setSecurityToken", TOKEN);
        host.call(OSS, "resetCredentialProvider", null);
        host.call(OSS, "upload", null);
        // The first onFinish of this test, as the three uploads above all failed.
        assertTrue(waitForCount("onFinish", 1));
        assertStored("a.txt", file);

        // 64 << 20 is 67108864 bytes, large enough that cancel arrives while the upload is still
        // running.
        ossClient("bucket", "big.bin", file("big.bin", 64 << 20), "application/octet-stream", TOKEN);
        host.call(OSS, "upload", null);
        host.call(OSS, "cancel", null);
        // Uncancelled, this upload finishes in about two seconds here.
        host.waitFor(() -> false, 5000);
        // Still only the renewed upload has finished, and nothing was stored under the cancelled
        // key.
        assertEquals(1, count("onFinish"));
        assertFalse(new File(bucket, "big.bin").exists());
    }

    @Test
    public void vodUploadsEachFileInTurnAndFailsOneWithoutAuth() throws Exception {
        host.listen(VOD + "_event", events::add);
        File first = file("1.mp4", 20000);
        File second = file("2.mp4", 30000);
        addVodFile(first, TOKEN, "v/1.mp4");
        addVodFile(second, TOKEN, "v/2.mp4");
        // An empty auth makes this file fail with onFailed instead of uploading.
        addVodFile(file("3.mp4", 10), "", "v/3.mp4");
        assertTrue(host.call(VOD, "start", null).done);
        assertTrue(waitForCount("onFailed", 1));

        // Only the two files with auth report onStarted and onFinish.
        assertEquals(2, count("onStarted"));
        assertEquals(2, count("onFinish"));
        List<Object> methods = methods(events);
        // Progress for a file is reported before that file finishes.
        assertTrue(methods.indexOf("onProgress") < methods.indexOf("onFinish"));
        // The last file to finish is the second, as files go in queue order.
        assertEquals(second.getPath(), last(events, "onFinish").get("filePath"));
        // userData carries the object key taken from the file's upload address.
        assertEquals("v/2.mp4", last(events, "onProgress").get("userData"));
        assertStored("v/1.mp4", first);
        assertStored("v/2.mp4", second);
        assertEquals(new File(folder.getRoot(), "3.mp4").getPath(), last(events, "onFailed").get("filePath"));
    }

    @Test
    public void vodQueueStopsResumesRenewsAuthAndEditsFiles() throws Exception {
        host.listen(VOD + "_event", events::add);
        // 16 << 20 is 16777216 bytes, so this file is still uploading when stop is called.
        addVodFile(file("1.bin", 16 << 20), TOKEN, "1.bin");
        addVodFile(file("2.bin", 1000), TOKEN, "2.bin");
        host.call(VOD, "start", null);
        assertTrue(waitForCount("onStarted", 1));
        // Stop lets the file under way finish but holds the rest; the 300 ms wait checks that
        // 2.bin does not start.
        host.call(VOD, "stop", null);
        assertTrue(waitForCount("onFinish", 1));
        host.waitFor(() -> false, 300);
        assertEquals(1, count("onFinish"));
        // Resume starts the worker again and 2.bin uploads as the second onFinish.
        host.call(VOD, "resume", null);
        assertTrue(waitForCount("onFinish", 2));

        // The "stale" auth makes the server answer 403, so the file reports onTokenExpired and
        // waits.
        addVodFile(file("3.bin", 1000), "stale", "3.bin");
        host.call(VOD, "start", null);
        assertTrue(waitForCount("onTokenExpired", 1));
        // The renewed auth retries the same file, which then finishes as the third onFinish.
        host.call(VOD, "resumeAuth", TOKEN);
        assertTrue(waitForCount("onFinish", 3));
        assertStored("3.bin", new File(folder.getRoot(), "3.bin"));

        // Queue: 1, 2, 3 done; 4 cancelled then resumed, 5 deleted, 6 uploaded.
        addVodFile(file("4.bin", 10), TOKEN, "4.bin");
        addVodFile(file("5.bin", 10), TOKEN, "5.bin");
        addVodFile(file("6.bin", 10), TOKEN, "6.bin");
        // Indices count from 0 over the whole queue, so 3 is 4.bin and 4 is 5.bin; deleting 5.bin
        // moves 6.bin down to index 4.
        host.call(VOD, "cancelFile", 3);
        host.call(VOD, "deleteFile", 4);
        host.call(VOD, "start", null);
        // Only 6.bin is uploaded, since 4.bin is cancelled and 5.bin is gone.
        assertTrue(waitForCount("onFinish", 4));
        assertTrue(new File(bucket, "6.bin").isFile());
        assertFalse(new File(bucket, "4.bin").exists());
        // 4.bin is still at index 3, as the deletion was after it.
        host.call(VOD, "resumeFile", 3);
        host.call(VOD, "start", null);
        assertTrue(waitForCount("onFinish", 5));
        assertTrue(new File(bucket, "4.bin").isFile());
        assertFalse(new File(bucket, "5.bin").exists());

        addVodFile(file("7.bin", 10), TOKEN, "7.bin");
        // The queue is emptied before start, so 7.bin is never sent; the 300 ms wait gives the
        // worker time to run.
        host.call(VOD, "clearFiles", null);
        host.call(VOD, "start", null);
        host.waitFor(() -> false, 300);
        assertFalse(new File(bucket, "7.bin").exists());
        assertEquals("1.0.0", host.call(VOD, "version", null).value);
        // A method the channel does not handle replies not implemented.
        assertTrue(host.call(VOD, "unknown", null).notImplemented);
    }
}
