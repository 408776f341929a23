/*
 * Checks that a Station keeps all nine fields through each of its three storage forms: a Bundle or
 * SharedPreferences under a key prefix, and a Parcel. It also checks that stations with id 0, or a
 * prefix with nothing saved, read back as null. A second test checks that the installation id is
 * stable and stored in the file INSTALLATION.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;

import net.landezo.app.util.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
  /**
   * Every field is joined into one string, so a single assertEquals compares them all.
   */
  private static String describe(Station s) {
    return s.stationId + "|" + s.name + "|" + s.subtitle + "|" + s.status + "|" + s.streamUrl + "|"
        + s.streamType + "|" + s.trackInfoUrl + "|" + s.quality + "|" + s.podcastId;
  }

  @Test
  public void stationGoesThroughBundlePreferencesAndParcel() {
    final Station station = new Station();
    station.stationId = 4;
    station.name = "Four";
    station.subtitle = "Sub";
    station.status = 2;
    station.streamUrl = "http://host/s";
    station.streamType = 1;
    station.trackInfoUrl = "http://host/t";
    station.quality = "hq";
    station.podcastId = 9;
    final String expected = describe(station);

    final Bundle bundle = new Bundle();
    station.saveToBundle(bundle, "k.");
    assertEquals(expected, describe(Station.loadFromBundle(bundle, "k.")));

    final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("test", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    station.saveToPreferences(editor, "k.");
    editor.commit();
    assertEquals(expected, describe(Station.loadFromPreferences(prefs, "k.")));

    final Parcel parcel = Parcel.obtain();
    station.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    assertEquals(expected, describe(Station.CREATOR.createFromParcel(parcel)));

    // A parcel read with id 0 must still consume the whole station: the string written after it
    // comes next, so later reads stay aligned.
    station.stationId = 0;
    parcel.setDataPosition(0);
    station.writeToParcel(parcel, 0);
    parcel.writeString("next");
    parcel.setDataPosition(0);
    assertNull(Station.CREATOR.createFromParcel(parcel));
    assertEquals("next", parcel.readString());

    station.saveToBundle(bundle, "k.");
    assertNull(Station.loadFromBundle(bundle, "k."));
    // A prefix with nothing saved under it also gives null.
    assertNull(Station.loadFromPreferences(prefs, "other."));
  }

  @Test
  public void installationIdIsStable() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    final String id = Installation.getInstallationId(context);
    // The id must be 36 characters long, come back the same on a second call and be the first line
    // of the file.
    assertEquals(36, id.length());
    assertEquals(id, Installation.getInstallationId(context));
    final Scanner scanner = new Scanner(new FileInputStream(new File(context.getFilesDir(), "INSTALLATION")), "UTF-8");
    assertEquals(id, scanner.nextLine());
    scanner.close();
  }
}
