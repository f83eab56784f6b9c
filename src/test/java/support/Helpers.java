package support;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the events that plug-ins send as maps keyed by "method", builds argument maps and makes
 * small test videos.
 */
public final class Helpers {
    public static List<Object> methods(List<Object> events) {
        List<Object> methods = new ArrayList<>();
        for (Object event : events) {
            methods.add(((Map<?, ?>) event).get("method"));
        }
        return methods;
    }

    public static Map<?, ?> last(List<Object> events, String method) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (method.equals(((Map<?, ?>) events.get(i)).get("method"))) {
                return (Map<?, ?>) events.get(i);
            }
        }
        return null;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * An H.264 MP4 of the frames given, 32x24 at 25 frames a second.
     */
    public static File video(File file, int frames) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
        for (int i = 0; i < frames; i++) {
            encoder.encodeNativeFrame(Picture.create(32, 24, ColorSpace.RGB));
        }
        encoder.finish();
        return file;
    }
}
