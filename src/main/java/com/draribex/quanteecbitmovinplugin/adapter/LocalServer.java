package com.draribex.quanteecbitmovinplugin.adapter;

import com.draribex.plugin.utils.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Loopback HTTP server that media requests are redirected to. It answers each request at once with
 * 200 and an empty body; the body the player gets is set afterwards by the response callback, which
 * loads the original URL through the core.
 */
class LocalServer {

    private final ServerSocket serverSocket;

    /**
     * Binds the port at once, so a port that is taken throws here.
     */
    public LocalServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "LocalServer-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread answering = new Thread(() -> answer(socket));
                answering.setDaemon(true);
                answering.start();
            } catch (IOException e) {
                MyLogger.error("BITMOVIN_OVERRIDE", "Local server stopped: " + e.getMessage());
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line;
            // Reads the request line and headers; a GET has no body.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // nothing to keep
            }
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            MyLogger.error("BITMOVIN_OVERRIDE", "Local server answer failed: " + e.getMessage());
        }
    }
}
