package com.mivorio.dev519296.app769511;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's statistics from its Shoutcast-style server's 7.html, on the stream's own host
 * and port. Anything that can't be had or parsed gives StreamInfo.empty().
 */
public class StreamInfoTask extends InfoTask<String>
{
    public StreamInfoTask(OnInfoEndListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast v1 servers answer 7.html only to browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>};
     * the song title may hold commas. Capacity and max are both MAXLISTENERS; unique is ignored.
     */
    static StreamInfo parse(String html)
    {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerCapacity = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
