// Stand-in for the streaming SDK's SrtConfig (SDK not served): an SRT server to stream to.
package com.wmspanel.libstream;

public class SrtConfig {
    public String host;
    public int port;
    public Streamer.MODE mode;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
}
