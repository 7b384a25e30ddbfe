package com.drarono.marvelclient.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

import com.drarono.rpc.logging.MqLogger;

public class TraceLoggerTest {

	@Test
	public void parseLevelTakesNamesInAnyCaseAndNumbers() {
		String[][] levels = { { "severe", "SEVERE" }, { "Warning", "WARNING" }, { "0", "WARNING" }, { "info", "INFO" }, { "1", "INFO" },
				{ "CONFIG", "CONFIG" }, { "fine", "FINE" }, { "2", "FINE" }, { "finer", "FINER" }, { "3", "FINER" },
				{ "FINEST", "FINEST" }, { "4", "FINEST" }, { "all", "ALL" }, { "off", "OFF" }, { "-1", "OFF" } };
		for (String[] level : levels)
			assertEquals(level[0], Level.parse(level[1]), TraceLogger.parseLevel(level[0], null));
		assertNull(TraceLogger.parseLevel("5", null));
		assertNull(TraceLogger.parseLevel("LOUD", null));
		assertEquals(Level.INFO, TraceLogger.parseLevel(null, Level.INFO));
	}

	/** stopLogging answers the captured records as a whole XML log; changeEclipseLogging still traces after the plug-in's stop flushed the trace log. */
	@Test
	public void captureAndTraceLogStayWhole() throws Exception {
		TraceLogger trace = TraceLogger.getInstance();
		trace.initialize();
		trace.setLogFile(new File(Files.createTempDirectory("log").toFile(), "log.xml").getPath());
		trace.startMemoryCapture();
		MqLogger.getInternalLogger().warning("captured");
		String captured = trace.stopMemoryCapture();
		assertTrue(captured, captured.contains("captured") && captured.trim().endsWith("</log>"));
		trace.attachTraceHandler("standin.trace", Level.FINE);
		trace.flushTraceLog();
		trace.attachTraceHandler("standin.trace", Level.FINE);
		Logger.getLogger("standin.trace").fine("after the flush");
		trace.flushTraceLog();
		assertTrue(Files.readString(new File(trace.getTraceLogFile()).toPath()).contains("after the flush"));
	}
}
