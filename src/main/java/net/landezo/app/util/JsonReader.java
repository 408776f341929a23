package net.landezo.app.util;

import java.io.Reader;

/**
 * The streaming JSON reader that PollingTask reads track info with (gson's, same API as
 * android.util.JsonReader).
 */
public class JsonReader extends com.google.gson.stream.JsonReader {
    /**
     * Adds nothing to gson's reader; only the type lives in this package.
     */
    public JsonReader(Reader in) {
        super(in);
    }
}
