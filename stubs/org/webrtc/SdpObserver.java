// Stand-in for org.webrtc.SdpObserver (WebRTC's native library runs only on Android): the
// results of PeerConnection's create and set description calls.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
