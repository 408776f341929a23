package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for the player library's HTTP data source factory: opens a URL with its settings. */
public final class DefaultHttpDataSourceFactory {
    private final String userAgent;
    private final int connectMs;
    private final int readMs;
    private final boolean crossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent, Object listener, int connectMs,
            int readMs, boolean crossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.crossProtocolRedirects = crossProtocolRedirects;
    }

    /** Returns an open connection with a 2xx reply, or throws. */
    public HttpURLConnection open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int hops = 0; ; hops++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Same-protocol redirects are followed by the connection itself; others only here.
            if (crossProtocolRedirects && code / 100 == 3 && location != null && hops < 5) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            } else {
                return connection;
            }
        }
    }
}
