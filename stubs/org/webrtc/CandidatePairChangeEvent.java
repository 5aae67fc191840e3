// Stand-in for org.webrtc.CandidatePairChangeEvent (WebRTC's native library runs only on
// Android): named in PeerConnection.Observer only; the in-process stand-in has no candidate pairs.
package org.webrtc;

public class CandidatePairChangeEvent {
}
