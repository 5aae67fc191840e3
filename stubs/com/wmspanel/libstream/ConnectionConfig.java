// Stand-in for the streaming SDK's ConnectionConfig (SDK not served): an RTMP/RTSP server to stream to.
package com.wmspanel.libstream;

public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode;
    public Streamer.AUTH auth;
    public String username;
    public String password;
}
