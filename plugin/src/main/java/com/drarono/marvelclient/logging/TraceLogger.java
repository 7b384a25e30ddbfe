/*
 * Sets up this plugin's logging. Internal log records are held in a ring buffer until setLogFile
 * names an XML file, then replayed into that file with elapsed times. A memory capture can collect
 * records as XML text for a time, and named loggers can be sent to one shared trace file next to
 * the log file. initialize must run before setLogFile or closeLogFile, because they use the ring
 * buffer and formatter it creates; most instance methods are synchronized.
 */
package com.drarono.marvelclient.logging;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public final class TraceLogger {

	/**
	 * The holder class creates the instance when it is first loaded.
	 */
	public static TraceLogger getInstance() {
		return TraceLoggerHolder.instance;
	}

	/**
	 * Initialize this log handler.
	 */
	public synchronized void initialize() {
		Logger logger = MqLogger.getMqLogger();
		// The main logger keeps INFO and above; the internal logger passes every level to its own
		// handlers only.
		logger.setLevel(Level.INFO);

		// turn off use of parent logger handlers for internal logging
		logger = MqLogger.getInternalLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.FINEST);

		// buffer 100 records in memory until file is known
		memoryHandler = new RingBufferHandler(100);
		// FINEST lets every internal record into the buffer, so nothing is lost before the file is
		// known.
		memoryHandler.setLevel(Level.FINEST);
		logger.addHandler(memoryHandler);

		// formatter for file output
		fileFormatter = new ElapsedXmlFormatter();
		// Elapsed times count from the plugin start time, or from now when that time is zero.
		long startTime = EclipseRuntime.getInstance().getPluginStartTime();
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		((ElapsedXmlFormatter) fileFormatter).setStartMillis(startTime);
	}

	public synchronized void startMemoryCapture() {
		// A second start while a capture is running does nothing, so records keep going to the
		// same buffer.
		if (memoryBuffer == null) {
			memoryBuffer = new ByteArrayOutputStream(2048);
			memoryFormatter = new XMLFormatter();
			memoryStreamHandler = new StreamHandler(memoryBuffer, memoryFormatter);
			memoryStreamHandler.setLevel(Level.FINEST);
			try {
				// UTF-8 matches the decoding used in stopMemoryCapture; if setting it fails, the
				// handler's default encoding stays.
				memoryStreamHandler.setEncoding("UTF-8");
			} catch (Exception e) {
			}
			Logger logger = MqLogger.getInternalLogger();
			logger.addHandler(memoryStreamHandler);
		}
	}

	public synchronized String stopMemoryCapture() {
		String result = "";
		// If no capture is running, the result is an empty string.
		if (memoryBuffer == null) {
			return "";
		}
		// Flushed and closed before removal so records still held by the handler, and the log's
		// closing tag, reach the buffer.
		memoryStreamHandler.flush();
		memoryStreamHandler.close();
		Logger logger = MqLogger.getInternalLogger();
		logger.removeHandler(memoryStreamHandler);
		result = memoryBuffer.toString(java.nio.charset.StandardCharsets.UTF_8);
		memoryBuffer = null;
		memoryFormatter = null;
		memoryStreamHandler = null;
		return result;
	}

	/**
	 * Sets the name of the file to log to.
	 *
	 * @param newLogFileName
	 *            Name of the log file
	 * @throws IOException
	 */
	public synchronized void setLogFile(String newLogFileName) throws IOException {
		logFileName = newLogFileName;

		try {
			fileHandler = new FileHandler(logFileName);
			fileHandler.setFormatter(fileFormatter);
			// setDelegate replays the buffered records into the new file and closes any earlier
			// file handler, so calling this again switches files.
			memoryHandler.setDelegate(fileHandler);
			MqLogger.getInternalLogger().log(Level.FINE, "mcplugin logging to " + logFileName);
		} catch (Exception e1) {
			MqLogger.getMqLogger().log(Level.WARNING, "MCP100E0120: Error creating error log at " + logFileName, e1);
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP100E0120: Error creating error log at " + logFileName, e1);
			throw e1;
		}
	}

	public synchronized void closeLogFile() {
		try {
			// Removing the delegate closes the file, and later records are buffered in memory
			// again.
			memoryHandler.setDelegate(null);
		} catch (Exception e) {
			MqLogger.getMqLogger().log(Level.WARNING, "MCP100E0131: Error creating closing file log", e);
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP100E0131: Error creating closing file log", e);
		}
	}

	public synchronized String getLogFile() {
		return logFileName;
	}

	public static String getDefaultLogFile() {
		String logFileName = "";
		try {
			IPath path = Platform.getStateLocation(Activator.getInstance().getBundle());
			File logFile = path.toFile();
			// The name is the bundle's state location directory plus mcpluginlog.xml; if the
			// lookup fails, the result is an empty string.
			logFileName = logFile.getCanonicalPath() + File.separator + "mcpluginlog.xml";
		} catch (Exception e) {
			MqLogger.getMqLogger().log(Level.WARNING, "MCP100E0162: Error getting default log file name", e);
		}
		return logFileName;
	}

	/**
	 * Matching ignores case. The digits 0 to 4 map to WARNING through FINEST and -1 maps to OFF,
	 * e.g. "2" gives FINE; any other text, such as "debug", returns defaultLevel.
	 */
	public static Level parseLevel(String levelString, Level defaultLevel) {
		if (levelString == null) {
			return defaultLevel;
		}

		Level level = defaultLevel;
		levelString = levelString.toUpperCase();

		if (levelString.equals("CONFIG")) {
			level = Level.CONFIG;
		} else if (levelString.equals("SEVERE")) {
			level = Level.SEVERE;
		} else if (levelString.equals("WARNING") || levelString.equals("0")) {
			level = Level.WARNING;
		} else if (levelString.equals("INFO") || levelString.equals("1")) {
			level = Level.INFO;
		} else if (levelString.equals("FINE") || levelString.equals("2")) {
			level = Level.FINE;
		} else if (levelString.equals("FINER") || levelString.equals("3")) {
			level = Level.FINER;
		} else if (levelString.equals("FINEST") || levelString.equals("4")) {
			level = Level.FINEST;
		} else if (levelString.equals("ALL")) {
			level = Level.ALL;
		} else if (levelString.equals("OFF") || levelString.equals("-1")) {
			level = Level.OFF;
		}

		return level;
	}

	// used only by TraceLoggerHolder
	TraceLogger() {
	}

	/**
	 * Opened once, and again after flushTraceLog; later calls return the same handler, which all
	 * trace loggers share.
	 */
	private synchronized FileHandler openTraceFileHandler() throws IOException {
		if (traceFileHandler == null) {
			String traceLogFileName = getTraceLogFile();
			try {
				traceFileHandler = new FileHandler(traceLogFileName);
				traceFormatter = new XMLFormatter();
				traceFileHandler.setFormatter(traceFormatter);
				traceFileHandler.setLevel(Level.FINEST);

				MqLogger.getInternalLogger().log(Level.FINE, "mcplugin trace log: " + traceLogFileName);
			} catch (Exception e1) {
				// The failure is logged here and rethrown, so attachTraceHandler also logs its own
				// warning.
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP100E0260: Error creating trace log at " + traceLogFileName, e1);
				throw e1;
			}
		}
		return traceFileHandler;
	}

	public synchronized void flushTraceLog() {
		if (traceFileHandler != null) {
			traceFileHandler.flush();
			traceFileHandler.close();
			// the next attachTraceHandler opens the trace log again
			traceFileHandler = null;
		}
	}

	public void attachTraceHandler(String traceLoggerName, Level level) {
		try {
			// This method is not synchronized itself, but opening the shared handler is. The check
			// below compares against that shared handler, so a repeated call for the same logger
			// only updates its level.
			FileHandler traceHandler = openTraceFileHandler();
			Logger traceLogger = Logger.getLogger(traceLoggerName);
			traceLogger.setLevel(level);
			Handler[] handlers = traceLogger.getHandlers();
			boolean addHandler = true;
			if (handlers != null) {
				for (Handler existingHandler : handlers) {
					if (traceFileHandler.equals(existingHandler)) {
						addHandler = false;
						break;
					}
				}
			}
			if (addHandler) {
				traceLogger.addHandler(traceHandler);
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP100E0309: Error adding logging for " + traceLoggerName, e);
		}
	}

	public synchronized String getTraceLogFile() {
		// The name is worked out once and cached. The trace file sits in the log file's directory,
		// using the default log file when none was set, e.g. dir/mcpluginlog.xml gives
		// dir/trace_log.xml.
		if (traceLogFile == null) {
			try {
				String logFile = getLogFile();
				if (logFile == null) {
					logFile = getDefaultLogFile();
				}
				File logFileFile = new File(logFile);
				traceLogFile = logFileFile.getParent() + File.separator + "trace_log.xml";
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP100E0240: Error getting trace log file name", e);
			}
		}
		return traceLogFile;
	}

	private FileHandler fileHandler;
	private volatile String logFileName;
	private Formatter fileFormatter;
	private RingBufferHandler memoryHandler;
	/**
	 * Not null exactly while a memory capture is running.
	 */
	private volatile ByteArrayOutputStream memoryBuffer = null;
	private StreamHandler memoryStreamHandler;
	private Formatter memoryFormatter;
	/**
	 * Never reset, so a later setLogFile call does not move the trace file.
	 */
	private String traceLogFile;
	private FileHandler traceFileHandler;
	private Formatter traceFormatter;
}
