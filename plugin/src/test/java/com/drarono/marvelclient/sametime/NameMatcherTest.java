package com.drarono.marvelclient.sametime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server and user name patterns of the IM community and meeting server jobs. */
public class NameMatcherTest {

	@Test
	public void regexMatchesTheWholeNameIgnoringCase() {
		NameMatcher matcher = new NameMatcher("st\\d+");
		assertTrue(matcher.matches("ST01"));
		assertFalse(matcher.matches("host01"));
		assertFalse(matcher.matches(null));
	}

	@Test
	public void exactModeComparesIgnoringCase() {
		NameMatcher matcher = new NameMatcher("Host.example", NameMatcher.MODE_EXACT);
		assertTrue(matcher.matches("host.EXAMPLE"));
		assertFalse(matcher.matches("hostXexample"));
	}

	@Test
	public void aBadOrMissingExpressionIsACompileErrorAndNeverMatches() {
		NameMatcher bad = new NameMatcher("st[");
		assertTrue(bad.hasCompileError());
		assertFalse(bad.matches("st["));
		assertTrue(new NameMatcher(null).hasCompileError());
	}
}
