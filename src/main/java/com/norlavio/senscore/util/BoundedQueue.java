package com.norlavio.senscore.util;

/**
 * Model a bounded queue of Objects using a shared vector for
 * synchronization.  Inserters block if queue is full; takers block if queue is 
 * empty.
 */
final public class BoundedQueue {
    /**
     * Allocate a bounded message queue.
     *
     * @param capacity number of slots in the queue
     */
    public BoundedQueue (int capacity) {
	this.capacity = capacity;
	items = new java.util.Vector(capacity);
	waiters = new java.util.Vector();	
    }

    /**
     * Retrieve the oldest item on the queue, blocking if the queue is empty.
     *
     * @return the contents of the removed message
     */
	public synchronized Object /* message */ take() {
		// A thread that had to wait joins waiters and proceeds only when it is first in line, so
		// blocked takers and putters share one arrival order.
		Thread thread = Thread.currentThread();

		if (items.isEmpty()) {
			waiters.addElement(thread);
			while (items.isEmpty() || thread != waiters.firstElement()) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupted taker gets null, so callers cannot tell null from an
					// interrupt. It leaves the line first, so the next waiter can go on.
					waiters.removeElement(thread);
					notifyAll();
					return null;
				}
			}
			waiters.removeElement(thread);
		}

		Object message = items.firstElement();
		items.removeElement(message);
		// Wakes blocked putters and the next waiter in line.
		notifyAll();

		return message;
	}
	
    /**
     * Add a message to the end of the queue, blocking if there are no free
     * slots in the queue.
     *
     * @param message the message that is to be added
     */
	public synchronized void put(Object message) {
		Thread thread = Thread.currentThread();
		
		if (items.size() == capacity) {
			waiters.addElement(thread);
			while (items.size() == capacity || thread != waiters.firstElement()) {
				// Interrupts are swallowed and the putter keeps waiting until there is room.
				try {
					wait();
				} 
				catch (InterruptedException e) {
				}
			}
			waiters.removeElement(thread);
		}
		items.addElement(message);
		notifyAll();
	}

    /**
     * Retrieve the oldest item on the queue without blocking.
     *
     * @return the contents of the removed message, or null if the queue is empty
     */
	public synchronized Object poll() {
		if (items.isEmpty()) {
			return null;
		}
		Object message = items.remove(0);
		notifyAll();
		return message;
	}

	/*
	 * Adds a message to the end of the queue. If the queue is full, it
	 * overwrites the oldest element in the queue. That element is returned. If
	 * queue was not full, returns null.
	 */
	public synchronized Object replaceOldest(Object message) {
		// Never blocks. When full, the head item is dropped so the queue size stays at capacity.
		Object removed = null;
		if (items.size() == capacity) {
			removed = items.remove(0);
		}
		items.addElement(message);
		notifyAll();
		return removed;
	}

	public boolean isFull()
	{
	  // Reads size without the lock, so the answer may already be stale.
	  return capacity <= items.size();  
	}
	
	/**
	 * removes all items in Bounded Queue
	 */
	public synchronized void clear()
	{
	  items.removeAllElements();   
		notifyAll();
	}

	
	/**
	 * adds message to front of queue, dropping the last element if the queue is full.
	 * 
     * @param message the message that is to be added
	 */
	public synchronized void pushFront(Object message)
	{
		// When full, the tail item is dropped to make room at the front.
		if (items.size() == this.capacity) {
			items.removeElement(items.lastElement());
		}
		items.add(0, message);
		notifyAll();
	}
	
	private int capacity;

    private java.util.Vector items;
    private java.util.Vector waiters;
}
