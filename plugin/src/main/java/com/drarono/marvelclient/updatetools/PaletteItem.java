/*
 * Wraps an arbitrary object and reaches its getters, setters and save and load hooks only through
 * reflection, so the wrapped class needs no compile-time link to this code. Most calls clear
 * lastException before working, then log any failure at FINE level and store it there, so callers
 * see null or false and ask getLastException for the cause. getFeatures chains getProviderId and
 * saveToMemento, then parses the install manifest XML that the target wrote into the memento.
 * toString builds a multi-line dump from the same reflective getters.
 */
package com.drarono.marvelclient.updatetools;

import com.drarono.rpc.logging.MqLogger;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public final class PaletteItem {

	/**
	 * Object whose methods are looked up by name on each call; when null, every reflective helper
	 * returns null or false without touching lastException.
	 */
	private Object target = null;
	/**
	 * Failure from the most recent reflective call, or null; nested calls each reset it, so after
	 * toString or getFeatures it reflects only the last inner step.
	 */
	private Exception lastException = null;

	public PaletteItem(Object target) {
		this.target = target;
	}

	public final Exception getLastException() {
		return this.lastException;
	}

	@Override
	public final String toString()
	{
		String result = "\nid = " + this.callStringGetter("getID"); //$NON-NLS-1$
		result += "\ntitle = " + this.callStringGetter("getTitle"); //$NON-NLS-1$ //$NON-NLS-2$
		result += "\ndescription = " + this.callStringGetter("getDescription"); //$NON-NLS-1$ //$NON-NLS-2$

		String thumbName;

		// Prefers getImageUrl when the target has it public with no parameters, and otherwise
		// reads getThumbnailUrl.
		if (hasMethod("getImageUrl", new Class[0]))
			thumbName = "getImageUrl";
		else
			thumbName = "getThumbnailUrl";

		result += "\nthumbnail = " + this.callStringGetter(thumbName); //$NON-NLS-1$
		result += "\nurl = " + this.callStringGetter("getUrl"); //$NON-NLS-1$ //$NON-NLS-2$
		result += "\nprovider = " + getProviderId(); //$NON-NLS-1$
		result += "\nfeatures: "; //$NON-NLS-1$

		String[] features;

		// getFeatures returns null rather than an empty array, so the features heading may stand
		// with nothing under it.
		if ((features = getFeatures()) != null) {
			for (int i = 0; i < features.length; i++) {
				result += "\n\t" + features[i]; //$NON-NLS-1$
			}
		}

		return result;
	}

	// try to read features from install manifest,
	// only valid if provider is com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning!!!!
	public final String[] getFeatures() {
		this.lastException = null;

		// Only the provider id in this literal carries an install manifest, so any other provider,
		// or a failed provider lookup, yields null.
		if (!"com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning".equals(getProviderId())) return null; //$NON-NLS-1$
		// The target serializes itself into a fresh memento; null here means there is no target or
		// the save call failed.
		XMLMemento xml = this.saveToMemento();
		if (xml == null) return null;
		IMemento installManifest = xml.getChild("installManifest"); //$NON-NLS-1$
		if (installManifest == null) return null;

		String xmlString = installManifest.getTextData();
		if (xmlString == null) return null;

		// Text without an XML declaration gets a UTF-8 standalone one prepended so the parser
		// accepts it.
		if (!xmlString.startsWith("<?xml")) xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + xmlString; //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList<String> features = new ArrayList<String>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			InputSource source = new InputSource(new StringReader(xmlString));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(source);
			Element element = document.getDocumentElement();
			// getElementsByTagName matches feature elements at any depth below the root, in
			// document order.
			NodeList nodes = element.getElementsByTagName("feature"); //$NON-NLS-1$
			if ((nodes != null) && (nodes.getLength() > 0)) {
				for (int i = 0;i < nodes.getLength();i++) {
					element = (Element)nodes.item(i);
					String id = element.getAttribute("id"); //$NON-NLS-1$
					String version = element.getAttribute("version"); //$NON-NLS-1$
					// An element with id a and version 1.0 becomes a_1.0; a missing attribute
					// leaves its side of the underscore empty.
					String strFeature = id + "_" + version; //$NON-NLS-1$
					features.add(strFeature);
				}
			}
		} catch (Exception e) {
			// After a parse failure the list keeps whatever was added before it, and an empty list
			// still ends as null below.
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0212: Error parsing XML string", e); //$NON-NLS-1$
			this.lastException = e;
		}
		if (features.size() == 0) return null;
		return features.toArray(new String[0]);
	}

	public final String getProviderId() {
		if (this.target == null) return null;
		this.lastException = null;
		Object provider = null;
		String result = null;

		try {
			// The id is read in two reflective steps, target.getProvider() then provider.getId();
			// either failing logs, records the exception and ends with null.
			Method method = this.target.getClass().getMethod("getProvider", new Class[0]); //$NON-NLS-1$
			provider = method.invoke(this.target, new Object[0]);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0245: Error calling getProvider", e); //$NON-NLS-1$
			this.lastException = e;
		}
		if (provider == null) return null;

		try {
			Method method = provider.getClass().getMethod("getId", new Class[0]); //$NON-NLS-1$
			// A non-String id makes this cast throw, which the catch turns into a null result.
			result = (String)method.invoke(provider, new Object[0]);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0264: Error calling getId", e); //$NON-NLS-1$
			this.lastException = e;
		}

		return result;
	}

	public final boolean loadFromElement(Element element) {
		if (this.target == null) return false;
		this.lastException = null;
		boolean result = false;

		try {
			// The target must have a public loadData taking exactly one Element.
			Method method = this.target.getClass().getMethod("loadData", new Class[]{Element.class}); //$NON-NLS-1$
			Object obj = method.invoke(this.target, new Object[]{element});
			// invoke returns null for a void method, which counts as success; a Boolean return is
			// passed through, and any other type fails the cast and yields false.
			if (obj != null) {
				result = ((Boolean)obj).booleanValue();
			} else {
				result = true;
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0303: Error calling loadData", e); //$NON-NLS-1$
			this.lastException = e;
		}

		return result;
	}

	private XMLMemento saveToMemento() {
		if (this.target == null) return null;

		this.lastException = null;
		// getFeatures reads only the installManifest child under this root.
		XMLMemento memento = XMLMemento.createWriteRoot("palleteItem"); //$NON-NLS-1$

		try {
			// save(IMemento) is tried first; only its absence falls through to saveData below,
			// while a save that exists but throws ends with null.
			Method method = this.target.getClass().getMethod("save", new Class[]{IMemento.class}); //$NON-NLS-1$
			method.invoke(this.target, new Object[]{memento});
			return memento;
		} catch (NoSuchMethodException e) {}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0354: Error getting data", e); //$NON-NLS-1$
			this.lastException = e;

			return null;
		}

		try {
			Method method = this.target.getClass().getMethod("saveData", new Class[]{IMemento.class}); //$NON-NLS-1$
			method.invoke(this.target, new Object[]{memento});
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0348: Error getting data", e); //$NON-NLS-1$
			this.lastException = e;
			return null;
		}

		return memento;
	}

	/**
	 * Looks up public methods only, inherited ones included, and leaves lastException untouched,
	 * so probing from toString records nothing.
	 */
	private boolean hasMethod(String methodName, Class[] parameterTypes) {
		if (this.target == null) return false;

		try {
			Method method = this.target.getClass().getMethod(methodName, parameterTypes);
			if (method == null) return false;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public final String callStringGetter(String methodName) {
		if (this.target == null) return null;

		this.lastException = null;
		String result = null;

		try {
			Method method = this.target.getClass().getMethod(methodName, new Class[0]);
			Object obj = method.invoke(this.target, new Object[0]);
			// A non-String result, including null from the call, gives null without recording an
			// exception.
			if ((obj instanceof String)) {
				result = (String)obj;
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0410: Unexpected error running " + methodName, e); //$NON-NLS-1$
			this.lastException = e;
		}

		return result;
	}

	public final boolean invokeStringSetter(String methodName, String parameter) {
		if (this.target == null) return false;

		this.lastException = null;

		try {
			// The method must take exactly one String parameter; its return value is ignored.
			Method method = this.target.getClass().getMethod(methodName, new Class[]{String.class});
			method.invoke(this.target, new Object[]{parameter});
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP150E0440: Unexpected error running " + methodName, e); //$NON-NLS-1$
			this.lastException = e;
			return false;
		}

		return true;
	}
}
