/*
 * Map that stores each String key a second time in lower case, so getIgnoreCase finds values
 * whatever case the caller uses. It also remembers the element its values came from.
 */
package com.drarono.marvelclient.parsers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public final class CaseInsensitiveElementMap extends HashMap {
	
	private Element element;

	public CaseInsensitiveElementMap() {
		super();
	}
	
	public CaseInsensitiveElementMap(final Map map) {
		super(map);
		// Re-puts each entry through this class's put, so the lowercase copies of the keys are
		// added too.
		Iterator keys = map.keySet().iterator();
		while(keys.hasNext()) {
			Object key = keys.next();
			this.put(key,map.get(key));
		}
	}

	@Override
	public final Object put(Object key, Object value) {
		if (key!=null) {
			if (key instanceof String) {
				super.put(((String)key).toLowerCase(),value);
			}
		}
		return super.put(key,value);
	}
	
	public final Element getElement() {
		return this.element;
	}
	
	public final void setElement(Element el) {
		this.element = el;
	}
	
	public final String getIgnoreCase(String s) {
		Object value = this.get(s);
		if (value==null) {
			value=this.get(s.toLowerCase());
		}
		if (value!=null) return value.toString();
		return null;
	}

}
