/*
 * Orders FeatureEntry objects ascending by their numeric order attribute, with null entries first.
 */
package com.drarono.marvelclient.updatetools;

import java.util.Comparator;

final class FeatureOrderComparator implements Comparator {
	private FeatureListLoader loader;
	
	FeatureOrderComparator(FeatureListLoader loader) {
		this.loader = loader;
	}

	private int compareEntries(FeatureEntry e1, FeatureEntry e2){
		if(e1 == null){
			if(e2 == null)
				return 0;
			else
				return -1;
		}
		if(e2 == null){
			return 1;
		}
		
		int order1 = 0;
		int order2 = 0;
		try{
			order1 = parseOrder(e1.getOrder());
			order2 = parseOrder(e2.getOrder());
			if(order1 > order2)
				return 1;
			else if(order1 == order2)
				return 0;
			else
				return -1;
		}
		catch(Exception e){
			return 0;
		}
	}

	/**
	 * A missing order counts as 0 and a non-numeric one as -1, so an order of "x" sorts before an
	 * entry with no order.
	 */
	private static int parseOrder(Object obj) {
		if (obj == null) {
			return 0;
		}
		try {
			return Integer.parseInt(String.valueOf(obj));
		} catch (Exception e) {
			return -1;
		}
	}

	public int compare(Object o1, Object o2) {
		return compareEntries((FeatureEntry)o1, (FeatureEntry)o2);
	}
	
}
