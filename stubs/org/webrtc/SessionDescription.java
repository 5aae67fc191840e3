// Stand-in for org.webrtc.SessionDescription (WebRTC's native library runs only on Android):
// an SDP text and its type. See PeerConnection for what the stand-in puts in the text.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
