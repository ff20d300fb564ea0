/*
 * Sends request frames to a Bluetooth pod one at a time and matches replies to them. sendCommand
 * appends to pendingRequests and writes only when the queue was empty. handleMessage parses each
 * incoming update once, and a valid accepted response completes the head request, which
 * handleResponse removes before writing the next. Error codes count against the head request's
 * retries. requestLock guards the queue, resetState replaces it, and flush empties it.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AsyncBTConnector extends SensPodConnectorBT
{

   public AsyncBTConnector(IpodUID uid)
   {
      super(uid);
      requestRetries = 3;
      timeoutMillis = 4000L;
      requestLock = new Object();
      TAG = (new StringBuilder("AsyncBTConnector_")).append(uid).toString();
   }

   /**
    * Returns -1 only when the head request was re-sent after an error answer. It returns 0 in
    * every other case, including an empty queue, a key outside acceptedKeys, or an unmatched key
    * that is not an error key.
    */
   private int handleResponse(String key, SensorFrame frame)
   {
      int ret = 0;
      synchronized (requestLock)
      {
         // Any incoming response, matched or not, clears retryCount.
         retryCount = 0;

         if (!pendingRequests.isEmpty() && acceptedKeys != null && acceptedKeys.contains(key))
         {
            PendingRequest req = (PendingRequest) pendingRequests.get(0);
            if (!req.type.equals(key))
            {
               // only an error answer may stand for the request at the head of the queue
               if (errorKeys == null || !errorKeys.contains(key))
               {
                  return 0;
               }
               // Example: with requestRetries = 3, two error answers re-send the head; the third
               // removes it unanswered.
               req.retriesLeft--;
               if (req.retriesLeft > 0)
               {
                  MyLog.e(TAG, "error, re-post");
                  req.sentAt = System.currentTimeMillis();
                  writeBytes(req.frame);
                  ret = -1;
                  return ret;
               }
               MyLog.e(TAG, "too many errors- skip request");
            }

            // The completed request's type is stamped on the frame. The next request, if any, is
            // written now, because sendCommand writes only into an empty queue.
            frame.setRequestType(((PendingRequest) pendingRequests.remove(0)).type);
            if (!pendingRequests.isEmpty())
            {
               PendingRequest next = (PendingRequest) pendingRequests.get(0);
               next.sentAt = System.currentTimeMillis();
               writeBytes(next.frame);
            }
         }
      }
      return ret;
   }

   protected void resetState()
   {
      super.resetState();
      currentKey = null;
      // Any requests still queued are dropped, and the worker thread is created and started only
      // on the first reset.
      pendingRequests = new ArrayList();
      if (worker == null)
      {
         worker = new CtlRequestThread(this);
         worker.start();
      }
   }

   public void handleMessage(PodConnector pod, Map map)
   {
      Object data = map.get("KEY_DATA_TYPE_SENSOR_UPDATE");
      // Messages without raw sensor bytes skip response matching.
      if (data == null)
      {
         super.handleMessage(pod, map);
         return;
      }
      SensorFrame frame = (SensorFrame) map.get("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE");
      if (frame == null)
      {
         frame = parseFrame((byte[]) data, (String) map.get("KEY_DATA_TYPE_SENSOR_EPOCH"), (String) map.get("KEY_DATA_TYPE_RECV_EPOCH"));
         if (frame != null)
         {
            // The parsed frame is stored in the map, so a later call with the same map finds it
            // and skips parsing.
            map.put("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE", frame);
         } else
         {
            MyLog.e(TAG, " bad or unsupported frame unparsed");
         }
      }
      if (frame != null && frame.isValid() && frame.isResponse())
      {
         String key = frame.getFrameCode();
         int code = 0;
         try
         {
            // A non-numeric code leaves code at 0, as does the code "0", and both skip response
            // matching.
            code = Integer.parseInt(key);
         }
         catch (Exception e)
         {
         }

         // Only a re-sent request swallows the frame; every other frame, including an error answer
         // that completed a request, still reaches the base handler.
         if (code != 0 && -1 == handleResponse(key, frame))
         {
            return;
         }
      }
      super.handleMessage(pod, map);
   }

   /**
    * Adds a key to the set of error answers that may stand for any pending
    * request.
    */
   final void addErrorKey(String key)
   {
      if (errorKeys == null)
      {
         errorKeys = new HashSet();
      }
      errorKeys.add(key);
   }

   final void setAcceptedKeys(Set set)
   {
      // The set is copied, so later changes to the caller's set have no effect; a null set throws
      // NullPointerException.
      acceptedKeys = new HashSet(set);
   }

   public final synchronized boolean sendCommand(byte frame[], String type)
   {
      PendingRequest pendingRequest = new PendingRequest(this);
      pendingRequest.sequence = 0;
      pendingRequest.frame = frame;
      pendingRequest.type = type;
      pendingRequest.retriesLeft = requestRetries;
      boolean ok;
      boolean isFirst;
      synchronized (requestLock)
      {
         // A request that joins a non-empty queue is written only after the requests ahead of it
         // are completed in handleResponse, so true then means queued, not sent.
         isFirst = pendingRequests.isEmpty();
         pendingRequests.add(pendingRequest);
         ok = true;
         if (isFirst)
         {
            pendingRequest.sentAt = System.currentTimeMillis();
            ok = writeBytes(frame);
         }
      }
      return ok;
   }

   public final void flush()
   {
      synchronized (requestLock)
      {
         pendingRequests.clear();
         retryCount = 0;
      }
      super.clearWriteQueue();
   }

   public void onConnected()
   {
      super.onConnected();
   }

   public void disconnect()
   {
      // Pending requests are dropped before the base disconnect runs.
      flush();
      super.disconnect();
   }

   int requestRetries;
   int retryCount;
   long timeoutMillis;
   private String TAG;
   ArrayList pendingRequests;
   String currentKey;
   Set errorKeys;
   Set acceptedKeys;
   Object requestLock;
   CtlRequestThread worker;
}
