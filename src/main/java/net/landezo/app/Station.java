/*
 * Holds one radio station's fields and moves them between SharedPreferences, a Bundle and a
 * Parcel. The preferences and bundle pairs store each field under the caller's key plus a suffix.
 * Their loads return null unless the stored id is positive, so a station saved with id 0 reads
 * back as null. The parcel pair writes and reads the nine values in one fixed order.
 */
package net.landezo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Station implements Parcelable {
    public int stationId;
    public String name;
    public String subtitle;
    public int status;
    public String streamUrl;
    public int streamType;
    public String trackInfoUrl;
    public String quality;
    public int podcastId;

    /**
     * Lets Android rebuild a Station from a Parcel; createFromParcel can return null when the
     * written id is not positive.
     */
    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        // распаковываем объект из Parcel
        public Station createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    /**
     * Reads the fields written by saveToPreferences under the same key; if no id is stored, the
     * default 0 makes the result null.
     */
    public static Station loadFromPreferences(SharedPreferences prefs, String key) {
        int id = prefs.getInt(key + "_id", 0);
        if (id > 0) {
            Station station = new Station();
            station.stationId = id;
            // Only the id suffix has an underscore: for key "fav" the keys are "fav_id",
            // "favname", "favstatus" and so on, so save and load must use the same suffixes.
            station.name = prefs.getString(key + "name", null);
            station.subtitle = prefs.getString(key + "subtitle", null);
            station.status = prefs.getInt(key + "status", 0);
            station.streamUrl = prefs.getString(key + "streamUrl", null);
            station.streamType = prefs.getInt(key + "streamType", 0);
            station.trackInfoUrl = prefs.getString(key + "trackInfoUrl", null);
            station.quality = prefs.getString(key + "quality", null);
            station.podcastId = prefs.getInt(key + "podcastId", 0);
            return station;
        }
        return null;
    }

    /**
     * Mirrors loadFromPreferences over a Bundle with the keys saveToBundle writes; a missing id
     * gives null.
     */
    public static Station loadFromBundle(Bundle b, String key) {
        int id = b.getInt(key + "_id", 0);
        if (id > 0) {
            Station station = new Station();
            station.stationId = id;
            station.name = b.getString(key + "name", null);
            station.subtitle = b.getString(key + "subtitle", null);
            station.status = b.getInt(key + "status", 0);
            station.streamUrl = b.getString(key + "streamUrl", null);
            station.streamType = b.getInt(key + "streamType", 0);
            station.trackInfoUrl = b.getString(key + "trackInfoUrl", null);
            station.quality = b.getString(key + "quality", null);
            station.podcastId = b.getInt(key + "podcastId", 0);
            return station;
        }
        return null;
    }

    public static Station readFromParcel(Parcel in) {
        int id = in.readInt();
        // All nine written values are read whatever the id, so what follows in the parcel stays
        // aligned; a non-positive id then gives null.
        Station station = new Station();
        station.stationId = id;
        station.name = in.readString();
        station.subtitle = in.readString();
        station.status = in.readInt();
        station.streamUrl = in.readString();
        station.streamType = in.readInt();
        station.trackInfoUrl = in.readString();
        station.quality = in.readString();
        station.podcastId = in.readInt();
        return id > 0 ? station : null;
    }

    /**
     * Only queues the values on the editor; the caller must still apply or commit it.
     */
    public void saveToPreferences(SharedPreferences.Editor editor, String key) {
        editor.putInt(key + "_id", stationId);
        editor.putString(key + "name", name);
        editor.putString(key + "subtitle", subtitle);
        editor.putInt(key + "status", status);
        editor.putString(key + "streamUrl", streamUrl);
        editor.putInt(key + "streamType", streamType);
        editor.putString(key + "trackInfoUrl", trackInfoUrl);
        editor.putString(key + "quality", quality);
        editor.putInt(key + "podcastId", podcastId);
    }

    public void saveToBundle(Bundle b, String key) {
        b.putInt(key + "_id", stationId);
        b.putString(key + "name", name);
        b.putString(key + "subtitle", subtitle);
        b.putInt(key + "status", status);
        b.putString(key + "streamUrl", streamUrl);
        b.putInt(key + "streamType", streamType);
        b.putString(key + "trackInfoUrl", trackInfoUrl);
        b.putString(key + "quality", quality);
        b.putInt(key + "podcastId", podcastId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // запаковываем объект в Parcel
        parcel.writeInt(stationId);
        parcel.writeString(name);
        parcel.writeString(subtitle);
        parcel.writeInt(status);
        parcel.writeString(streamUrl);
        parcel.writeInt(streamType);
        parcel.writeString(trackInfoUrl);
        parcel.writeString(quality);
        parcel.writeInt(podcastId);
    }
}
