/*
 * Bridges the native BannerView into React Native as a simple view manager. JS creates the view by
 * name, sets its two ids and its size through props that are passed straight to the view, and
 * drives it with four named commands. getCommandsMap gives JS the name-to-number table, and
 * receiveCommand maps the same numbers back to view calls, so the two must stay in step.
 */
package net.landezo.app;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

/**
 * Exposes BannerView to JS as "BannerView", with its ids and size as props and the commands load,
 * reset, pause and resume.
 */
public class BannerViewManager extends SimpleViewManager<BannerView> {
  /**
   * These are the ids sent over the bridge; only their distinctness matters, because both the
   * table and the switch read these constants.
   */
  private static final int COMMAND_LOAD = 1;
  private static final int COMMAND_RESET = 2;
  private static final int COMMAND_PAUSE = 3;
  private static final int COMMAND_RESUME = 4;

  @Override
  public String getName() {
    return "BannerView";
  }

  @Override
  protected BannerView createViewInstance(ThemedReactContext reactContext) {
    return new BannerView(reactContext);
  }

  @ReactProp(name = "amBannerUnitId")
  public void setAmBannerUnitId(BannerView view, String unitId) {
    view.setAmBannerUnitId(unitId);
  }

  @ReactProp(name = "fbBannerPlacementId")
  public void setFbBannerPlacementId(BannerView view, String placementId) {
    view.setFbBannerPlacementId(placementId);
  }

  @ReactProp(name = "size")
  public void setSize(BannerView view, int size) {
    view.setSize(size);
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    final Map<String, Integer> result = new HashMap<>();
    result.put("load", COMMAND_LOAD);
    result.put("reset", COMMAND_RESET);
    result.put("pause", COMMAND_PAUSE);
    result.put("resume", COMMAND_RESUME);
    return result;
  }

  @Override
  public void receiveCommand(BannerView view, int commandId, ReadableArray args) {
    // An id outside the table falls through the switch and is ignored, and args is never read.
    switch (commandId) {
      case COMMAND_LOAD:
        view.load();
        break;
      case COMMAND_RESET:
        view.reset();
        break;
      case COMMAND_PAUSE:
        view.pause();
        break;
      case COMMAND_RESUME:
        view.resume();
        break;
    }
  }
}
