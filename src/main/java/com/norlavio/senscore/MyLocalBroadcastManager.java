/*
 * A process-wide singleton that delivers Intents to receivers registered through IntentFilters.
 * registerReceiver indexes each filter both by receiver and by action. sendBroadcast matches the
 * intent against the records for its action, queues a PendingBroadcast and posts a message to a
 * Handler on the main looper. executePendingBroadcasts drains that queue and calls onReceive. One
 * lock, receiversByReceiver, guards both maps and the queue.
 */
package com.norlavio.senscore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.LocalMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * MyLocalBroadcastManager <br>
 * To send and receive broadcast
 * 
 * 
 */
public class MyLocalBroadcastManager implements ImyLocalBroadcastManager {
	/**
	 * Also passed as the log tag to IntentFilter.match.
	 */
	private static final String TAG = "LocalBroadcastManager";
    /**
     * The application context, as set by getInstance; it is given to every onReceive call and is
     * used to resolve intent types.
     */
    final Context context;
    /**
     * Maps a receiver to every filter it registered, so unregisterReceiver can find its actions;
     * also the lock for all shared state.
     */
    final HashMap receiversByReceiver = new HashMap();
    /**
     * Maps an action to ReceiverRecords; a filter with three actions puts one shared record into
     * three lists.
     */
    private final HashMap receiversByAction = new HashMap();
    final ArrayList pendingBroadcasts = new ArrayList();
    /**
     * sendBroadcast checks hasMessages, so at most one such message waits at a time.
     */
    static final int MSG_EXEC_PENDING_BROADCASTS = 1;

    private final Handler handler;

	/**
	 * Created lazily under instanceLock; later getInstance calls ignore their context.
	 */
	private static ImyLocalBroadcastManager instance;
	private static final Object instanceLock = new Object();
	
	private MyLocalBroadcastManager(Context context) {
		this.context = context;
		this.handler = new BroadcastHandler(this, context.getMainLooper());
	}

	/**
	 * Deliver the queued broadcasts, on the main thread
	 */
	void executePendingBroadcasts() {
		// Loops because receivers may queue new broadcasts during delivery; it returns only when
		// the queue is empty under the lock.
		while (true) {
			PendingBroadcast[] pending;
			// The queue is copied and cleared under the lock, then delivered without it, so other
			// threads can send or register meanwhile.
			synchronized (receiversByReceiver) {
				int count = pendingBroadcasts.size();
				if (count <= 0) {
					return;
				}
				pending = new PendingBroadcast[count];
				pendingBroadcasts.toArray(pending);
				pendingBroadcasts.clear();
			}
			// remain_msg counts later broadcasts in this batch: with three pending, the first gets
			// 2 and the last gets 0.
			for (int i=0; i<pending.length; i++) {
				PendingBroadcast broadcast = pending[i];
				for (int j=0; j<broadcast.receivers.size(); j++) {
					// number of broadcasts still waiting after this one
					broadcast.intent.putExtra("remain_msg", pending.length - i - 1);
					((ReceiverRecord)broadcast.receivers.get(j)).receiver.onReceive(context, broadcast.intent);
				}
			}
		}
	}

	/**
	 * To get unique instance
	 * @param context
	 * @return the instance
	 */
	public static ImyLocalBroadcastManager getInstance(Context context) {
	    synchronized (instanceLock) {
	        if (instance == null) {
	            instance = new MyLocalBroadcastManager(context.getApplicationContext());
	        }
	        return instance;
	    }
	}


	public void registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
        synchronized (receiversByReceiver) {
			// One record per filter registration; registering the same receiver and filter twice
			// makes two records, so onReceive then runs twice per matching broadcast.
			final ReceiverRecord entry =  new ReceiverRecord(filter, receiver);
            ArrayList filters = (ArrayList)receiversByReceiver.get(
                    receiver);
            if (filters == null) {
                filters = new ArrayList(1);
                receiversByReceiver.put(receiver, filters);
            }
            filters.add(filter);
            for (int i=0; i<filter.countActions(); i++) {
                String action = filter.getAction(i);

				ArrayList entries =  (ArrayList)receiversByAction.get(action);
				if (entries == null) {
					entries = new ArrayList (1);
					receiversByAction.put(action, entries);
				}
				entries.add(entry);
			}
        } // synchronized
	} // registerReceiver

	
	/**
	 * Send broadcast message
	 */
	public boolean sendBroadcast(Intent intent) {

		synchronized (receiversByReceiver) {
	        final String action = intent.getAction();
			final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
			final Uri     data= intent.getData();
			final String scheme = intent.getScheme();
			final Set categories = intent.getCategories();

			final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
			if (debug) Log.v(TAG, "Resolving type " + type + " scheme " + scheme + " of intent " + intent);

			ArrayList entries = (ArrayList) receiversByAction.get(intent.getAction());
			if (entries != null) {
				if (debug) Log.v(TAG, "Action list: " + entries);

				ArrayList receivers = null;
				for (int i=0; i<entries.size(); i++) {
					ReceiverRecord receiver = (ReceiverRecord)entries.get(i);
					if (debug) Log.v(TAG, "Matching against filter " + receiver.filter);

					// Skips a record already collected in this call; the flag is cleared again
					// before the method returns.
					if (receiver.queued) {
						if (debug) Log.v(TAG, "  Filter's target already added");
						continue; // continue for loop
					}
					// Negative results are the NO_MATCH_* codes decoded below; zero or more means
					// a match.
					int match = receiver.filter.match(action, type, scheme, data, categories, TAG);
					if (match >= 0) {
						if (debug) Log.v(TAG, "  Filter matched!  match=0x" +
								Integer.toHexString(match));
						if (receivers == null) {
							receivers = new ArrayList ();
						}
						receivers.add(receiver);
						receiver.queued = true;
					} else {
						if (debug) {
							String reason;
							switch (match) {
							case IntentFilter.NO_MATCH_ACTION: reason = "action"; break;
							case IntentFilter.NO_MATCH_CATEGORY: reason = "category"; break;
							case IntentFilter.NO_MATCH_DATA: reason = "data"; break;
							case IntentFilter.NO_MATCH_TYPE: reason = "type"; break;
							default: reason = "unknown reason"; break;
							}
							Log.v(TAG, "  Filter did not match: " + reason);
						}
					}
				} // for entries

				if (receivers != null) {
					for (int i=0; i<receivers.size(); i++) {
						// The pooled message is retained once per matched receiver, so two
						// receivers give two retain calls.
						if(PodConnector.useMsgIndex) { // used reference
							int msg_index =intent.getIntExtra(Constant.POD_MSG_INDEX, -1);
							if(-1 != msg_index) {// process it
								// find the pooled message at msg_index
								LocalMessage msg = LocalMessage.getFromPool(msg_index);
								if (msg != null) {
									msg.retain(); // the message is used, it will be removed by the receiver of broadcast
								}
							}
						}

						((ReceiverRecord)receivers.get(i)).queued = false; // reset for the next broadcast
					}
					// Returns true only when at least one record matched; no action list or no
					// match gives false and queues nothing.
					pendingBroadcasts.add(new PendingBroadcast(intent,receivers));
					if (!handler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
						handler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
					}
					return true;
				}
			}
	        return false;
        }
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {

		synchronized (receiversByReceiver) {
			// An unknown receiver gives null and the call does nothing.
			ArrayList filters = (ArrayList)receiversByReceiver.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i=0; i<filters.size(); i++) {
                IntentFilter filter = (IntentFilter) filters.get(i);
                for (int j=0; j<filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList receivers = (ArrayList)receiversByAction.get(action);
                    if (receivers != null) {
                        for (int k=0; k<receivers.size(); k++) {
                            if (((ReceiverRecord)receivers.get(k)).receiver
                                        == receiver) {
                                receivers.remove(k);
                                // Steps back so the element shifted into slot k is checked too.
                                k--;
                            }
                        }
                        // Drops empty lists so receiversByAction only holds actions that still
                        // have receivers.
                        if (receivers.size() <= 0) {
                            receiversByAction.remove(action);
                        }
                    }
                }
            }
        }
	}

}
