package com.norlavio.senscore.util;

import com.norlavio.senscore.log.MyLog;

import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Messages passed through intents by pool index, since intents cannot carry arbitrary objects.
 */
public final class LocalMessage{

	// ** Pool Of Data **
	// ******************
	
	private final static int
	// *️⃣ Size of the pool: 1000
	POD_MAX = 1000;
	
	static Object
	poolLock = new Object();
	
	/**
	 * Ring buffer; after 1000 additions a slot is overwritten, so an index read too late may
	 * return a different message.
	 */
	protected static LocalMessage[]
	pool = new LocalMessage[POD_MAX];
	
	// *️⃣ Cursor of the next entry
	protected static int 
	poolCursor = 0;

	// *️⃣ Key for adding a local message object to an Android intent extras
	public final static String 
	POD_MSG_INDEX = "POD_MSG_INDEX";
	
	// ** LocalMessages **
	// *******************
	
	// ** Fields **
	
	public String
	text = null,
	action = null;
	
	public Object
	payload = null;
	
	public JSONObject
	json;
	
	public Map
	extras;
	
	// *️⃣ Message ID
	private long 
	id;
	
	// *️⃣ ID counter
	private static long 
	idCounter = 0;
	
	// *️⃣ Object lock
	static Object 
	idLock = new Object();
	
	private int
	userCount;

	// *️⃣ Stack of reusable message objects
	private static Stack 
	freeList = new Stack(); 

	// ** Methods **

	// *️⃣ Stores a new message
	public final static synchronized int
	addToPool(LocalMessage msg){
		// *️⃣ Fetch the insertion point
		int 
		location = 0;
		
		synchronized(poolLock){
			location = poolCursor;
			// *️⃣ Store a new entry
			pool[poolCursor++] = msg;
			// *️⃣ Move to the next location
			poolCursor %= POD_MAX;
		}
		return location;
	}
	
	
	// ** Creates a new message or recycles a released one
	public final static synchronized LocalMessage
	obtain(){
		// A new instance starts with userCount 1; a recycled one is reset to 1.
		LocalMessage
		msg = null;
		// *️⃣ No instance left
		if(freeList.empty()){
			// *️⃣ Create a new one
			msg = new LocalMessage();
		// *️⃣ Recycle
		}else{
			synchronized(idLock){
				msg = (LocalMessage)freeList.pop();
				// A non-zero count here means the message was recycled while still in use.
				if(msg.userCount != 0){
					MyLog.e("LocalMessage", ".allow ALREADY allowed, id: " + msg.id);
				}
				msg.userCount = 1;
			}
		}
		return msg;
	}
	
	
	/**
	 * Returns null for a slot not yet filled; the index must be between 0 and 999.
	 */
	public final static synchronized LocalMessage
	getFromPool(int index){
		LocalMessage
		got = null;
		synchronized(poolLock){
			got = pool[index];
		}
		return got;
	}
	

	// *️⃣ Private constructor, instances come from obtain()
	private LocalMessage(){
		if(extras != null){
			extras.clear();
		}
		userCount = 1;
		synchronized(idLock){
			id = idCounter++;
		}
	}
	
	
	public final static synchronized void
	recycle(LocalMessage msg){
		// Text, action, payload, json and extras are cleared only when the last user releases.
		msg.userCount--;
		if(msg.userCount <= 0){
			msg.text = null;
			msg.action = null;
			msg.payload = null;
			msg.json = null;
			msg.extras = null;
			// A negative count is logged but the message is still added, so it can appear twice in
			// the free list.
			if(msg.userCount != 0){
				MyLog.e("LocalMessage", ".release ERROR user nb < 0, id: " + msg.id);
			}
			freeList.add(msg);
		}
	}
	
	// *️⃣ Release current instance for reuse
	public final void
	release(){
		recycle(this);
	}
	
	
	// *️⃣ Retain current instance, under the class lock that recycle takes
	public final void
	retain(){
		synchronized(LocalMessage.class){
			userCount++;
		}
	}
}
