// Stand-in for org.webrtc.MediaConstraints (WebRTC's native library runs only on Android):
// key/value options given to createOffer/createAnswer; the data-only stand-in has no use for them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> optional = new ArrayList<>();
}
