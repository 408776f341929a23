package net.landezo.app.util;

import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the track info object {"stationId": int, "title": string, "updated": long} into a Bundle
 * under the same keys; other keys are skipped.
 */
public class TrackInfoParser {
    public Bundle parse(JsonReader reader) throws IOException {
        final Bundle result = new Bundle();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // A key given twice keeps its last value; a missing key is simply absent, so Bundle
            // getters give 0 or null.
            switch (name) {
            case "stationId":
                // nextInt fails with NumberFormatException when the value does not fit an int.
                result.putInt(name, reader.nextInt());
                break;
            case "title":
                result.putString(name, reader.nextString());
                break;
            case "updated":
                result.putLong(name, reader.nextLong());
                break;
            default:
                reader.skipValue();
                break;
            }
        }
        reader.endObject();
        return result;
    }
}
