/*
 * Drives a toolbox palette that lives in another OSGi bundle, working wholly through reflection.
 * Each lookup loads a class from the active toolbox bundle, trying a primary name and then a
 * fallback name, and then calls its static getInstance. The palette store and the widget interface
 * type are cached in fields after their first success. Public methods create a palette item
 * through a provisioning provider, and add, list, find and remove items in the store. Failures are
 * logged and kept in a shared error field rather than thrown, so callers check getError after a
 * null or false result.
 */
package com.drarono.marvelclient.updatetools;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.osgi.framework.Bundle;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

public final class ToolboxWidgetManager {

	/**
	 * Cached store singleton; once set, findPaletteStore returns it without asking the bundle
	 * again.
	 */
	private Object paletteStore = null;
	private Class widgetType = null;
	/**
	 * Cleared at the start of each store or provider lookup, so after a public call it reflects
	 * only that call's failures; findWidgetByFeature with a null id returns before anything clears
	 * it.
	 */
	private Exception error = null;
	
	public final Exception getError() {
		return error;
	}
	
	/**
	 * Returns the cached store, or resolves it from the active bundle by class name and a
	 * no-argument getInstance. Returns null if the bundle is inactive, neither class loads or
	 * getInstance fails; a null from getInstance is not cached, so the next call tries again.
	 */
	private Object findPaletteStore() {
		error = null;
		
		if (paletteStore != null) {
			return paletteStore;
		}
		
		Class clz = null;

		try {

			Bundle toolBundle = EclipseRuntime.findActiveBundle("com.ibm.rcp.toolbox");
			if (toolBundle == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP149E0064: Toolbox bundle is not active");
				return null;
			}

			final String primaryClassName = "com.ibm.rcp.toolbox.PalleteStore";
			final String fallbackClassName = "com.ibm.rcp.toolbox.internal.stores.PalleteStore";
			try {
				clz = toolBundle.loadClass(primaryClassName);
			} catch (ClassNotFoundException e) {
				// The fallback name is tried only when the primary class is absent; any other
				// failure of the first load goes to the outer catch.
				try {
					clz = toolBundle.loadClass(fallbackClassName);
				} catch (ClassNotFoundException f) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0077: PalleteStore not found", f);
					error = f;
				}
			}
			
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0082: Error finding PalleteStore", e);
			error = e;
		}
		
		if (clz == null) {
			return null;
		}
				
		try {
			Method getInstance = clz.getMethod("getInstance", new Class[] {});
			paletteStore = getInstance.invoke(null, new Object[] {});
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0093: Error getting PalleteStore instance", e);
			error = e;
		}
		
		return paletteStore;
	}

	/**
	 * Resolves the provider registry the same way as the store but without caching, then calls
	 * getInstance and getProvider(String) on it. A blank name returns null before any lookup, and
	 * each later stage returns null early when the stage before it produced nothing.
	 */
	private Object findProvider(String providerName) {
		error = null;
		
		Object instance = null;
		Object provider = null;
		Class registry = null;
		
		if (providerName.trim().length() == 0) {
			return null;
		}
		
		try {

			Bundle toolBundle = EclipseRuntime.findActiveBundle("com.ibm.rcp.toolbox");
			if (toolBundle == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP149E0117: Toolbox bundle is not active");
				return null;
			}

			final String primaryClassName = "com.ibm.rcp.toolbox.ProviderRegistry";
			final String fallbackClassName = "com.ibm.rcp.toolbox.internal.stores.ProviderRegistry";
			try {
				registry = toolBundle.loadClass(primaryClassName);
			} catch (ClassNotFoundException e) {
				try {
					registry = toolBundle.loadClass(fallbackClassName);
				} catch (ClassNotFoundException f) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0130: ProviderRegistry not found", f);
					error = f;
				}
			}
			
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0135: Error finding ProviderRegistry", e);
			error = e;
		}
		
		if (registry == null) {
			return null;
		}
				
		try {
			Method getInstance = registry.getMethod("getInstance", new Class[] {});
			instance = getInstance.invoke(null, new Object[] {});
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0146: Error getting ProviderRegistry instance", e);
			error = e;
		}

		if (instance == null) {
			return null;
		}
		
		try {
			Method getProvider = registry.getMethod("getProvider", new Class[] { String.class });
			provider = getProvider.invoke(instance, new Object[] { providerName });
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0161: Error getting provider for " + providerName, e);
			error = e;
		}

		return provider;
	}
	
	/**
	 * Resolves the palette item interface that addWidget uses as the parameter type of
	 * addPalleteItem. Unlike the other lookups it does not clear error, and once a class is found
	 * it stays cached.
	 */
	@SuppressWarnings("unchecked")
	private Class findWidgetType() {
		
		if (widgetType != null) {
			return widgetType;
		}
		
		try {

			Bundle toolBundle = EclipseRuntime.findActiveBundle("com.ibm.rcp.toolbox");
			if (toolBundle == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP149E0189: Toolbox bundle is not active");
				return null;
			}

			final String primaryClassName = "com.ibm.rcp.toolbox.IPalleteItem";
			final String fallbackClassName = "com.ibm.rcp.toolbox.Widget";
			try {
				widgetType = toolBundle.loadClass(primaryClassName);
			} catch (ClassNotFoundException e) {
				try {
					widgetType = toolBundle.loadClass(fallbackClassName);
				} catch (ClassNotFoundException f) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0200: widget class not found", f);
					error = f;
				}
			}
			
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0205: Error finding widget class", e);
			error = e;
		}
		
		return widgetType;
	}
	
	/**
	 * Asks the provisioning provider to build a new palette item, trying three String-only
	 * signatures in turn: loadPalleteItem(id, url, label, label, empty), then loadPalleteItem(id,
	 * url, label, empty), then loadWidget(id, label, label, empty). A signature that exists but
	 * returns null gives null without moving on to the next one.
	 */
	public final Object createWidget(String featureId, String label, String url) {
	
		Object provisioningProvider = null;
		Object widget = null;
		
		provisioningProvider = findProvider("com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning");
		if (provisioningProvider == null) {
			return null;
		}
		
		try {
			String methodName = "loadPalleteItem";
			Object[] parameters = new Object[]{ featureId, url, label, label, "" };
			
			// Every argument is a String, so the type array only has to match the argument count
			// for getMethod.
			Class[] parameterTypes = new Class[parameters.length];
			for (int i = 0; i < parameterTypes.length; i++) {
				parameterTypes[i] = String.class;
			}
			Method method = provisioningProvider.getClass().getMethod(methodName, parameterTypes);
			Object result = method.invoke(provisioningProvider, parameters);
			if (result != null) {
				widget = result;
			}
		} catch (NoSuchMethodException nsme) {
			try {
				String methodName = "loadPalleteItem";
				Object[] parameters = new Object[]{ featureId, url, label, "" };

				Class[] parameterTypes = new Class[parameters.length];
				for (int i = 0; i < parameterTypes.length; i++) {
					parameterTypes[i] = String.class;
				}
				Method method = provisioningProvider.getClass().getMethod(methodName, parameterTypes);
				Object result = method.invoke(provisioningProvider, parameters);
				if (result != null) {
					widget = result;
				}
			} catch (Exception e) {
				try {
					String methodName = "loadWidget";
					Object[] parameters = new Object[]{ featureId, label, label, "" };

					Class[] parameterTypes = new Class[parameters.length];
					for (int i = 0; i < parameterTypes.length; i++) {
						parameterTypes[i] = String.class;
					}
					Method method = provisioningProvider.getClass().getMethod(methodName, parameterTypes);
					Object result = method.invoke(provisioningProvider, parameters);
					if (result != null) {
						widget = result;
						// loadWidget takes no url, so the url is applied afterwards through the
						// item's setUrl.
						PaletteItem newWidget = new PaletteItem(widget);
						newWidget.invokeStringSetter("setUrl", url);
					}
				} catch (Exception e2) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0293: Error creating widget", e2);
					error = e2;
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0299: Error creating widget", e);
			error = e;
		}
		
		return widget;
	}
	
	/**
	 * Adds an already created item through addPalleteItem, looked up with the widget interface as
	 * its parameter type. Returns false when the store is unavailable, the widget is null or the
	 * reflective call throws, and true once the call returns.
	 */
	public final boolean addWidget(Object widget) {
		error = null;
		
		Object paletteStore = findPaletteStore();
		if (paletteStore == null) {
			return false;
		}
		
		if (widget == null) {
			return false;
		}
		
		boolean res = false;
		
		try {
			String methodName = "addPalleteItem";
			Object[] parameters = new Object[]{ widget };
			
			Class[] parameterTypes = new Class[parameters.length];
			parameterTypes[0] = findWidgetType();
			
			Method psm = paletteStore.getClass().getMethod(methodName, parameterTypes);
			psm.invoke(paletteStore, parameters);
			res = true;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0340: Error adding widget", e);
			error = e;
		}
		
		return res;
	}
	
	/**
	 * Looks up one item through getPalleteItem(String); null means either no match or a failure,
	 * and only error tells them apart.
	 */
	private Object findWidget(String id) {
		error = null;
		
		Object paletteStore = findPaletteStore();
		if (paletteStore == null) {
			return null;
		}
		
		Object ret = null;
		
		try {
			String methodName = "getPalleteItem";
			Object[] parameters = new Object[]{ id };
			
			Class[] parameterTypes = new Class[parameters.length];
			parameterTypes[0] = String.class;
			
			Method psm = paletteStore.getClass().getMethod(methodName, parameterTypes);
			ret = psm.invoke(paletteStore, parameters);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0374: Error finding widget", e);
			error = e;
		}
		
		return ret;
	}
	
	/**
	 * Scans the items in order and returns the first whose getID equals featureId, or whose
	 * feature list holds a matching entry. With a null version any entry that starts with
	 * featureId plus an underscore matches, so a.b matches a.b_1.0 and a.b_2.3; with version 1.0
	 * only a.b_1.0 matches. Returns null when nothing matches, the store is empty or unavailable,
	 * or a PaletteItem call throws.
	 */
	public final Object findWidgetByFeature(String featureId, String version) {
		
		if (featureId == null) {
			return null;
		}
		
		Object[] allWidgets = getWidgets();
		if (allWidgets == null || allWidgets.length == 0) {
			return null;
		}
		
		try {
			
			for (int i = 0; i < allWidgets.length; i++) {
				
				// CHECK ID
				
				PaletteItem item = new PaletteItem(allWidgets[i]);
				String id = item.callStringGetter("getID");
				if (featureId.equals(id)) {
					return allWidgets[i];
				}
				
				// CHECK FEATURES
				
				boolean featureMatched = false;
				String[] itemFeatures = item.getFeatures();
				if (itemFeatures != null && itemFeatures.length != 0) {
					for (int f = 0; f < itemFeatures.length; f++) {
						if (version == null) {
							if (itemFeatures[f].startsWith(featureId + "_")) {
								featureMatched = true;
								break;
							}
						} else {
							if (itemFeatures[f].equals(featureId + "_" + version)) {
								featureMatched = true;
								break;
							}
						}
					}
				}
				if (featureMatched) {
					return allWidgets[i];
				}
	
			}
			
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0416: Error finding widget from feature id", e);
			error = e;
			return null;
		}
		
		return null;
	}
	
	/**
	 * Fetches every item through the no-argument getPalleteItems and casts the result to Object[].
	 * A result that is not an object array fails the cast, is recorded in error, and null is
	 * returned.
	 */
	public final Object[] getWidgets() {
		error = null;
		
		Object paletteStore = findPaletteStore();
		if (paletteStore == null) {
			return null;
		}
		
		Object[] ret = null;
		
		try {
			String methodName = "getPalleteItems";
			Object[] parameters = new Object[]{ };
			
			Class[] parameterTypes = new Class[parameters.length];
			
			Method psm = paletteStore.getClass().getMethod(methodName, parameterTypes);
			ret = (Object[])psm.invoke(paletteStore, parameters);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0447: Error getting widgets", e);
			error = e;
		}
		
		return ret;
	}
	
	/**
	 * Checks with findWidget that the id exists first, so an unknown id returns false without
	 * calling the removal. The id is wrapped in a one-element array because removePalleteItems is
	 * looked up with String[] as its parameter type; true means only that the call returned
	 * without throwing.
	 */
	public final boolean removeWidget(String id) {
		error = null;
		
		Object paletteStore = findPaletteStore();
		if (paletteStore == null) {
			return false;
		}
		
		if (id == null) {
			return false;
		}
		
		if (findWidget(id) == null) {
			return false;
		}
		
		boolean res = false;
		
		String[] idList = new String[] { id };
		
		try {
			String methodName = "removePalleteItems";
			Object[] parameters = new Object[]{ idList };
			
			Class[] parameterTypes = new Class[parameters.length];
			parameterTypes[0] = idList.getClass();
			
			Method psm = paletteStore.getClass().getMethod(methodName, parameterTypes);
			psm.invoke(paletteStore, parameters);
			res = true;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP149E0484: Error removing widget", e);
			error = e;
		}
		
		return res;
	}
	
}
