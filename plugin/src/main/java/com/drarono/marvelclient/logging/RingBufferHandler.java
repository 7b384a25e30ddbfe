/*
 * Keeps the latest log records in a fixed array until a delegate handler is set. It then replays
 * them to the delegate, oldest first, and passes later records straight to it.
 */
package com.drarono.marvelclient.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Very *basic* ring-buffer class for java.util.logging.
 */
public final class RingBufferHandler extends Handler {

	public RingBufferHandler() {
		this(100);
	}

	/**
	 * Capacity must be at least one, because publish stores each record into an array of that
	 * length.
	 */
	public RingBufferHandler(int capacity) {
		super();
		this.capacity = capacity;
		clearRecords();
	}

	private void clearRecords() {
		records = new LogRecord[capacity];
		nextIndex = 0;
	}

	@Override
	public final void close() {
		if (delegate != null) {
			delegate.flush();
			delegate.close();
		}
	}

	@Override
	public final synchronized void flush() {
		if (delegate != null) {
			delegate.flush();
		}
		// Flushing also discards buffered records that were never delivered.
		clearRecords();
	}

	@Override
	public final synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}

		if (delegate != null) {
			delegate.publish(record);
		} else {
			// infer the caller now, while the logging call is still on the stack
			record.getSourceClassName();
			// nextIndex wraps to zero after the last slot, so with capacity 3 the fourth record
			// overwrites the first, and nextIndex always points at the oldest slot.
			records[nextIndex++] = record;
			nextIndex %= records.length;
		}
	}

	public final synchronized void setDelegate(Handler handler) {
		// Setting a new delegate closes the old one; setting null only closes it, and new records
		// are buffered in memory again.
		if (delegate != null) {
			delegate.flush();
			delegate.close();
		}

		delegate = handler;
		if (delegate != null) {
			for (int i = 0; i < records.length; i++) {
				// Starting at nextIndex replays oldest first, e.g. with capacity 3 and nextIndex 1
				// the slots are visited 1, 2, 0; empty slots of a buffer that is not yet full are
				// skipped.
				int bufIndex = (i + nextIndex) % records.length;
				if (records[bufIndex] != null) {
					delegate.publish(records[bufIndex]);
				}
			}

			clearRecords();
		}
	}

	private Handler delegate = null;
	private LogRecord[] records;
	private int capacity = 100;
	private int nextIndex;

}
