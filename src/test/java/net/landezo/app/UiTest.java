/*
 * Tests native UI and small modules the way JS drives them, by sending UIManager and module calls
 * through the host. It covers the language constant, the time picker's change events, the banner's
 * fallback from one ad source to the next and the interstitial fallback. Views are fetched by
 * their React tags so their state can be inspected.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UiTest extends AppTestCase {
  @Test
  public void localizationsGiveTheLanguage() {
    // The constant is found in the output with no call made first; "en" is the language of
    // Robolectric's default locale.
    assertTrue(output().contains("module Localizations {\"language\":\"en\"}"));
  }

  @Test
  public void timePickerPropsDoNotEchoButUserChangesDo() throws Exception {
    call("UIManager.createView [5, \"TimePickerView\", {\"hour\":7,\"minute\":30}]");
    final TimePicker picker = (TimePicker) host.getView(5);
    assertEquals(7, picker.getHour());
    assertEquals(30, picker.getMinute());
    call("UIManager.updateView [5, \"TimePickerView\", {\"hour\":9}]");
    assertEquals(9, picker.getHour());
    // Values set through props must not raise topChange, so JS never gets its own updates echoed
    // back.
    assertFalse(output().contains("topChange"));

    picker.setMinute(45);
    // A change made on the picker itself does emit topChange, carrying hourOfDay and minute.
    assertTrue(output().contains("RCTEventEmitter.receiveEvent [5,\"topChange\",{\"hourOfDay\":9,\"minute\":45}]"));
  }

  private String bannerChild(BannerView banner) {
    final List<String> shown = new ArrayList<>();
    for (int i = 0; i < banner.getChildCount(); i++) {
      if (banner.getChildAt(i).getVisibility() == View.VISIBLE) {
        shown.add(banner.getChildAt(i).getClass().getName());
      }
    }
    // This gives the class names of the visible children, or "hidden" when the banner itself is
    // not visible.
    return banner.getVisibility() == View.VISIBLE ? shown.toString() : "hidden";
  }

  @Test
  public void bannerTriesAdMobThenFacebookThenHidesOnceAMinute() throws Exception {
    call("UIManager.createView [6, \"BannerView\", {\"amBannerUnitId\":\"am\",\"fbBannerPlacementId\":\"fb\",\"size\":50}]");
    final BannerView banner = (BannerView) host.getView(6);
    call("UIManager.dispatchViewManagerCommand [6, \"load\", []]");
    assertEquals("[com.google.android.gms.ads.AdView]", bannerChild(banner));

    // Clearing the unit id without a reset leaves the AdMob view in place; only after reset does
    // load reach the Facebook view.
    call("UIManager.updateView [6, \"BannerView\", {\"amBannerUnitId\":\"\"}]");
    call("UIManager.dispatchViewManagerCommand [6, \"load\", []]");
    assertEquals("[com.google.android.gms.ads.AdView]", bannerChild(banner));

    call("UIManager.dispatchViewManagerCommand [6, \"reset\", []]");
    call("UIManager.dispatchViewManagerCommand [6, \"load\", []]");
    assertEquals("[com.facebook.ads.AdView]", bannerChild(banner));

    // With the Facebook id cleared as well, load hides the banner.
    call("UIManager.updateView [6, \"BannerView\", {\"fbBannerPlacementId\":\"\",\"size\":49}]");
    call("UIManager.dispatchViewManagerCommand [6, \"load\", []]");
    assertEquals("hidden", bannerChild(banner));
  }

  @Test
  public void interstitialFallsBackToFacebook() throws Exception {
    call("InterstitialAd.show [\"am\", \"fb\"]");
    call("InterstitialAd.show [null, \"fb\"]");
    final List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
      if (item.msg.startsWith("_onAdLoaded")) {
        messages.add(item.msg);
      }
    }
    // With "am" given, the Google ad loads and Facebook is not tried; with null, the call goes
    // straight to Facebook.
    assertEquals("[_onAdLoaded: AM, _onAdLoaded: FB]", messages.toString());
  }
}
