package com.drarono.marvelclient.sametime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flexible matcher for Strings, including Java Regex matches and other types of
 * matches.  Used for filtering servers by name. 
 */
public final class NameMatcher {

	/** Match modes */
	public static final int MODE_REGEX = 0;
	public static final int MODE_EXACT = 1;
	
	// -- members
	private Exception compileError;
	private Exception matchError;
	private Pattern pattern;
	private Matcher matcher;
	private int matchMode;
	private String expression;

	/**
	 * Constructor - compile a java Pattern/Matcher string
	 */
	public NameMatcher(String regexString) {
		
		this(regexString, MODE_REGEX);
	}

	/**
	 * Constructor - match string may or may not be java RegEx
	 */
	public NameMatcher(String matchString, int matchMode) {
		
		this.expression = matchString;
		this.matchMode = matchMode;
		
		// A null match string is recorded as a compile error in both modes, so matches() then
		// always returns false.
		if (matchString != null) {
			
			if (matchMode == MODE_REGEX) {
				
				try {
					// Regex mode is always case-insensitive, and matches() requires the whole
					// string to match. For example, st\d+ matches "ST01" but not "host01".
					this.pattern = Pattern.compile(matchString, Pattern.CASE_INSENSITIVE);
				}
				catch (Exception e) {
					this.compileError = e;
				}
			}	
		}
		else
			this.compileError = new Exception("regexString is null");
	}
	
	/**
	 * True if caught an error when trying to compile the Pattern
	 */
	public final boolean hasCompileError() {

		if (this.compileError != null)
			return true;
		return false;
	}

	/**
	 * Match the string.  Return true if there is a match.
	 */
	public final boolean matches(String caselessString) {

		// Cleared on every call, so matchError reflects only the latest call.
		this.matchError = null;
		
		// -- no compiled class - trouble
		if (hasCompileError()) {
			this.matchError = this.compileError;
			return false;
		}
		
		// -- do the match
		if (caselessString != null) {

			// -- do matching based on pre-set mode
			if (this.matchMode == MODE_REGEX) {
				
				try {
					this.matcher = this.pattern.matcher(caselessString);
					return this.matcher.matches();
				}
				catch (Exception e) {
					this.matchError = e;
				}
			}
			// -- otherwise, do a simple string compare
			else {
				// Exact mode also ignores case. pattern stays null in this mode and is never used.
				return caselessString.equalsIgnoreCase(this.expression);
			}
		}
		else
			this.matchError = new Exception("string to match is null");
		
		// -- no match due to an error
		return false;
	}
	
	/** Get the compiled expression string */
	public final String getExpression() { return this.expression; }
	/** If this match expression failed to compile, this gets the exception that was caught */
	public final Exception getCompileError() { return this.compileError; }
	/** Object's string value */
	public final String toString() { String txt = this.expression; switch (this.matchMode) { case MODE_EXACT: txt += " [EXACT MATCH]"; break; case MODE_REGEX: txt += " [REGEX]"; break; } return txt; }
}
