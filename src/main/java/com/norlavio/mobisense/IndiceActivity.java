/*
 * Runs the main screen: a list of pods restored from PodListStore, one row per pod, and a circular
 * gauge that shows one sensor of one highlighted pod. onCreate binds the views and the
 * PodIndiceAdapter; onResume reloads the static pod list, rebuilds the rows, starts the timer and
 * registers a broadcast receiver whose events arrive in the onPodStateIntent, onFrameReceived, GPS
 * and remote-server handlers. The gauge state is the trio selectedPod, selectedSensorIndex and
 * selectedSensorId, which releaseGauge resets together. refreshPodList must run before any gauge
 * refresh, because it attaches the PodViewHolder tag whose detailList the gauge code reads.
 * Bluetooth enabling and pod choosing go through startActivityForResult and finish in
 * onActivityResult.
 */
package com.norlavio.mobisense;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DisplayItem;
import com.norlavio.senscore.pod.PodDisplayInfo;
import com.norlavio.senscore.util.GpsController;
import com.norlavio.senscore.util.LocationFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 *
 * Main Screen  
 */
public class IndiceActivity extends MyNavigActivity implements PodIndiceListener {

 /**
  * Tag passed to every MyLog call in this class.
  */
 private final static String TAG = "IndiceActivity";
 /**
  * Cloud icon level set in onCreate, and the fallback when a remote-server intent has no state
  * extra.
  */
 private final static int STATE_CLOUD_UNKNOWN = 0;

 /** Object used for synchronization */
 private Object lock = new Object();
 /**
  * Set to the current activity in onCreate; getInstance returns null until the first create.
  */
 private static IndiceActivity instance = null;
 /**
  * The default is replaced in onCreate by the top_indice_background colour resource, as
  * lowBackgroundColor is by low_indice_background.
  */
 private int topBackgroundColor = 0x33FFFFFF; // translucent white
 private int lowBackgroundColor = 0x00000000;
 /**
  * Used as the repeat interval of ResetFlagTimerTask, which starts after a fixed 1000 ms delay.
  */
 int period = 1000; // milliseconds between timer runs

 /** Receives the pod, sensor and GPS broadcasts. */
 private BroadcastReceiver podReceiver;

 /**
  * Container that displays the known pods
  */
 ViewGroup podListView;

 /**
  * Builds each pod row and reports row events back to this activity, which onCreate registers as
  * its listener.
  */
 PodIndiceAdapter adapter;

 View findPodButton;
 View infoView;
 CircularSeekBar circularSeekBar;
 TextView TextViewGaugeSensorName;
 TextView TextViewCurrentValue;
 private TextView TextViewGaugeMaxValue;
 private TextView TextViewGaugeMinValue;
 private TextView textViewPodName;
 private TextView textViewUnit;
 private ImageView ImageViewGaugeIcon;
 private ImageView graphButton;
 /** Pod to connect once Bluetooth has been enabled */
 private PodDisplay pendingPod;
 private TextView locationText;
 /**
  * scaleMin of the gauge's sensor; refreshGauge subtracts it from the rounded value before handing
  * that value to the seek bar.
  */
 int offsetValue;
 View settings;
 /**
  * Set to true each time onFrameReceived runs.
  */
 boolean frameReceived;
 ImageView cloudStatus;
 protected ImageView gpsStatus;
 ImageView battView;
 Timer timer;
 /**
  * Outcome of the last Bluetooth enable request: true if the user refused, false once enabled or
  * at creation.
  */
 boolean bluetoothDisabled = false;
 /**
  * Pod currently on the gauge; null means the next refreshPodList or refreshGauge picks one.
  */
 PodDisplayImpl selectedPod = null;
 String selectedSensorId = null;
 /**
  * Index into the selected pod's detailList; -1 means no sensor chosen yet, which makes
  * refreshGauge call selectGaugeSensor.
  */
 int selectedSensorIndex = -1;
 StringBuilder messageBuilder = new StringBuilder();
 /**
  * Last state from a remote-server broadcast, also used as the cloud icon's image level.
  */
 int remoteServerState = STATE_CLOUD_UNKNOWN;
 /**
  * When true, showGpsStatus sets a specific drawable per state; when false, it sets an image level
  * instead.
  */
 private boolean useDrawableIcons = true;
 Handler handler = new Handler();

 /**
  * Static, so it is shared by every instance of this activity; onResume clears and refills it from
  * PodListStore, and each entry is a PodDisplay.
  */
 static ArrayList pods = new ArrayList<>();

 /**
  * Returns null when no pod is listed.
  */
 public static PodDisplay firstPod() {
  return pods.isEmpty() ? null : (PodDisplay) pods.get(0);
 }

 public static Object getInstance() {
  return instance;
 }

 /**
  * The status is shifted by one before use. For example, -1 (the default when a GPS intent lacks
  * its extra) becomes 0 and shows grey, 0 becomes 1 and shows red, and 1 becomes 2 and shows
  * green. Any other value leaves the icon unchanged.
  */
 private void showGpsStatus(final int status) {
  int state = status + 1;
  if (gpsStatus != null) {
   if (!useDrawableIcons) {
    gpsStatus.setImageLevel(state);
   } else {
    switch (state) {
     case 0:
      gpsStatus.setImageDrawable(sensApplication.getResources().getDrawable(
        R.drawable.gps_android_grey));
      break;
     case 1:
      gpsStatus.setImageDrawable(sensApplication.getResources().getDrawable(
        R.drawable.gps_android_red));
      break;
     case 2:
      gpsStatus.setImageDrawable(sensApplication.getResources().getDrawable(
        R.drawable.gps_android_green));
      break;
     default:
      break;
    }
   }
  }
  // States 0 and 1 use the off style and state 2 the on style; any other state keeps the current
  // style.
  if (locationText != null) {
   switch (state) {
    case 0:
    case 1:
     locationText.setTextAppearance(this, R.style.mobiFontGpsOff);
     break;
    case 2:
     locationText.setTextAppearance(this, R.style.mobiFontGpsOn);
     break;
    default:
     break;
   }
  }
 }

 /** The gauge lets go of its pod and sensor. */
 private void releaseGauge() {
  selectedPod = null;
  selectedSensorIndex = -1;
  selectedSensorId = null;
 }

 /** Disconnects the pod, removes it from the list and the store, then rebuilds the list. */
 static void removePod(IndiceActivity activity, PodDisplay pod) {
  pod.disconnect();
  // The gauge lets go of a removed pod; the redraw then shows the first pod left.
  if (activity.selectedPod == pod) {
   activity.releaseGauge();
  }
  IndiceActivity.pods.remove(pod);
  // The store gets the list after the pod has been removed from it.
  PodListStore.remove(pod.getUid(), IndiceActivity.pods);
  pod.unregister();
  activity.refreshPodList();
 }

	/**
	 * Has three outcomes. A pod already connected or connecting only gets a toast. A failed
	 * connect() call gets an error toast. A started connection marks the row selected and also
	 * puts the pod on the gauge if the gauge had none. Any exception is reported in a toast rather
	 * than thrown.
	 */
	private void connectPod(final PodDisplay podv, final IpodUID podUID) {
		try {
			if (podUID.isConnectedOrConnecting()) {
				showToast(Toast.makeText(this,
						"Pod (" + podUID + ") already connected or connecting", Toast.LENGTH_LONG));
			} else if (!podUID.connect()) {
				showToast(Toast.makeText(this, "Cannot initiate connection for Pod UID =" + podUID + " ",
						Toast.LENGTH_LONG));
			} else {
				// An existing gauge pod keeps its place; only an empty gauge takes the newly
				// connecting pod.
				if (selectedPod == null) {
					selectedPod = (PodDisplayImpl) podv;
					podv.setHighlighted(true);
				}
				podv.setSelected(true);
				showToast(Toast.makeText(this, "Connection in progress for Pod UID =" + podUID + " ",
						Toast.LENGTH_LONG));
			}
		} catch (Exception e) {
			showToast(Toast.makeText(this, "Unexpected error connecting: " + podUID + "  ("
					+ e.getLocalizedMessage() + ")", Toast.LENGTH_LONG));
		}

	}

 /**
  * Acts only when selectedSensorId is set, so a failed sensor search with no earlier selection
  * leaves the gauge untouched. The pod is stored as the tag of the seek bar and the graph button,
  * which is how their click listeners find it.
  */
 private void updateGaugeView(PodDisplay podv, DisplayItem item, int scaleMin, int scaleMax) {

  if (selectedSensorId != null) {
   PodDisplayInfo podDisplayInfo = item.getDisplayInfo();
   // Hands the seek bar the scale span: for scaleMin 20 and scaleMax 520 this is 500.
   circularSeekBar.c(scaleMax - scaleMin);
   circularSeekBar.setClickable(true);
   circularSeekBar.setTag(podv);
   if (graphButton != null) {
    graphButton.setTag(podv);
   }
   if (TextViewGaugeSensorName != null) {
    TextViewGaugeSensorName.setText(podDisplayInfo
      .getProperty("displayName"));
   }
   if (this.TextViewCurrentValue != null)
   {
    // The number is reset to "--" and only filled in by the next refreshGauge.
    this.TextViewCurrentValue.setText("--");
   }

   if (TextViewGaugeMinValue != null) {
    // The labels are the raw attribute text. A missing attribute gives an empty label rather than
    // "null".
    String labelMin = item.getParent().getAttribute("scaleMin");
    if (labelMin == null) {
     labelMin = "";
    }

    TextViewGaugeMinValue.setText(labelMin);
   }
   if (TextViewGaugeMaxValue != null) {
    String labelMax = item.getParent().getAttribute("scaleMax");
    if (labelMax == null) {
     labelMax = "";
    }

    TextViewGaugeMaxValue.setText(labelMax);
   }

   if (textViewPodName != null) {
    textViewPodName.setText(podv.get_name());
   }
   if (textViewUnit != null) {
    textViewUnit.setText(item.getParentUnit());
   }

   if (ImageViewGaugeIcon != null) {
    ImageViewGaugeIcon.setImageResource(adapter.getIconResource(selectedSensorId));
   }
  }
 }

 /**
  * getOrCreate yields one display per uid, so the contains test keeps duplicates out. Returns true
  * only for a newly added pod, and callers store and redraw only in that case.
  */
 private static boolean addPod(IpodUID uid) {
  PodDisplay newDisplay = PodDisplayImpl.getOrCreate(uid);
  if (!pods.contains(newDisplay)) {
   pods.add(newDisplay);
   return true;
  }
  return false;
 }

 private void setBatteryLevel(int index) {
  if (battView != null) {
   battView.setImageLevel(index);
  }
 }

 /**
  * Rebuilds every row from scratch: each pod gets a fresh inflated view and a new PodViewHolder as
  * its tag, and its highlight flag is reset from selectedPod. This replaces the detailList that
  * the gauge methods read.
  */
 final void refreshPodList() {
  podListView.removeAllViews();
  
  for (Object objectSD : pods) {
   PodDisplay podv = (PodDisplay) objectSD;
   boolean selected = (selectedPod == podv);
   podv.setHighlighted(selected);
 
   ViewGroup podAsView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pod_detail, null,
     false);
   PodViewHolder podViewHolder = new PodViewHolder();
   podv.setTag(podViewHolder);
   adapter.initPodView(podViewHolder, podAsView, podv);
   podv.setView(podAsView);
   adapter.refreshPodHeader(podViewHolder);
   PodIndiceAdapter.updatePodStateIcon(podViewHolder, podv, podv);

   podListView.addView(podAsView);
   if (selected) {
    // The gauge is refreshed only after this pod's tag has been replaced, so it reads the new
    // detailList.
    refreshGauge(podv);
   }

  }
  // With no gauge pod, the first pod is highlighted. Because selectedSensorIndex is then -1,
  // refreshGauge calls selectGaugeSensor, which makes this pod selectedPod if one of its sensors
  // has a scale.
  if ((selectedPod == null) && (pods.size() > 0)) {
   PodDisplay podv = (PodDisplay) pods.get(0);
   podv.setHighlighted(true);
   refreshGauge(podv);
  }
  podListView.invalidate();
 }

 private void cancelToast() {
  // The toast field is inherited from the superclass; clearing it lets showToast and pod-state
  // events cancel only a toast that is still showing.
  if (toast != null) {
   toast.cancel();
   toast = null;
  }
 }

 /**
  * Updates the battery icon first, then the gauge. If no sensor index is set, a sensor is chosen;
  * if none qualifies, only the battery changes. The value comes from
  * PodIndiceAdapter.computeDisplayValue applied to the pod's sensor and a copy of its last raw
  * values.
  */
 private void refreshGauge(PodDisplay podv) {
  if (podv != null) {
   updateBatteryDisplay(podv);
   MyLog.v(TAG, "refresh Gauge");

   if (podv != null) {
    if (-1 == selectedSensorIndex) {
     selectGaugeSensor(podv);
    }

    if (-1 != selectedSensorIndex) {
     ArrayList detailList = (ArrayList) ((PodViewHolder) podv
       .getTag()).detailList;
     if (detailList != null) {
      DisplayItem item = (DisplayItem) detailList
        .get(selectedSensorIndex);
      String key = item.getName();
      if (SenseApi.debugMode && key.contains("temp"))
      {
       MyLog.e(TAG, "");
      }
      Isensor2 sensor = podv.get_sensor(key);
      float value = PodIndiceAdapter.computeDisplayValue(sensor,
        item, podv.get_clone_last_brute_float_values());
      if (selectedSensorId != null) {
       // For example, 37.6 rounds to 38; with offsetValue 20, the seek bar receives 18.
       int intValue = Math.round(value);
       int circularSeekBarColor = item.colorFor(value,
         CircularSeekBar.a);
       circularSeekBar.b(circularSeekBarColor);
       circularSeekBar.a(intValue - offsetValue);
      }

      if (this.TextViewCurrentValue != null) {
       // The text shows the item's caption rather than the rounded number.
       String stringValue = item.getCaption();
       this.TextViewCurrentValue.setText(stringValue);
      }

     }
    }
   }
  }
 }

 /**
  * A null argument keeps any pod already pending. The user's answer returns to onActivityResult
  * under ACTIVITY_REQUEST_ENABLE_BT.
  */
 private void requestBluetoothEnable(PodDisplay podDisplay) {
  if (podDisplay != null) {
   pendingPod = podDisplay;
  }
  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  startActivityForResult(enableBtIntent, Constant.ACTIVITY_REQUEST_ENABLE_BT);
 }

 /**
  * The chosen pod comes back in onActivityResult as a POD_UID extra under ACTIVITY_CHOOSE_POD.
  */
 protected final void openPodChooser() {
  Intent intent = new Intent(this, PodChooseActivity.class);
  startActivityForResult(intent, Constant.ACTIVITY_CHOOSE_POD);
 }

 /**
  * Looks up the pod by its POD_UID extra. Only pods in the list react: their state icon is
  * updated, and the gauge is refreshed if the pod is highlighted.
  */
 protected final void onPodStateIntent(final Intent intent) {
  int uidInt = intent.getIntExtra("POD_UID", -1);
  SenseApi api = SenseApi.instance();
  IpodUID uid = api.get_pod(uidInt);
  if (uid.get_pod_server_type() != null) {
   MyLog.i(TAG, " server type is " + uid.get_pod_server_type());
  }
  String intentAction = intent.getAction();
  MyLog.i(TAG, "action: " + intentAction);
  String pod_event = intent.getStringExtra("KEY_POD_CNX_STATE");
  if (pod_event != null) {
   MyLog.i(TAG, " pod_event is: " + pod_event);
   MyLog.i(TAG, " pod_state is: " + (uid.isConnected() ? "cnncted":"UNcnnected"));
   // A connection event cancels the showing toast, so a "connection in progress" message does not
   // outlive the change.
   cancelToast();
  }
  PodDisplay podv = PodDisplayImpl.find(uid);
  if (pods.contains(podv)) {
   PodViewHolder viewHolder = (PodViewHolder) podv.getTag();
   PodIndiceAdapter.updatePodStateIcon(viewHolder, podv, uid);
   // Only the highlighted pod redraws the gauge, as for frames.
   if (podv.isHighlighted()) {
    refreshGauge(podv);
   }

   // If the pod reports it is unconnected while Bluetooth is off, enabling is requested. The pod
   // is remembered so it can connect once the user agrees. A device without Bluetooth is not asked.
   if ("POD_CNX_OP_UNCONNECTED".equals(intent.getStringExtra("KEY_POD_CNX_OP"))
     && BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
    requestBluetoothEnable(podv);
   }

  }
 }

 /** Pops up and shows a toast, cancelling any toast already displayed. */
 final void showToast(Toast toast) {
  cancelToast();
  this.toast = toast;
  this.toast.show();
 }

 /**
  * Searches for the next sensor that has a scale, starting after the current index and wrapping,
  * and tries each item at most once. For 3 items and current index 1, it tries 2, 0, then 1; from
  * -1 it tries 0, 1, 2. The first item whose parent has both scaleMin and scaleMax other than -1
  * wins. That item moves the highlight from the old selectedPod to this pod.
  */
 final void selectGaugeSensor(PodDisplay pod) {
  ArrayList detailList = (ArrayList) ((PodViewHolder) pod.getTag()).detailList;
  if (detailList == null) {
  } else {
   DisplayItem item = null;

   int candidateIndex = selectedSensorIndex;
   int scaleMax = -1;
   int scaleMin = -1;
   for (int i = 0; i < detailList.size(); i++) {
    // select next sensor for display on gauge
    candidateIndex++;
    // The modulo wraps the index back to 0 past the end of the list.
    candidateIndex %= detailList.size();

    item = (DisplayItem) detailList.get(candidateIndex);

    scaleMin = item.getParentIntAttribute("scaleMin");
    scaleMax = item.getParentIntAttribute("scaleMax");
    offsetValue = scaleMin;
    // -1 marks a missing bound, so that item is skipped.
    if (-1 == scaleMin || -1 == scaleMax) {
    } else {
     selectedSensorIndex = candidateIndex;
     selectedSensorId = item.getName();
     if (selectedPod != null) {
      selectedPod.setHighlighted(false);
     }
     selectedPod = (PodDisplayImpl) pod;
     pod.setHighlighted(true);
     break;
    }

   }
   // Called even when no item qualified, with the last item tried. updateGaugeView then redraws
   // only if a sensor id was set before or during this search.
   updateGaugeView(pod, item, scaleMin, scaleMax);
  }

 }

 /**
  * Finds the row whose uid equals the given one, then the first item named sensId that has both
  * scale bounds. That item becomes the gauge sensor and its pod the highlighted pod.
  */
 @Override
 public final void onDetailSelected(IpodUID uid, String sensId) {
  for (Object objectSD : pods) {
   PodDisplay pod = (PodDisplay) objectSD;
   if (!uid.equals(pod.getUid())) {

   } else {
    ArrayList detailList = (ArrayList) ((PodViewHolder) pod.getTag()).detailList;
    if (detailList == null) {
     return;
    }

    int scaleMax = -1;
    int scaleMin = -1;
    DisplayItem item = null;
    for (int i = 0; i < detailList.size(); i++) {
     item = (DisplayItem) detailList.get(i);
     if (item.getName().equals(sensId)) {
      scaleMin = item.getParentIntAttribute("scaleMin");
      scaleMax = item.getParentIntAttribute("scaleMax");

      if (-1 == scaleMin || -1 == scaleMax) {
      } else {
       offsetValue = scaleMin;
       selectedSensorIndex = i;
       selectedSensorId = sensId;
       if (selectedPod != null) {

        selectedPod.setHighlighted(false);
       }
       selectedPod = (PodDisplayImpl) pod;
       pod.setHighlighted(true);
       updateGaugeView(pod, item, scaleMin, scaleMax);
       break;
      }
     }

    }

    // A sensor without a scale, or an id not in the list, leaves the gauge as it is.
    break;
   }
  }

 }

 @Override
 protected final void registerScreens(Map screens) {
  screens.put(0, SettingsActivity.class);
  screens.put(180, SettingsActivity.class);
  super.registerScreens(screens);
 }

 /**
  * Always updates the GPS icon from the controller's state. With log true, it also shows a toast:
  * the status description, then, only when GPS is operational, the country, city, latitude and
  * longitude on separate lines.
  */
 final void updateLocation(boolean log) {
  boolean operational = GpsController.isOperational();
  int currentStatus = GpsController.currentStatus().getState();
  StringBuffer text = new StringBuffer();
  showGpsStatus(currentStatus);
  if (log) {
   text.append(GpsController.describeStatus());
   if (operational) {
    LocationFix location = GpsController.getLocation();
    String country = location.countryName;
    String city = location.locality;
    if (country != null) {
     text.append("\n").append(country).append("\n");
    }
    if (city != null) {
     text.append(city);
    }
    text.append("\nlat.: ").append(location.latitude);
    text.append("\nlng.: ").append(location.longitude);
   }
   showToast(Toast.makeText(this, text.toString(), Toast.LENGTH_LONG));
  }
 }

 /**
  * True only when the pod is highlighted and sensorId is the gauge's current sensor id.
  */
 public final boolean isSensorSelected(PodDisplay podDisplay, String sensorId) {
  return podDisplay.isHighlighted() && selectedSensorId == sensorId;
 }

 protected final void showStandingTip() {
  showToast(Toast
    .makeText(
      this,
      "Prefer standing in parks, avoid practising outdoor sports, close windows",
      Toast.LENGTH_LONG));
 }

 /**
  * Only numeric frame types 32 and 5 refresh the row header and, for the highlighted pod, the
  * gauge. "7" returns at once, and a type whose first character is not a digit is skipped. "5x"
  * passes the digit test, but parseInt throws and the error is only logged.
  */
 protected final void onFrameReceived(final Intent intent) {
  frameReceived = true;
  int uidInt = intent.getIntExtra("POD_UID", -1);
  IpodUID uid = SenseApi.instance().get_pod(uidInt);
  PodDisplay pod = PodDisplayImpl.find(uid);
  if (pods.contains(pod)) {
   String frameType = intent.getStringExtra("KEY_FRAME_TYPE");
   if (Character.isDigit(frameType.charAt(0))) {
    try {
     int ft = Integer.parseInt(frameType);
     if (32 == ft) {
     } else if (5 == ft) {
     } else {
      // other frame types are ignored
      return;
     }
     PodViewHolder viewHolder = (PodViewHolder) pod.getTag();
     adapter.refreshPodHeader(viewHolder);
     if (pod.isHighlighted()) {
      refreshGauge(pod);
     }
    } catch (Exception e) {
     MyLog.e(TAG, e.toString());
     e.printStackTrace();
    }
   }
  }

 }

 /**
  * Passes the gauge's current sensor id, which may be null, whichever pod was clicked.
  */
 final void openGraphActivity(PodDisplay podDisplay) {
  Intent intent = new Intent(this, GraphActivity.class);
  IpodUID uid = podDisplay.getUid();
  intent.putExtra("POD_UID", uid.toInt());
  intent.putExtra("POD_SENSOR_ID", selectedSensorId);
  startActivity(intent);
 }

 /**
  * The state is stored only when the cloud icon exists; it then becomes the icon's image level.
  */
 protected final void onRemoteServerState(Intent intent) {
  if (cloudStatus != null) {
   remoteServerState = intent.getIntExtra("KEY_REMOTE_SERVER_STATE",
     STATE_CLOUD_UNKNOWN);
   cloudStatus.setImageLevel(remoteServerState);
  }
 }

 @Override
 public final void onPodStateClicked(PodDisplay podDisplay) {
  if (podDisplay.isConnectedOrConnecting()) {
   podDisplay.disconnect();
   // Deselecting clears the gauge's pod and sensor only if this is the pod currently shown.
   if (selectedPod != null && selectedPod == podDisplay) {
    releaseGauge();
    podDisplay.setHighlighted(false);
   }
  } else {
   IpodUID podUID = podDisplay.getUid();
   connectPod(podDisplay, podUID);
  }
 }

 protected final void startBluetoothEnable() {
  requestBluetoothEnable(null);
 }

 /**
  * A missing extra gives -1, which showGpsStatus draws as grey.
  */
 protected final void onGpsPhoneState(Intent intent) {
  int currentStatus = intent.getIntExtra("KEY_GPS_PHONE_STATE", -1);
  showGpsStatus(currentStatus);
 }

 /**
  * Flips the row's selected flag: a selected row shows sensor values, and an unselected one its
  * header only.
  */
 @Override
 public final void onPodClicked(PodDisplay podDisplay) {
  podDisplay.setSelected(!podDisplay.isSelected());
  if (podDisplay.isSelected()) {
   adapter.refreshPodValues((PodViewHolder) podDisplay.getTag());
  } else {
   adapter.refreshPodHeader((PodViewHolder) podDisplay.getTag());
  }

 }

 /**
  * Always refreshes the GPS icon. The location point is looked up by POD_MSG_INDEX. A running fix
  * shows its locality when known and otherwise keeps the old text; a fix that is not running shows
  * "--".
  */
 protected final void onGpsMessage(Intent intent) {
  int status = GpsController.currentStatus().getState();
  showGpsStatus(status);
  if (locationText != null) {
   int pointId = intent.getIntExtra("POD_MSG_INDEX", -1);
   LocationFix point = SenseApi.instance().get_point(pointId);
   if (point != null) {
    if (point.status.isRunning()) {
     String city = point.locality;
     if (city != null) {
      locationText.setText(city);
     }
    } else {
     // Location not currently available.
     locationText.setText("--");
    }
   }
  }
 }

 /**
  * Returns the battery value as text, for example "3.7", or "--" when there is no pod, no battery
  * view or no "batt" sensor. Without that sensor the icon takes the level for 0.
  */
 protected final String updateBatteryDisplay(PodDisplay pod) {
  MyLog.v(TAG, "display Batt");
  String value = "--";
  if (pod != null && battView != null) {
   Isensor2 sensor = pod.get_sensor("batt");
   if (sensor != null) {

    Float brute_normalised_float_value = sensor
      .get_brute_normalised_float_value();
    float floatVal = brute_normalised_float_value
      .floatValue();
    int batteryLevel = pod.batteryLevel(floatVal);
    setBatteryLevel(batteryLevel);
    value = String.valueOf(floatVal);
   } else {
    int batteryLevel = pod.batteryLevel(0);
    setBatteryLevel(batteryLevel);
   }

  }

  return value;
 }

 @Override
 public final void onPodRemoveRequested(final PodDisplay podDisplay) {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle(sensApplication.getResources().getString(R.string.txt_indice_pod_list));

  String podName = podDisplay.get_name();
  String podAddress = podDisplay.get_device_address();
  String deleteMsg = sensApplication.getResources().getString(R.string.txt_confirm_remove) + " "
    + podName + " " + podAddress;

  builder.setMessage(deleteMsg);

  builder.setPositiveButton(sensApplication.getResources().getString(R.string.txt_yes_remove 
		  ),
    new PodRemoveConfirmListener(this, podDisplay));

  builder.setNegativeButton(sensApplication.getResources().getString(R.string.txt_no_remove 
		  ), null);

  builder.show();
 }

 @Override
 public final void onPodGraphicClicked(PodDisplay podDisplay) {
  openGraphActivity(podDisplay);
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 super. onActivityResult(requestCode, resultCode, data);
  if (Constant.ACTIVITY_CHOOSE_POD == requestCode) {
   // This branch runs only when the chooser returned a pod.
   if (Activity.RESULT_OK == resultCode) {
    int i = data.getIntExtra("POD_UID", -1);
    SenseApi api = SenseApi.instance();
    IpodUID uid = api.get_pod(i);
    // A pod already listed is neither stored again nor redrawn.
    if (addPod(uid)) {
     storePodState(uid);
     refreshPodList();
    }
   }
  } else if (requestCode == Constant.ACTIVITY_REQUEST_ENABLE_BT) {
   // A refusal drops the pending pod, so a later grant cannot connect it unexpectedly.
   if (resultCode != Activity.RESULT_OK) {
    pendingPod = null;
    bluetoothDisabled = true;
   } else {
    bluetoothDisabled = false;
    // Scanning starts again once Bluetooth is on.
    SenseApi.instance().init_scanBT();
    if (pendingPod != null) {
     PodDisplay podDisplay = pendingPod;
     // The pending pod is cleared before connecting, so it is used at most once.
     pendingPod = null;
     IpodUID podUID = podDisplay.getUid();
     connectPod(podDisplay, podUID);
    }
   }
  }

 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  toast = null;
  super.onCreate(savedInstanceState);
  IndiceActivity.instance = this;
  MyLog.d(TAG,"CREATING " );
  setContentView(R.layout.activity_indice);
  sensApplication = SensApplication.getInstance();
  this.lowBackgroundColor = sensApplication.getResources().getColor(R.color.low_indice_background);
  this.topBackgroundColor = sensApplication.getResources().getColor(
    R.color.top_indice_background);

  findPodButton = findViewById(R.id.imageButton_find_pod);
  if (findPodButton != null) {
   findPodButton.setOnClickListener(new IndiceFindPodClickListener(this));
  }
  infoView = findViewById(R.id.textView_indice_info);
  if (infoView != null) {
   infoView.setOnClickListener(new IndiceTipClickListener(this));
  }
  battView = (ImageView) findViewById(R.id.imageButton_batt);
  if (battView != null) {
   battView.setOnClickListener(new BatteryLevelClickListener(this));
  }
  // The battery icon starts at level 0 until a pod reports.
  battView.setImageResource(R.drawable.batt);
  setBatteryLevel(0);
  cloudStatus = (ImageView) findViewById(R.id.imageButton_cloud_status);
  if (cloudStatus != null) {
   cloudStatus.setOnClickListener(new RemoteAccessStatusClickListener(this));
   cloudStatus.setImageResource(R.drawable.cnx_remote_server);
   cloudStatus.setImageLevel(STATE_CLOUD_UNKNOWN);
  }
  circularSeekBar = (CircularSeekBar) findViewById(R.id.circularSeekBar1);
  if (circularSeekBar != null) {
   // The gauge stays unclickable until updateGaugeView shows a sensor.
   circularSeekBar.setClickable(false);
   circularSeekBar.setOnClickListener(new PodTagClickListener(this));
  }
  TextViewGaugeSensorName = (TextView) findViewById(R.id.TextViewGaugeSensorName);
  TextViewCurrentValue = (TextView) findViewById(R.id.TextViewCurrentValue);
  TextViewGaugeMaxValue = (TextView) findViewById(R.id.TextViewGaugeMaxValue);
  TextViewGaugeMinValue = (TextView) findViewById(R.id.TextViewGaugeMinValue);
  textViewPodName = (TextView) findViewById(R.id.textViewPodName);
  textViewUnit = (TextView) findViewById(R.id.TextViewUnit);
  ImageViewGaugeIcon = (ImageView) findViewById(R.id.ImageViewGaugeIcone);
  graphButton = (ImageView) findViewById(R.id.imageViewGraph);
  if (graphButton != null) {
   graphButton.setClickable(true);
   graphButton.setEnabled(true);
   graphButton.setOnClickListener(new PodTagGraphClickListener(this));
  }

  gpsStatus = (ImageView) findViewById(R.id.imageButton_gps_status);
  if (gpsStatus != null) {
   gpsStatus.setImageResource(R.drawable.gps);
   gpsStatus.setOnClickListener(new IndiceLocationClickListener(this));
  }
  locationText = (TextView) findViewById(R.id.textViewLocalisation);
  if (locationText != null) {
   locationText.setOnClickListener(new IndiceLocationClickListener(this));
  }
  MyLog.d(TAG,"init PodIndiceAdapter");
  podListView = (ViewGroup) findViewById(R.id.listView_indice_pod_list);
  adapter = new PodIndiceAdapter(IndiceActivity.this);

  adapter.addListener(this);
  // The alerts and details buttons are disabled on this screen.
  View viewAlerts = findViewById(R.id.button_indice);
  if (viewAlerts != null) {
   viewAlerts.setClickable(false);
   viewAlerts.setEnabled(false);
  }
  View viewDetails = findViewById(R.id.button_details);
  if (viewDetails != null) {
   viewDetails.setClickable(false);
   viewDetails.setEnabled(false);
  }
  settings = findViewById(R.id.button_settings);
  if (settings != null) {
   settings.setClickable(true);
   settings.setOnClickListener(new IndiceSettingsClickListener(this));
  }
  registerScreens(new HashMap());

  bluetoothDisabled = false;

 }

 /**
  * Cancels the timer and unregisters the receiver created in onResume. Period scanning is stopped
  * only when defaultTimeout is 0.
  */
 @Override
 protected void onDestroy() {
  super.onDestroy();
  timer.cancel();
  MyLocalBroadcastManager.getInstance(this).unregisterReceiver(podReceiver);
  if (SensApplication.defaultTimeout == 0) {
   SenseApi.instance().stop_period_scan();
  }
 }

 @Override
 protected void onPause() {
  super.onPause();
 }

 @Override
 protected void onResume()
 {
   super.onResume();
   PodListStore.load();
  MyLog.d(TAG,"populate indice list");
  synchronized(lock)
  {
   // Clearing first drops pods removed from the store; addPod keeps the reload free of duplicates.
   IndiceActivity.pods.clear();
   ArrayList podsFromstore = PodListStore.getPodList();
   for(Object objectSD : podsFromstore)
   {
    IpodUID uid = (IpodUID) objectSD;
    IndiceActivity.addPod(uid);
    
   }
   refreshPodList();
  }
  // The timer is created once per activity and is not recreated on later resumes.
  if(timer==null)
  {
   MyLog.d(TAG,"init timer");
   timer = new Timer();
   timer.schedule(new ResetFlagTimerTask(this), 1000L, period);
  }

  IntentFilter podListenFilter=new IntentFilter("com.norlavio.senscore.ACTION_POD_STATE_CHANGE" 
    );
  podListenFilter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_POD_SCAN_LOST");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_POD_STATE_OP");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_POD_HEALTH_DATA");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_GPS_DATA_UPDATE");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_GPS_DATA_CHANGED");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE");
  podListenFilter.addAction("com.norlavio.senscore.ACTION_BT_NOT_ENABLED");
  podListenFilter.addAction("ACTION_GPS_PHONE_DATA_UPDATE");
  podListenFilter.addAction("ACTION_GPS_PHONE_STATE_UPDATE");
  // The receiver is registered once per activity, on the first resume, and unregistered in
  // onDestroy.
  if (podReceiver == null) {
   podReceiver = new IndiceEventReceiver(this);
   MyLocalBroadcastManager.getInstance(this).registerReceiver(podReceiver,
     podListenFilter);
  }
  Intent intent = getIntent();
  String intentAction = intent.getAction();
  if (intentAction != null) {
   MyLog.i(TAG, " action: " + intentAction);
  }
  // The same intent is read on every resume; addPod returns false for a pod already listed, so it
  // is not stored twice.
  int podUid = intent.getIntExtra("POD_UID", -1);
  IpodUID pod = SenseApi.instance().get_pod(podUid);
  if (pod != null) {
   if (addPod(pod))
   {
    storePodState(pod);
    refreshPodList();
   } 
  }
  if(pods.isEmpty())
  {
   showToast(Toast.makeText (this, "Pod list is empty Please select a SensPod (+)", Toast.LENGTH_LONG));
  }
  // A defaultTimeout of 0 disables period scanning; otherwise scanning runs with that period.
  if (SensApplication.defaultTimeout == 0) {
   SenseApi.instance().stop_period_scan();
  } else {
   SenseApi.instance().set_period_scan(SensApplication.defaultTimeout);
   SenseApi.instance().start_period_scan();
  }
  // Passing false updates only the GPS icon and style, without a toast.
  updateLocation(false);

 }

 /**
  * Merges into the pod's existing info map, or a new one, the address part, name and source part,
  * and then stores it along with the current pod list. It uses the same lock as the reload in
  * onResume.
  */
 private void storePodState(IpodUID pod) {
  synchronized(lock)
  {
   Map info = PodListStore.getInfo(pod);
   if(info==null)
   {
    info=new HashMap<>();
   }
   info.put("POD_UID", pod.get_address_part());
   info.put("POD_NAME", pod.get_name());
   info.put("KEY_SOURCE_MSG", pod.get_source_part());
   PodListStore.store(pod, info,pods);
  }
 }


 @Override
 protected void onStop() {
   super.onStop();
 }

}
