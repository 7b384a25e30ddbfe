/*
 * Orders value maps by the integer in their order entry, with null maps first;
 * RequestValueReader.getElements sorts its list with it.
 */
package com.drarono.marvelclient.parsers;

import java.util.Comparator;
import java.util.HashMap;

final class OrderComparator implements Comparator {
	
	private int compareOrder(HashMap one, HashMap two) {
		if (one==null) {
			if (two==null) return 0;
			return -1;
		}
		if (two==null) return 1;
		try {
			int oneOrder = parseOrder(one.get("order"));
			int twoOrder = parseOrder(two.get("order"));
			if (oneOrder>twoOrder) {
				return 1;
			}
			if (oneOrder==twoOrder) return 0;
			return -1;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private static int parseOrder(Object value) {
		if (value==null) return 0;
		try {
			return Integer.parseInt(value.toString());
		} catch (Exception e) {
			// An unparseable order such as "abc" becomes -1 and so sorts before a missing one,
			// which counts as 0.
			return -1;
		}
	}

	public final int compare(Object o1, Object o2) {		
		return compareOrder((HashMap)o1,(HashMap)o2);
	}

}
