/*
 * Dispatches each broadcast meant for IndiceActivity by comparing the action with each known
 * constant in turn and returning after the first match. Pod state, scan and operation events share
 * onPodStateIntent, both GPS update actions share onGpsMessage, and an SMS broadcast has its
 * messages decoded and logged. Actions that match nothing are logged as errors.
 */
package com.norlavio.mobisense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.norlavio.senscore.log.MyLog;

final class IndiceEventReceiver extends BroadcastReceiver {
    
    final IndiceActivity activity;

    IndiceEventReceiver(IndiceActivity activity) {
    this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    String action;
    String originatingAddress;
    String messageBody;
        action = intent.getAction();
        // A null action skips all handling, including the SMS branch.
        if(action != null) {
            if("com.norlavio.senscore.ACTION_POD_STATE_CHANGE" == action) {
                this.activity.onPodStateIntent(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED" == action) {
                this.activity.onPodStateIntent(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_POD_SCAN_LOST" == action) {
                this.activity.onPodStateIntent(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_POD_STATE_OP" == action) {
                this.activity.onPodStateIntent(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED" == action) {
                this.activity.onFrameReceived(intent);
                return;
            }

            // GPS data change events are consumed here without reaching the activity; only the
            // update actions below are forwarded.
            if("com.norlavio.senscore.ACTION_GPS_DATA_CHANGED" == action) {
                return;
            }

            if("com.norlavio.senscore.ACTION_GPS_DATA_UPDATE" == action) {
                this.activity.onGpsMessage(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE" == action) {
                this.activity.onRemoteServerState(intent);
                return;
            }

            if("com.norlavio.senscore.ACTION_BT_NOT_ENABLED" == action) {
                this.activity.startBluetoothEnable();
                return;
            }

            // These two actions carry no package prefix, unlike the senscore actions above.
            if("ACTION_GPS_PHONE_DATA_UPDATE" == action) {
                this.activity.onGpsMessage(intent);
                return;
            }

            if("ACTION_GPS_PHONE_STATE_UPDATE" == action) {
                this.activity.onGpsPhoneState(intent);
                return;
            }

            // The SMS check uses equals, so it matches any intent whose action has that text; it
            // is the last known action before the fallback log.
            if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    try {
                        // A missing pdus extra leaves pdus null, and the resulting exception, like
                        // one from a malformed PDU, is caught below and logged, so the receiver
                        // returns normally.
                        Object[] pdus = (Object[]) extras.get("pdus");
                        SmsMessage[] messages = new SmsMessage[pdus.length];
                        // Each PDU becomes one SmsMessage, whose sender and body are written to
                        // the error log with its index.
                        for(int index = 0; index < messages.length; index++) {
                            messages[index] = SmsMessage.createFromPdu((byte[])pdus[index]);
                            originatingAddress = messages[index].getOriginatingAddress();
                            messageBody = messages[index].getMessageBody();
                            MyLog.e("IndiceActivity", index + " - SMS rev from " + originatingAddress + ",  " + messageBody);
                        }
                    } catch (Exception e) {
                        MyLog.e("IndiceActivity", e.toString());
                    }
                }
            } else {
                MyLog.e("IndiceActivity", "Unhandled action " + action);
                return;
            }
        }
    }
}
