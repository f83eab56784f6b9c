/*
 * Exercises the short-video plug-in end to end through FlutterHost under Robolectric. Before each
 * test, all plug-ins are attached fresh and a clip is written to a temporary folder with video(…,
 * 25); the parser test reads that clip back as 25 frames, 25 fps and 1000 ms. Synchronous results
 * are checked through reply, which requires a reply within one looper pass. Asynchronous work is
 * observed by collecting events from channel listeners and polling them with waitForEvent. Editor
 * tests first build a two-clip project through the importer channel, so their expected durations
 * come from that project.
 */
package aliyun.flutter.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Helpers.last;
import static support.Helpers.map;
import static support.Helpers.methods;
import static support.Helpers.video;

import example.FlutterHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoTest {
    /**
     * Method channel names; event channels are named inline where they are listened to.
     */
    private static final String CROP = "ed.aliyun.crop.method";
    private static final String PARSER = "ed.aliyun.video.parser.method";
    private static final String IMPORTER = "ed.aliyun.importor.method";
    private static final String EDITOR = "ed.aliyun.editor.method";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FlutterHost host;
    private File video;
    /**
     * Listeners add every event here. JUnit makes a new instance for each test, so each test
     * starts with an empty list, and tests clear it between phases so an earlier event cannot
     * satisfy a later wait.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void attach() throws Exception {
        host = new FlutterHost();
        video = video(folder.newFile("clip.mp4"), 25);
    }

    private Object reply(String channel, String method, Object arguments) {
        FlutterHost.Reply reply = host.call(channel, method, arguments);
        // host.call runs the looper only once, so a handler that replies later fails here. Error
        // and not-implemented replies also count as done, and their value is null.
        assertTrue(method + " replied", reply.done);
        return reply.value;
    }

    private boolean waitForEvent(String method) {
        // Returns false after 5000 ms without the event, which makes the caller's assertTrue fail.
        return host.waitFor(() -> methods(events).contains(method), 5000);
    }

    /**
     * A project of two clips of 200 ms each, made through the importer channel.
     */
    private String importProject() {
        reply(IMPORTER, "initImporter", null);
        reply(IMPORTER, "setVideoParam", map("videoQuality", 1, "frameRate", 25, "rate", 1.0, "videoCodec", 1,
                "scaleModel", 1, "outputWidth", 320, "outputHeight", 240, "crf", 23, "bitrate", 1000, "gop", 5));
        // The first clip is given a duration and the second a 0–200 range, so the project holds
        // two 200 ms clips, 400 ms in all. That total is why playback and the saved draft later
        // report 400.
        assertEquals(0, reply(IMPORTER, "addMediaClip", map("filePath", video.getPath(), "duration", 200)));
        assertEquals(0, reply(IMPORTER, "addMediaClip", map("filePath", video.getPath(), "startTime", 0,
                "endTime", 200, "rotation", 90)));
        // The reply is a file path; the importer test opens it as JSON.
        return (String) reply(IMPORTER, "generateProjectConfigure", null);
    }

    private void createEditor(String projectId) {
        // The listener is registered before createAliEditor so that events raised while the editor
        // is created are caught.
        host.listen("ed.aliyun.editor.event", events::add);
        reply(EDITOR, "createAliEditor", map("filePath", importProject(), "projectId", projectId));
    }

    @Test
    public void initLicenseRepliesNullAndLogsTheRefusal() {
        assertNull(reply("ed.aliyun.shortvideo.method", "initLicense", null));
        assertEquals("初始化短视频License失败", ShadowLog.getLogsForTag("短视频License").get(0).msg);
    }

    @Test
    public void cropReportsProgressAndCompletesWithTheOutputFile() throws Exception {
        // Listening before the first crop call lets the check that the first event is "progress"
        // see every event.
        host.listen("ed.aliyun.crop.event", events::add);
        File output = new File(folder.getRoot(), "cropped.mp4");
        reply(CROP, "initCrop", null);
        reply(CROP, "setInputPath", video.getPath());
        reply(CROP, "setOutputPath", output.getPath());
        reply(CROP, "setOutputSize", map("width", 320.0, "height", 240.0));
        reply(CROP, "setRect", map("x", 0, "y", 0, "width", 16, "height", 12));
        reply(CROP, "setCropMode", 1);
        reply(CROP, "setEncodeMode", 0);
        reply(CROP, "setStartTime", 0);
        // The range 0–1000 ms covers the whole 1000 ms clip, which is why the output is expected
        // to equal the input byte for byte.
        reply(CROP, "setEndTime", 1000);
        reply(CROP, "setVideoQuality", 4);
        reply(CROP, "setFillBackgroundColor", map("r", 1.0, "g", 0.5, "b", 0.0, "a", 1.0));
        reply(CROP, "setFps", 25);
        reply(CROP, "setGop", 5);
        reply(CROP, "setBps", 100000);
        reply(CROP, "startCrop", null);

        assertTrue(waitForEvent("complete"));
        assertEquals("progress", methods(events).get(0));
        // The last crop progress is the Double 100.0, whereas compose reports the Integer 100.
        assertEquals(100.0, last(events, "progress").get("progress"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void cropErrorsOnAMissingInputDropsEarlySettersAndCancelStopsARunningCrop() {
        host.listen("ed.aliyun.crop.event", events::add);
        // Set before initCrop, so dropped: the crop has no input.
        reply(CROP, "setInputPath", video.getPath());
        reply(CROP, "initCrop", null);
        File output = new File(folder.getRoot(), "out.mp4");
        reply(CROP, "setOutputPath", output.getPath());
        reply(CROP, "startCrop", null);
        assertTrue(waitForEvent("error"));
        // The error event carries its code as an Integer.
        assertTrue(last(events, "error").get("errorCode") instanceof Integer);

        reply(CROP, "setInputPath", new File(folder.getRoot(), "missing.mp4").getPath());
        // Clearing here makes the next wait need a new error rather than the one from the previous
        // phase.
        events.clear();
        reply(CROP, "startCrop", null);
        assertTrue(waitForEvent("error"));

        reply(CROP, "setInputPath", video.getPath());
        // With a valid input the crop runs; cancel is sent only after the first progress event, so
        // it stops a crop already in progress.
        reply(CROP, "startCrop", null);
        assertTrue(waitForEvent("progress"));
        reply(CROP, "cancel", null);
        assertTrue(waitForEvent("cancel"));
        // The extra 500 ms gives a late completion time to show up before checking that neither a
        // complete event nor the output file exists.
        host.waitFor(() -> false, 500);
        assertFalse(methods(events).contains("complete"));
        assertFalse(output.exists());
    }

    @Test
    public void parserReadsTheVideoAfterInitParserOnly() {
        // Before initParser the getters reply null.
        assertNull(reply(PARSER, "getVideoWidth", null));
        assertNull(reply(PARSER, "initParser", video.getPath()));
        // Values come back as strings; a duration of 1000 matches 25 frames at 25 fps.
        assertEquals("H264", reply(PARSER, "getVideoCodec", null));
        assertEquals("32", reply(PARSER, "getVideoWidth", null));
        assertEquals("24", reply(PARSER, "getVideoHeight", null));
        assertEquals("1000", reply(PARSER, "getVideoDuration", null));
        assertEquals("25", reply(PARSER, "getVideoFrameCount", null));
        assertEquals("25", reply(PARSER, "getVideoFrameRate", null));
        // getValue(7) is expected to give the same string as getVideoHeight.
        assertEquals("24", reply(PARSER, "getValue", 7));
        assertNull("no audio track", reply(PARSER, "getAudioCodec", null));

        // After dispose the getters reply null again, as they did before initParser.
        assertNull(reply(PARSER, "dispose", null));
        assertNull(reply(PARSER, "getVideoWidth", null));
    }

    @Test
    public void importerWritesTheProjectFileWithItsClips() throws Exception {
        String project = importProject();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(project).toPath()), "UTF-8"));
        assertEquals(2, json.getJSONArray("clips").length());
        assertEquals(video.getPath(), json.getJSONArray("clips").getJSONObject(1).getString("source"));
        // The numeric settings sent to setVideoParam (videoQuality 1, scaleModel 1) are expected
        // in the file as the names "HD" and "SCALE".
        assertEquals("HD", json.getJSONObject("videoParam").getString("videoQuality"));
        assertEquals("SCALE", json.getJSONObject("videoParam").getString("scaleMode"));

        // An addMediaClip without filePath replies null instead of a clip index.
        assertNull(reply(IMPORTER, "addMediaClip", map("duration", 200)));
        assertNull(reply(IMPORTER, "release", null));
    }

    @Test
    public void previewPlaysPausesSeeksAndStops() {
        // Before an editor exists, player and music calls answer -1.
        assertEquals(-1, reply(EDITOR, "play", null));
        assertEquals(-1, reply(EDITOR, "applyMusic", map("filePath", video.getPath())));
        assertEquals(-1, reply(EDITOR, "removeMusic", null));
        // host.call is used directly because reply would return only the value, which is null for
        // a not-implemented call.
        assertTrue(host.call(EDITOR, "unknown", null).notImplemented);
        createEditor("p1");
        // The view is created with id 1, and setPreview 1 then attaches playback to that view.
        host.view("ed_ali_editor_preview_view", 1);
        reply(EDITOR, "setPreview", 1);
        assertTrue(waitForEvent("playDataReady"));

        assertEquals(0, reply(EDITOR, "play", null));
        assertTrue(waitForEvent("playComplete"));
        // Both times are Longs equal to the project's 400 ms.
        assertEquals(400L, last(events, "playProgress").get("streamPlayTime"));
        assertEquals(400L, last(events, "playProgress").get("playTime"));

        reply(EDITOR, "play", null);
        assertEquals(0, reply(EDITOR, "pause", null));
        assertEquals(true, reply(EDITOR, "isPaused", null));
        assertEquals(false, reply(EDITOR, "isPlaying", null));
        // A seek to 100 ms lies inside the 400 ms project; a seek to 5000 ms lies past its end and
        // replies non-zero.
        assertEquals(0, reply(EDITOR, "seek", 100));
        assertNotEquals(0, reply(EDITOR, "seek", 5000));
        assertEquals(0, reply(EDITOR, "resume", null));
        assertEquals(true, reply(EDITOR, "isPlaying", null));
        assertEquals(0, reply(EDITOR, "stop", null));
        assertEquals(false, reply(EDITOR, "isPlaying", null));
        assertEquals(0, reply(EDITOR, "replay", null));
        assertEquals(true, reply(EDITOR, "isPlaying", null));
        assertEquals(0, reply(EDITOR, "stop", null));
    }

    @Test
    public void clipsAudioAndDisplayCallsActOnTheEditor() {
        createEditor("p1");
        String path = video.getPath();
        // Clip trace in ms: the project starts as [200, 200]; appending gives [200, 200, 100];
        // inserting at 0 gives [100, 200, 200, 100]; index 9 fails; deleting index 3 gives [100,
        // 200, 200] and a second delete at 3 fails; updating index 2 gives [100, 200, 50]; index 3
        // fails; the swap keeps the total at 350.
        assertEquals(0, reply(EDITOR, "addMediaClip", map("filePath", path, "duration", 100)));
        assertEquals(0, reply(EDITOR, "addMediaClip", map("filePath", path, "duration", 100, "index", 0)));
        assertNotEquals(0, reply(EDITOR, "addMediaClip", map("filePath", path, "index", 9)));
        assertEquals(0, reply(EDITOR, "deleteMediaClip", map("index", 3)));
        assertNotEquals(0, reply(EDITOR, "deleteMediaClip", map("index", 3)));
        assertEquals(0, reply(EDITOR, "updateMediaClip", map("filePath", path, "duration", 50, "index", 2)));
        assertNotEquals(0, reply(EDITOR, "updateMediaClip", map("filePath", path, "index", 3)));
        // swap replies null, while the other clip calls reply a status.
        assertNull(reply(EDITOR, "swap", map("index1", 0, "index2", 2)));
        // Clips 100 + 200 + 50 ms long now.
        reply(EDITOR, "play", null);
        assertTrue(waitForEvent("playComplete"));
        assertEquals(350L, last(events, "playProgress").get("streamPlayTime"));

        // The expected total of 50 ms counts only the 30 and 20 ms entries; the entry without
        // filePath adds nothing.
        reply(EDITOR, "updateAllClips", Arrays.asList(map("filePath", path, "duration", 30), map("duration", 40),
                map("filePath", path, "duration", 20)));
        events.clear();
        reply(EDITOR, "play", null);
        assertTrue(waitForEvent("playComplete"));
        assertEquals(50L, last(events, "playProgress").get("streamPlayTime"));

        assertEquals(0, reply(EDITOR, "setVolume", 50));
        reply(EDITOR, "setAudioSilence", true);
        assertEquals(true, reply(EDITOR, "isAudioSilence", null));
        assertEquals(0, reply(EDITOR, "setMainStreamsAudioDenoise", true));
        assertEquals(0, reply(EDITOR, "setMainStreamsAudioDenoiseWeight", 2));
        // Denoise on a stream id that was never applied fails; after applyMusic creates stream
        // 4242, the same call succeeds.
        assertNotEquals(0, reply(EDITOR, "denoise", map("streamId", 999999, "denoiseWeight", 1)));
        assertEquals(0, reply(EDITOR, "applyMusic", map("filePath", path, "streamId", 4242, "audioWeight", 60,
                "startTime", 0, "streamStartTime", 0, "streamDuration", 200)));
        assertEquals(0, reply(EDITOR, "denoise", map("streamId", 4242, "denoiseWeight", 1)));
        assertEquals(0, reply(EDITOR, "applyMusicWeight", map("streamId", 4242, "weight", 30)));
        assertEquals(0, reply(EDITOR, "applyMusicMixWeight", map("streamId", 4242, "weight", 70)));
        assertEquals(0, reply(EDITOR, "removeMusic", null));
        // Once the music is removed, stream 4242 no longer exists, so its weight call fails.
        assertNotEquals(0, reply(EDITOR, "applyMusicWeight", map("streamId", 4242, "weight", 30)));

        assertEquals(0, reply(EDITOR, "setDisplayMode", 1));
        assertEquals(0, reply(EDITOR, "setFillBackgroundColor", map("r", 1.0, "g", 0.5, "b", 0.0, "a", 1.0)));
        assertEquals(0, reply(EDITOR, "resetEffect", 2));
        assertEquals(0, reply(EDITOR, "applySourceChange", null));
        assertEquals(0, reply(EDITOR, "stopEdit", null));
    }

    @Test
    public void composeWritesTheOutputStopsOnCancelOrReportsAnErrorWithoutClips() throws Exception {
        createEditor("p1");
        File output = new File(folder.getRoot(), "composed.mp4");
        // compose replies null right away; completion and progress arrive only as events.
        assertNull(reply(EDITOR, "compose", map("outputPath", output.getPath(), "videoQuality", 0, "videoCodec", 0,
                "scaleModel", 0, "rate", 1.0, "crf", 20, "frameRate", 25, "bitrate", 1000, "gop", 5,
                "outputWidth", 320, "outputHeight", 240)));
        assertTrue(waitForEvent("composeComplete"));
        assertEquals(100, last(events, "composeProgress").get("progress"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(output.toPath()));

        File cancelled = new File(folder.getRoot(), "cancelled.mp4");
        events.clear();
        // This compose gets only an output path; it is cancelled after its first progress event
        // and must leave no file.
        reply(EDITOR, "compose", map("outputPath", cancelled.getPath()));
        assertTrue(waitForEvent("composeProgress"));
        reply(EDITOR, "cancelCompose", null);
        host.waitFor(() -> false, 500);
        assertFalse(methods(events).contains("composeComplete"));
        assertFalse(cancelled.exists());

        // With no clips, compose reports composeError instead of writing output.
        reply(EDITOR, "updateAllClips", Collections.emptyList());
        reply(EDITOR, "compose", map("outputPath", output.getPath()));
        assertTrue(waitForEvent("composeError"));
        assertNull(reply(EDITOR, "destroy", null));
        // After destroy, cancelCompose answers -1, as editor calls do before an editor exists.
        assertEquals(-1, reply(EDITOR, "cancelCompose", null));
    }

    @Test
    public void draftsAreSavedListedLoadedAndDeleted() throws Exception {
        createEditor("p1");
        // getDraftList replies null until initDraftManager is called.
        assertNull("no draft manager yet", reply(EDITOR, "getDraftList", null));
        reply(EDITOR, "initDraftManager", null);
        assertEquals(0, reply(EDITOR, "saveEffectToLocal", null));

        List<?> drafts = (List<?>) reply(EDITOR, "getDraftList", null);
        assertEquals(1, drafts.size());
        Map<?, ?> draft = (Map<?, ?>) drafts.get(0);
        assertEquals("p1", draft.get("projectId"));
        // The draft's duration is the project's 400 ms, as a Long.
        assertEquals(400L, draft.get("duration"));
        assertTrue(new File((String) draft.get("editorProjectUri")).isFile());

        reply(EDITOR, "getDraftListAsync", null);
        assertTrue(waitForEvent("GetDraftListSuccessAsyncCallback"));
        assertEquals(1, ((List<?>) last(events, "GetDraftListSuccessAsyncCallback").get("data")).size());

        assertEquals(true, reply(EDITOR, "loadProjectConfig", "p1"));
        assertTrue(waitForEvent("loadProjectSuccess"));
        assertEquals("p1", last(events, "loadProjectSuccess").get("projectId"));
        // An unknown project id is refused synchronously with false, and no load event follows.
        assertEquals(false, reply(EDITOR, "loadProjectConfig", "unknown"));

        // Drafts are deleted by the id from the listing, not by project id.
        reply(EDITOR, "deleteDraft", draft.get("id"));
        assertEquals(0, ((List<?>) reply(EDITOR, "getDraftList", null)).size());

        reply(EDITOR, "saveEffectToLocal", null);
        reply(EDITOR, "saveEffectToLocal", null);
        // Two drafts saved back to back are all removed by one clearDraft.
        reply(EDITOR, "clearDraft", null);
        assertEquals(0, ((List<?>) reply(EDITOR, "getDraftList", null)).size());

        reply(EDITOR, "saveEffectToLocal", null);
        reply(EDITOR, "clearDraftAsync", null);
        assertTrue(waitForEvent("clearDraftSuccessAsyncCallback"));
        assertEquals(0, ((List<?>) reply(EDITOR, "getDraftList", null)).size());

        // A draft whose project file is gone fails to load.
        reply(EDITOR, "saveEffectToLocal", null);
        // With the project file deleted, loadProjectConfig still replies true, because the draft
        // is found, and the failure arrives only as a loadProjectFailure event.
        assertTrue(new File((String) draft.get("editorProjectUri")).delete());
        assertEquals(true, reply(EDITOR, "loadProjectConfig", "p1"));
        assertTrue(waitForEvent("loadProjectFailure"));
    }
}
