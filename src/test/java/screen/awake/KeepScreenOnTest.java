/*
 * Checks a channel that sets or clears FLAG_KEEP_SCREEN_ON on the host activity's window and reads
 * it back, and that both methods reply ACTIVITY_MISSING once the plug-in has lost its activity.
 */
package screen.awake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.WindowManager;

import example.FlutterHost;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeepScreenOnTest {
    private static final String CHANNEL = "keep_screen_on";
    private FlutterHost host;

    @Before
    public void attach() {
        host = new FlutterHost();
    }

    private int flag() {
        // Masks the window's flags down to the keep-screen-on bit: non-zero when set, 0 when
        // clear.
        return host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @Test
    public void turningItOnSetsTheFlag() {
        host.call(CHANNEL, "setKeepScreenOn", Collections.singletonMap("enable", true));
        assertNotEquals(0, flag());
        assertEquals(true, host.call(CHANNEL, "getKeepScreenOn", null).value);
    }

    @Test
    public void turningItOffClearsTheFlag() {
        host.call(CHANNEL, "setKeepScreenOn", Collections.singletonMap("enable", true));
        // The flag is set first, so clearing is seen from the set state.
        host.call(CHANNEL, "setKeepScreenOn", Collections.singletonMap("enable", false));
        assertEquals(0, flag());
        assertEquals(false, host.call(CHANNEL, "getKeepScreenOn", null).value);
    }

    @Test
    public void withNoActivityBothCallsReplyAnError() {
        // Only the keep-screen-on plug-in among the host's plug-ins is detached, through its
        // ActivityAware callback.
        for (Object plugin : host.plugins) {
            if (plugin instanceof KeepScreenOnPlugin) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        assertEquals("ACTIVITY_MISSING",
                host.call(CHANNEL, "setKeepScreenOn", Collections.singletonMap("enable", true)).code);
        assertEquals("ACTIVITY_MISSING", host.call(CHANNEL, "getKeepScreenOn", null).code);
    }
}
