/*
 * Serves one fake station on a loopback port: start opens the socket, and a daemon thread accepts
 * connections, each handled on its own daemon thread by serve, which reads the request line, skips
 * the headers and dispatches on the path. Stream connections join a shared listener set, which
 * statistics and listeners read, and stop closes, all under the same lock.
 */
package com.mivorio.dev519296.app769511;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the live radio stations' Shoutcast-style servers, on this machine (127.0.0.1).
 * Like Shoutcast v1, one station per port: GET /{path} streams the station's audio, looping it
 * until the client closes (a listener while connected); GET /7.html gives its statistics,
 * computed from its own listeners:
 * {@code <html><body>current,1,peak,capacity,unique,bitrate,song title</body></html>}
 * (unique = current). Any other path is 404.
 */
public class StationServer
{
    private final int port, bitrate, capacity;
    private final String path, songTitle, contentType;
    private final byte[] audio;
    private final Set<Socket> listeners = new HashSet<>();
    private int peak;
    private ServerSocket serverSocket;

    /** port 0 picks a free one; path without the leading "/", e.g. "station1". */
    public StationServer(int port, String path, String songTitle, int bitrateKbps, int capacity, byte[] audio, String contentType)
    {
        this.port = port;
        this.path = path;
        this.songTitle = songTitle;
        this.bitrate = bitrateKbps;
        this.capacity = capacity;
        this.audio = audio;
        this.contentType = contentType;
    }

    public void start() throws IOException
    {
        this.serverSocket = new ServerSocket(this.port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = this.serverSocket.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    /** Closes the port and every listener's connection. */
    public synchronized void stop() throws IOException
    {
        this.serverSocket.close();
        for (Socket socket : this.listeners) {
            socket.close();
        }
    }

    public int getPort()
    {
        return this.serverSocket.getLocalPort();
    }

    public synchronized int listeners()
    {
        return this.listeners.size();
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // headers are not needed
            }
            String target = request.length > 1 ? request[1].split("\\?")[0] : "";
            OutputStream out = s.getOutputStream();
            if (target.equals("/" + this.path)) {
                stream(s, out);
            } else if (target.equals("/7.html")) {
                byte[] body = statistics().getBytes(StandardCharsets.UTF_8);
                out.write(header("200 OK", "text/html; charset=utf-8", body.length));
                out.write(body);
            } else {
                byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
                out.write(header("404 Not Found", "text/plain", body.length));
                out.write(body);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void stream(Socket socket, OutputStream out) throws IOException
    {
        // Capacity is only reported here, never enforced, whereas a full Shoutcast server turns
        // new listeners away.
        synchronized (this) {
            this.listeners.add(socket);
            this.peak = Math.max(this.peak, this.listeners.size());
        }
        try {
            out.write(header("200 OK", this.contentType, -1));
            while (true) {
                out.write(this.audio);
            }
        } finally {
            synchronized (this) {
                this.listeners.remove(socket);
            }
        }
    }

    private synchronized String statistics()
    {
        int current = this.listeners.size();
        return "<html><body>" + current + ",1," + this.peak + "," + this.capacity + "," + current + ","
                + this.bitrate + "," + this.songTitle + "</body></html>";
    }

    private static byte[] header(String status, String type, int length)
    {
        return ("HTTP/1.0 " + status + "\r\nContent-Type: " + type
                + (length >= 0 ? "\r\nContent-Length: " + length : "")
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void daemon(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
