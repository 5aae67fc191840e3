// Stand-in for org.webrtc.MediaStream (WebRTC's native library runs only on Android): named in
// PeerConnection.Observer only; the data-only stand-in carries no media.
package org.webrtc;

public class MediaStream {
}
