/*
 * Reads newline-terminated commands from the state publisher's socket reader on its own thread and
 * passes each line to StatePublisher.handleRemoteCommand. The thread stores itself in the
 * publisher's cmdListener slot and clears that slot when it ends, so the publisher can start a new
 * listener after reconnecting.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;

import java.io.IOException;
import java.net.SocketException;

final class CommandListenerThread extends Thread {
		final StatePublisher publisher;
		public CommandListenerThread( StatePublisher publisher) {
			this.publisher = publisher;
			// Registered before start so the publisher sees that a listener already exists; the
			// slot is cleared again if starting the thread fails.
			this.publisher.cmdListener = this;
			try {
				this.running = false;
				this.start();
			} catch (Exception e) {
				this.publisher.cmdListener = null;
			}
		}
		boolean running;		
		/**
		 * The flag is checked only between reads, so it takes effect once the current blocking
		 * readLine returns.
		 */
		public final void stopListening() {
			this.running = false;
		}
		@Override
		public final void run() {
	        if (SenseApi.debugMode) {
				Thread.currentThread().setName("CmdListener");
	        }
			this.running = true;
			while (    this.running
					&& !this.publisher.stopped) {
				try {
					if (this.publisher.reader == null) {
						break;
					}
					String line = this.publisher.reader.readLine(); 	// blocking read
					// End of stream from the server ends the listener.
					if (line == null) {
						break;
					}
					StatePublisher.handleRemoteCommand(line);
				} catch (SocketException socketE) {
					this.running = false;
				} catch (IOException e) {
					break;
				} catch (Exception e) {
					break;
				}
			}
			this.running = false;
			this.publisher.cmdListener = null;
		}
	}
