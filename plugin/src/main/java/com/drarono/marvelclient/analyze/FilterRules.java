/*
 * Keeps two lists of case-insensitive regex patterns and a detail level. isAccepted combines the
 * lists so that rejected patterns win unless an accepted pattern overrides them.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.rpc.logging.MqLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Holds accept and reject patterns and a detail level that restrict what the
 * report writes.
 */
public class FilterRules {
	private List accepted = new ArrayList();

	private List rejected = new ArrayList();

	private int detailLevel = 0;

	public String toString() {
		StringBuilder toStringBuffer = new StringBuilder();
		toStringBuffer.append("accepted: " + accepted + "\n");
		toStringBuffer.append("rejected: " + rejected + "\n");
		toStringBuffer.append("detail level: " + detailLevel);
		return toStringBuffer.toString();
	}

	/**
	 * An id is accepted unless a rejected pattern matches it and no accepted pattern does. With
	 * rejected ".*" and accepted "com\.foo\..*", "com.foo.ui" passes and "org.bar" fails. With no
	 * patterns at all, every id passes.
	 */
	public boolean isAccepted(String id) {
		boolean matches = true;
		if (matchesPattern(rejected, id)) {
			matches = matchesPattern(accepted, id);
		}
		return matches;
	}

	public boolean matchesAny(String id) {
		if (matchesPattern(accepted, id)
				|| matchesPattern(rejected, id)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each pattern must match the whole id, not just a part of it, and a null id is matched as an
	 * empty string.
	 */
	private static boolean matchesPattern(List list, String id) {
		if (id == null) {
			id = "";
		}

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Pattern pattern = (Pattern) iter.next();
			if (pattern.matcher(id).matches()) {
				return true;
			}
		}
		return false;
	}

	public boolean addAccepted(String regex) {
		return addPattern(accepted, regex);
	}

	public boolean addRejected(String regex) {
		return addPattern(rejected, regex);
	}

	/**
	 * A regex that fails to compile is logged and not added, and false is returned.
	 */
	private static boolean addPattern(List list, String regex) {
		try {
			return list.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		} catch (Exception e) {
			MqLogger
					.getInternalLogger()
					.log(
							Level.WARNING,
							"MCP202E0062: Error compiling regex '"
									+ regex
									+ "'", e);
			return false;
		}
	}

	/**
	 * Returns the live list, so changes made through it alter the rules.
	 */
	public List getAccepted() {
		return accepted;
	}

	public List getRejected() {
		return rejected;
	}

	public int getDetailLevel() {
		return detailLevel;
	}

	public void setDetailLevel(int detailLevel) {
		this.detailLevel = detailLevel;
	}

	public int countPatterns() {
		return accepted.size() + rejected.size();
	}
}
