/*
 * Gathers details about sidebar panels, switches them on or off, and turns XML request strings
 * into ActionRequest objects. Panel details come from two sources: the toggle actions of the live
 * shelf page, and the shelf view contributions in the extension registry. setVisibilityInShelf
 * relies on the action positions that getSidebarItems records, so it needs a list built against
 * the current shelf page. parse uses ActionRequestParser for each message element, and a parse
 * failure comes back as a request that carries the error.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.ui.internal.RCPUIPlugin;
import com.ibm.rcp.ui.internal.shelf.ShelfViewDescriptor;
import com.ibm.rcp.ui.shelf.ShelfPage;
import com.ibm.rcp.ui.shelf.ShelfPage.ToggleShelfPanelAction;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.parsers.ActionRequestParser;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.RequestParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class for getting information about sidebar plugins / shelf views
 */

public class SidebarManager implements RequestParser {
	private boolean initialized = false;

	/** Collects info about the actions of the sidebar's shelf page */

	public static SidebarPluginInfo[] getSidebarItems() {
		List sidebarItems = new ArrayList();

		ShelfPage shelfPage = WorkbenchSidebar.getSidebarPage();
		if (shelfPage != null) {
			if (shelfPage.getShelfActions() != null) {
				ToggleShelfPanelAction[] actions = shelfPage.getShelfActions();

				// The loop index is stored as the action position, so setVisibilityInShelf can
				// later run the action at that index.
				for (int i = 0; i < actions.length; i++) {
					SidebarPluginInfo info = new SidebarPluginInfo();

					try {
						info.setViewName(actions[i].getText());
						info.setActionPosition(i);
						info.setActionState(actions[i].isChecked());

						// The descriptor is read from the action's private "desc" field. If no
						// such field exists, the helper returns null and desc.getId() throws; the
						// catch below logs this, and the item is still added with only its name,
						// position and state filled in.
						ShelfViewDescriptor desc = (ShelfViewDescriptor) getDeclaredFieldValue(
								actions[i], "desc");
						info.setId(desc.getId());
						info.setViewId(desc.getViewId());

						info.setPluginId(desc.getPluginId());

						Bundle bundle;
						// The plugin id doubles as a bundle symbolic name; if no bundle is found,
						// the bundle name and bundle id stay unset.
						if ((bundle = Platform.getBundle(desc.getPluginId())) != null) {
							info.setBundleName(bundle.getSymbolicName());
							info.setBundleId(bundle.getBundleId());
						}

					} catch (Exception e) {
						MqLogger
								.getInternalLogger()
								.log(
										Level.WARNING,
										"MCP041E0086: Error getting info for sidebar item "
												+ info.getViewName(), e);
					}

					// Items are added even after a failure, so the result always has one entry per
					// shelf action, in action order.
					sidebarItems.add(info);
				}

				return (SidebarPluginInfo[]) sidebarItems
						.toArray(new SidebarPluginInfo[sidebarItems.size()]);
			}
		}
		return new SidebarPluginInfo[0];
	}

	public static SidebarPluginInfo[] getExtensionViewItems() {
		List sidebarItems = new ArrayList();

		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IExtensionPoint shelfViewsPoint = registry
				.getExtensionPoint("com.ibm.rcp.ui.shelfViews"); //$NON-NLS-1$
		IConfigurationElement[] shelfViews = shelfViewsPoint.getConfigurationElements();

		IExtensionPoint viewsPoint = registry
				.getExtensionPoint("org.eclipse.ui.views"); //$NON-NLS-1$
		IConfigurationElement[] viewElements = viewsPoint.getConfigurationElements();

		// Each shelfViews contribution yields one item, whether or not its bundle and view name
		// are found.
		for (IConfigurationElement shelfView : shelfViews) {
			SidebarPluginInfo info = new SidebarPluginInfo();
			info.setViewId(shelfView.getAttribute("view")); //$NON-NLS-1$
			info.setId(shelfView.getAttribute("id")); //$NON-NLS-1$
			IContributor contributor = shelfView.getContributor();

			try {
				Bundle bundle = Platform.getBundle(contributor.getName());
				// For a RegistryContributor, the numeric bundle id parsed from getActualId
				// replaces the lookup by contributor name. A non-numeric id throws, which is
				// caught below.
				if (contributor instanceof RegistryContributor) {
					long actualBundleId = Long
							.parseLong(((RegistryContributor) contributor)
									.getActualId());
					bundle = Activator.getBundleContext().getBundle(
							actualBundleId);

				}
				if (bundle != null) {
					info.setBundleName(bundle.getSymbolicName());
					info.setBundleId(bundle.getBundleId());
					info.setPluginId(bundle.getSymbolicName());
				}
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(
						Level.WARNING,
						"MCP041E0136: Error getting bundle info for "
								+ info.getViewId(), e);
			}

			try {
				for (IConfigurationElement viewElement : viewElements) {
					// The view name comes from the first org.eclipse.ui.views element from the
					// same contributor whose id equals the shelf view's "view" attribute.
					if (viewElement.getContributor().equals(contributor)) {
						if (shelfView.getAttribute("view").equals(
								viewElement.getAttribute("id"))) {
							info.setViewName(viewElement.getAttribute("name"));
							break;
						}
					}
				}
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(
						Level.WARNING,
						"MCP041E0150: Error getting view name for "
								+ info.getViewId(), e);
			}
			sidebarItems.add(info);
		}

		return (SidebarPluginInfo[]) sidebarItems
				.toArray(new SidebarPluginInfo[sidebarItems.size()]);
	}

	/**
	 * Searches only the fields declared on the object's own class, not inherited ones. Returns
	 * null if the field is absent or cannot be read.
	 */
	private static Object getDeclaredFieldValue(Object obj, String fieldName) {
		Field[] fields = obj.getClass().getDeclaredFields();
		for (int f = 0; f < fields.length; f++) {
			if (fieldName.equals(fields[f].getName())) {
				try {
					fields[f].setAccessible(true);
					return fields[f].get(obj);
				} catch (IllegalAccessException e) {
					MqLogger.getInternalLogger().log(
							Level.WARNING,
							"MCP041E0182: IllegalAccessException accessing "
									+ fieldName);
				}
			}
		}
		return null;
	}

	/**
	 * Switch sidebar plugin on or off
	 * 
	 * @return true if the item was found
	 */
	public static boolean setVisibilityInShelf(SidebarPluginInfo[] sidebarItems, String id, boolean visible) {
		// An empty array returns false right away, so the shelf page is never touched.
		if (sidebarItems.length == 0)
			return false;
		try {
			for (SidebarPluginInfo item : sidebarItems) {
				if (id.equals(item.getId())) {
					// The shelf action is run only when the recorded state differs from the
					// requested one, because running it toggles the panel. The method still
					// returns true when no change is needed.
					if (item.isActionState() != visible ) {
						// change status
						MqLogger.getInternalLogger().log(Level.FINE, "MCP041E0226: Setting sidebar app visibility for " + id + " to " + visible);
						final ToggleShelfPanelAction[] actions = WorkbenchSidebar.getSidebarPage().getShelfActions();
						// This indexes the shelf's current actions with a position recorded
						// earlier. If the actions have changed since then, a different panel is
						// toggled, or an index exception is caught below.
						actions[item.getActionPosition()].run();
					}
					return true;
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP041E0235: Error toggling sidebar app visibility for " + id, e);
			return false;
		}
		
		return false;
	}
	/**
	 * Toggles panel visibility through the HIDE_PANEL_ preference.
	 * 
	 * @return true if change has taken place
	 */
	public static boolean setPanelVisible(String id, boolean visible) {
		// change status  
		try {
			final IPreferenceStore prefs = RCPUIPlugin.getDefault().getPreferenceStore();
			String key = "HIDE_PANEL_" + id;
		
			// The preference stores "hidden", which is the inverse of visible. For example, with
			// visible=true and the stored value false, !false equals true, so the panel is already
			// shown and nothing is written.
			if (visible == !prefs.getBoolean(key)) {
				// we are already there...
				return false;
			}
			MqLogger.getInternalLogger().log(Level.FINE, "MCP041E0259: Setting sidebar app visibility for " + id + " to " + visible);
			prefs.setValue(key, !visible);
			return true;
		} catch (Throwable e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP041E0265: Error toggling sidebar app visibility for " + id, e);
			return false;
		}
		
	}

	public ActionRequest[] parse(String request) {
		// Null or empty input returns null rather than an empty array.
		if (request == null || request.length() == 0) {
			return null;
		}
		ArrayList messages = new ArrayList();
		Logger logger = MqLogger.getInternalLogger();

		// Without a leading XML declaration, one declaring UTF-8 is prepended before parsing.
		if (!request.startsWith("<?xml")) { //$NON-NLS-1$
			request = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + request; //$NON-NLS-1$
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			InputSource inSrc = new InputSource(new StringReader(request));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inSrc);

			Element root = doc.getDocumentElement(); // top-level element
			// getElementsByTagName matches "message" elements at any depth below the root, not
			// just its direct children.
			NodeList messageNodes = root.getElementsByTagName("message");

			if (messageNodes != null && messageNodes.getLength() > 0) {
				for (int i = 0; i < messageNodes.getLength(); i++) {
					logger.finest("MCP120M0070: parsing message #" + i);
					ActionRequestParser p = new ActionRequestParser();
					Element messageElement = (Element) messageNodes.item(i);
					p.parse(messageElement);
					// Each request gets the whole request string as its body, not just its own
					// message element.
					p.setBody(request);
					messages.add(p);
				}
			} else {
				// the root node itself may be the message
				if (root.getNodeName().equals("message")) {
					logger.finest("MCP120M0078: parsing message #0");
					ActionRequestParser p = new ActionRequestParser();
					p.parse(root);
					p.setBody(request);
					messages.add(p);
				} else {
					logger.finest("MCP120M0085: No message nodes found");
				}
			}
		} catch (Exception e) {
			// pass the parse error on as a request of its own
			ActionRequestParser parser = new ActionRequestParser();
			// A parse failure yields a single request that holds the exception instead of
			// returning null, so the caller still receives the error.
			parser.setLastError(e);
			messages.add(parser);
		
			logger.log(Level.WARNING, "MCP120E0092: Error parsing XML string", e);
		}
		// When no message is found, the result is null rather than an empty array.
		if (messages.size() == 0)
			messages = null;
		ActionRequest[] requests = null;
		if (messages != null) {
			// toArray allocates a correctly sized array whenever the one passed in is too small,
			// so the result holds every collected request.
			requests = (ActionRequest[]) messages.toArray(new ActionRequest[messages.size() - 1]);
		}
		return requests;
	}
}
