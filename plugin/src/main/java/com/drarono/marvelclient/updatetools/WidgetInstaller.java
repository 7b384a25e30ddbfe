/*
 * Installs and uninstalls features together with a matching toolbox palette item. Installing
 * creates the item, loads a generated XML install manifest into it, then installs the features
 * through provisioning or a plain single-feature installer. Only after that does it add the item
 * to the palette and refresh the sidebar. Uninstalling removes features through provisioning and
 * then removes the palette item tied to each feature. Failures go to an error field for getError
 * rather than being thrown, and the setters only take effect if called before an install or
 * uninstall.
 */
package com.drarono.marvelclient.updatetools;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;

public final class WidgetInstaller {
	
	private Exception error = null;
	/**
	 * Passed to each provisioning installer as its progress-dialog setting.
	 */
	private boolean provisioningEnabled = true;
	private boolean refreshWorkbench = false;
	
	public final Exception getError() {
		return error;
	}
	

	public final void setRefreshWorkbench(boolean refresh) {
		refreshWorkbench = refresh;
	}

	public final void setProvisioningEnabled(boolean enabled) {
		provisioningEnabled = enabled;
	}

	
	/**
	 * Wraps the single feature in a one-entry list, with the label serving both as the feature
	 * name and as the item label.
	 */
	public final boolean installFeature(String featureId, String version, String label, String site, boolean withToolbox) {
		return installFeatures(createFeatureList(featureId, version, label, site), label, withToolbox);
	}

	/**
	 * The first entry is the main feature: its id, name and site shape the palette item, and an
	 * empty list throws from get(0) before any try block. Returns false at the first failing step;
	 * once the features are installed it returns true even if adding the item to the palette
	 * fails, leaving that failure in error.
	 */
	public final boolean installFeatures(ArrayList featureList, String label, boolean withToolbox) {
		error = null;
		FeatureEntry mainFeature = (FeatureEntry)featureList.get(0);
		ToolboxWidgetManager wm = new ToolboxWidgetManager();
		Object widget = null;
		try {
			// A blank label falls back to the main feature's name, with a count suffix for
			// batches, so three features named Foo give Foo [Multi: 3].
			if (label == null || label.trim().length() == 0) {
				label = mainFeature.getFeatureName() + 
					(featureList.size() > 1 ? " [Multi: " + featureList.size() + "]" : "");
			}
			widget = wm.createWidget(mainFeature.getFeatureId(), label, mainFeature.getSite());
			if (widget == null) {
				error = wm.getError();
				return false;
			}
			Element manifest = buildInstallManifest(featureList, true);
			if (manifest == null) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0119: Unknown error creating install manifest (data node is null)");
				return false;
			}
			PaletteItem plItem = new PaletteItem(widget);
			if (!plItem.loadFromElement(manifest)) {
				error = plItem.getLastException();
				return false;
			}
		} catch (Exception e) {
			error = e;
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0155: widget creation failed for unknown reasons", e);
			return false;
		} catch (Throwable e) {
			error = new Exception("Widget creation failed", e);
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0158: widget creation threw an error", e);
			return false;
		}
		
		boolean installed = false;
		if (withToolbox) {
			ProvisioningFeatureInstaller fi = new ProvisioningFeatureInstaller();
			fi.setShowProgressDialog(provisioningEnabled);
			installed = fi.installFeatures(featureList);
			if (!installed) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0165: Widget provisioning was not successful");
				error = fi.getLastException();
				return false;
			}
		} else {
			// The plain installer handles one feature, so a batch without the toolbox path is
			// rejected here, and error is not set.
			if (featureList.size() > 1) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0170: Eclipse-type Widget install not supported in batch mode");
				return false;
			}
			FeatureInstaller fi = new FeatureInstaller();
			installed = fi.install(mainFeature.getFeatureId(), mainFeature.getVersion(), mainFeature.getSite());
			if (!installed) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0175: Widget install (Eclipse) was not successful");
				error = fi.getLastError();
				return false;
			}
		}
		
		try {
			// The item reaches the palette only after a successful install, so a failed install
			// leaves no palette entry; addWidget's boolean is ignored and only its error is kept.
			wm.addWidget(widget);
			if (wm.getError() != null) {
				error = wm.getError();
			}
		} catch (Throwable e) {
			error = new Exception("Widget panel addition failed", e);
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0198: widget panel addition threw an error", e);
		}
		WorkbenchSidebar.updateSidebar();
		return true;
	}
	
	
	/**
	 * Uninstalls the whole batch through provisioning in one call, and only if that succeeds
	 * removes each feature's palette item by calling uninstallFeature with withToolbox false. Each
	 * of those calls clears error and may replace it.
	 */
	public final boolean uninstallFeatures(ArrayList featureList) {
		error = null;
		ProvisioningFeatureInstaller fi = new ProvisioningFeatureInstaller();
		fi.setShowProgressDialog(provisioningEnabled);
		boolean res = fi.uninstallFeatures(featureList);
		error = fi.getLastException();
		if (res) {
			for (Iterator<FeatureEntry> i = featureList.iterator(); i.hasNext(); ) {
				FeatureEntry fe = i.next();
				uninstallFeature(fe.getFeatureId(), false);
			}
		} else {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146M0227: Batch uninstall failed, widget references will not be removed");
		}		
		return res;
	}
	
	
	/**
	 * With withToolbox false nothing is uninstalled and the result is false; only the palette item
	 * found by findWidgetByFeature with any version is removed. The runtime is held always active
	 * while the item is removed and released afterwards, even when the removal throws.
	 */
	public final boolean uninstallFeature(String featureId, boolean withToolbox) {
		error = null;
		
		boolean uninstalled = false;
		if (withToolbox) {
			ProvisioningFeatureInstaller fi = new ProvisioningFeatureInstaller();
			fi.setShowProgressDialog(provisioningEnabled);
			uninstalled = fi.uninstallFeature(featureId);
			error = fi.getLastException();
		}
		try {
			ToolboxWidgetManager wm = new ToolboxWidgetManager();
			Object widget = wm.findWidgetByFeature(featureId, null);
			if (widget == null) {
				if (wm.getError() != null) {
					error = wm.getError();
				}
				// This early return skips setAlwaysActive(false), because on this path it was
				// never set to true.
				return uninstalled;
			}
			
			EclipseRuntime.getInstance().recordActivity();
			EclipseRuntime.getInstance().setAlwaysActive(true);
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146M0264: Attempting to remove widget reference");
			PaletteItem plItem = new PaletteItem(widget);
			if (!wm.removeWidget(plItem.callStringGetter("getID"))) {
				if (wm.getError() != null) {
					error = wm.getError();
				}
			}
		} catch (Throwable e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0270: Unknown error removing widget", e);
		}
		EclipseRuntime.getInstance().recordActivity();
		EclipseRuntime.getInstance().setAlwaysActive(false);
		return uninstalled;
	}

	
	/**
	 * Builds a data element whose installManifest child holds the inner install document as CDATA,
	 * so the parse below keeps that markup as text instead of child elements. The loop also lists
	 * the main feature, and for id x at version 1.0 it writes a feature requirement with match
	 * greaterOrEqual. Returns null and sets error if parsing fails.
	 */
	private Element buildInstallManifest(ArrayList featureList, boolean runNestedDiagnosis) {
		
		FeatureEntry mainFeature = (FeatureEntry)featureList.get(0);
		
		String runDiag = "";
		
		String xmlData = "";
		xmlData += "<data>";
			xmlData += "<installManifest><![CDATA[";
				xmlData += "<install>" +
						"  <installfeature id=\"" + mainFeature.getFeatureId() +
						"\" name=\"" + mainFeature.getFeatureName() +
						"\" version=\"" + mainFeature.getVersion() + "\">" +	
						"\t<requirements>";
		for (Iterator<FeatureEntry> i = featureList.iterator(); i.hasNext(); ) {
			FeatureEntry fe = i.next();
			xmlData += "\t\t<feature " +
					  	 "id=\"" + fe.getFeatureId() + "\" " +
					  	 "version=\"" + fe.getVersion() + "\" " +
					  	 "match=\"greaterOrEqual\" " +
					  	 runDiag + " " + 
					  	 "/>";
		}
		xmlData += "\t</requirements>" +
					"  </installfeature></install>";
		xmlData += "]]></installManifest>";
		xmlData += "</data>";
		
		Element ret = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(xmlData.getBytes("UTF-8")));
			ret = document.getDocumentElement();
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP146E0298: Error creating install manifest", e);
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP146E0299: Manifest was: " + xmlData);
			error = e;
			return null;
		}
		return ret;
	}
	
	
	private static ArrayList createFeatureList(String featureId, String version, String label, String site) {
		FeatureEntry fe = new FeatureEntry();
		fe.setFeatureId(featureId);
		fe.setVersion(version);
		fe.setFeatureName(label);
		fe.setSite(site);
		ArrayList res = new ArrayList();
		res.add(fe);
		return res;
	}

}
