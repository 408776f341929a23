/*
 * Exposes the platform TimePicker to React Native as "TimePickerView" and follows the system
 * 12/24-hour setting. User changes go to JavaScript as "topChange" events carrying hourOfDay and
 * minute, while the hour and minute props set the picker from JavaScript.
 */
package net.landezo.app;

import android.os.Build;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TimePickerViewManager
    extends SimpleViewManager<TimePicker>
    implements TimePicker.OnTimeChangedListener {
  /**
   * A no-op listener swapped in while props are applied, so values set from JavaScript are not
   * echoed back as change events.
   */
  private static final TimePicker.OnTimeChangedListener _fakeOnTimeChangedListener =
      new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        }
      };

  @Override
  protected TimePicker createViewInstance(ThemedReactContext reactContext) {
    final TimePicker result = new TimePicker(reactContext);
    result.setIs24HourView(DateFormat.is24HourFormat(reactContext));
    result.setOnTimeChangedListener(this);
    return result;
  }

  @Override
  public String getName() {
    return "TimePickerView";
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    // The view's context is the themed React context from createViewInstance, so the cast holds
    // and the event is addressed to this view's id.
    final WritableMap event = Arguments.createMap();
    event.putInt("hourOfDay", hourOfDay);
    event.putInt("minute", minute);

    ((ReactContext) view.getContext())
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(view.getId(), "topChange", event);
  }

  @ReactProp(name = "hour")
  public void setHour(TimePicker picker, int hour) {
    picker.setOnTimeChangedListener(_fakeOnTimeChangedListener);
    // Before API 23 only setCurrentHour exists; from API 23 on, setHour is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      picker.setCurrentHour(hour);
    } else {
      picker.setHour(hour);
    }
    // The manager becomes the listener again, so later user edits are reported.
    picker.setOnTimeChangedListener(this);
  }

  @ReactProp(name = "minute")
  public void setMinute(TimePicker picker, int minute) {
    picker.setOnTimeChangedListener(_fakeOnTimeChangedListener);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      picker.setCurrentMinute(minute);
    } else {
      picker.setMinute(minute);
    }
    picker.setOnTimeChangedListener(this);
  }
}
