/*
 * Extends the standard XML log formatter. Each record gets an elapsed element holding the
 * milliseconds since the time set by setStartMillis, placed just before the record's closing tag.
 * Each cause of the record's exception is then appended as an extra record whose message starts
 * with "[nested exception]".
 */
package com.drarono.marvelclient.logging;

import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public final class ElapsedXmlFormatter extends XMLFormatter {

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.logging.XMLFormatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public synchronized String format(LogRecord record) {
		String message = super.format(record);

		// The last '<' in the standard output begins the closing record tag, so the elapsed
		// element lands inside the record.
		int injection = message.lastIndexOf("<");
		if (injection <= 0) {
			return message;
		}

		StringBuffer buffer = new StringBuffer(message.length() + 50);
		buffer.append(message.substring(0, injection));
		buffer.append("  <elapsed>");
		// With no start time set, the element is written empty: <elapsed></elapsed>.
		if (startMillis != 0) {
			buffer.append(record.getMillis() - startMillis);
		}
		buffer.append("</elapsed>\n");
		buffer.append(message.substring(injection));

		if (record.getThrown() != null && record.getThrown().getCause() != null) {
			Throwable originalThrow = record.getThrown();
			Throwable cause = originalThrow.getCause();
			String originalMessage = record.getMessage();

			// The same record is reused for each cause, so its message and thrown value are
			// changed in place and put back afterwards; synchronized keeps concurrent calls to
			// this formatter from overlapping.
			record.setMessage("[nested exception] " + originalMessage);
			int loop = 0;
			while (cause != null) {
				record.setThrown(cause);
				buffer.append(super.format(record));

				cause = cause.getCause();
				if (loop++ >= 5) { // at most six nested causes
					break;
				}
			}
			record.setMessage(originalMessage);
			record.setThrown(originalThrow);
		}

		return buffer.toString();
	}

	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	private long startMillis;

}
