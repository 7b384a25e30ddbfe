package com.drarono.marvelclient.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.logging.Level;

import org.junit.Test;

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
}
