/*
 * Holds the single TraceLogger that getInstance returns, created when this class is first loaded.
 */
package com.drarono.marvelclient.logging;

final class TraceLoggerHolder {
	public static final TraceLogger instance = new TraceLogger();
}
