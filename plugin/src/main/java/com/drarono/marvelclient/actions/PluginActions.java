/*
 * Answers action requests about the running Eclipse platform: it dumps every bundle or every
 * configured feature as XML into a named file, or looks up bundles by exact name or regex with an
 * optional version filter. execute picks the path from the action type, and each path writes its
 * result or error into the XmlResponse made for that request. describeBundle builds one pluginInfo
 * fragment per bundle and is shared by the plugin dump and the lookup. describeFiles walks a
 * bundle's metadata directory. writePlugins and writeFeatures only write to a Writer; the export
 * methods open the file, then flush and close it around them.
 */
package com.drarono.marvelclient.actions;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.sametime.NameMatcher;
import com.drarono.marvelclient.updatetools.FeatureVersion;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.Platform;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.SiteManager;
import org.osgi.framework.Bundle;

public class PluginActions extends ActionHandler {

	/**
	 * Action types are compared case-insensitively; an unrecognised type returns null rather than
	 * a response.
	 */
	@Override
	public final XmlResponse execute(ActionRequest actionRequest) {
		
		XmlResponse retVal = new XmlResponse(actionRequest, this);

		if(actionRequest.getActionType().equalsIgnoreCase("getAllPlugins")) {
			exportPlugins(actionRequest, retVal);
			return retVal;
		}
		
		if(actionRequest.getActionType().equalsIgnoreCase("getAllFeatures")) {
			exportFeatures(actionRequest, retVal);
			return retVal;
		}
		
		if(actionRequest.getActionType().equalsIgnoreCase("findPlugin")) {
			findPlugin(actionRequest, retVal);
			return retVal;
		}
		
		return null;
	}
	
	/**
	 * The fileName is echoed into the response before validation, so it appears even when empty.
	 * Error 4099 means a missing parameter. Error 4104 is used for both write failures (inner
	 * catch) and open failures (outer catch), told apart only by the message code. The boolean
	 * result is ignored by execute.
	 */
	private boolean exportPlugins(ActionRequest actionRequest, XmlResponse retVal) {
		String fileName = actionRequest.getPayloadValue("fileName");
		retVal.appendElement("fileName", fileName);
		if(fileName.length() == 0) {
			retVal.setError(4099, "MCP035E0048: Action parameter '"+ "fileName" +"' is required");
			return false;
		}
		
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			try {
				writePlugins(out);
			}
			catch (Exception ex) {
				retVal.setError(4104,
						"MCP035E0064: Error writing to file " + fileName + ": " + ex.getMessage());
				MqLogger.getInternalLogger().log(Level.WARNING, retVal.getErrorMessage(), ex);
				return false;
			}
			finally {
				// Flush sits in its own try so close still runs if flush throws. A failure from
				// either reaches the outer catch and is reported as an access error.
				try {
					out.flush();
				} finally {
					out.close();
				}
			}
		}
		catch (Exception ex) {
			retVal.setError(4104,
					"MCP035E0069: Error accessing file " + fileName + ": " + ex.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, retVal.getErrorMessage(), ex);
			return false;
		}
		return true;
	}

	/**
	 * Same file handling and error codes as exportPlugins, but it writes features through
	 * writeFeatures. It is static because it uses no instance state.
	 */
	private static boolean exportFeatures(ActionRequest actionRequest, XmlResponse retVal) {
		String fileName = actionRequest.getPayloadValue("fileName");
		retVal.appendElement("fileName", fileName);
		if(fileName.length() == 0) {
			retVal.setError(4099, "MCP035E0078: Action parameter '"+ "fileName" +"' is required");
			return false;
		}
		
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			try {
				writeFeatures(out);
			}
			catch (Exception ex) {
				retVal.setError(4104,
						"MCP035E084: Error writing to file " + fileName + ": " + ex.getMessage());
				MqLogger.getInternalLogger().log(Level.WARNING, retVal.getErrorMessage(), ex);
				return false;
			}
			finally {
				try {
					out.flush();
				} finally {
					out.close();
				}
			}
		}
		catch (Exception ex) {
			retVal.setError(4104,
					"MCP035E089: Error accessing file " + fileName + ": " + ex.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, retVal.getErrorMessage(), ex);
			return false;
		}
		
		return true;
	}

	/**
	 * An exact pluginID takes precedence; pluginRegex is read only when pluginID is empty, and one
	 * of the two is required. The version filter is optional: a null versionMatcher accepts any
	 * version. Returns true only when at least one bundle was appended.
	 */
	private boolean findPlugin(ActionRequest actionRequest, XmlResponse retVal) {
		NameMatcher pluginMatcher;
		String pluginEx = actionRequest.getPayloadValue("pluginID");
		String pluginRegex = actionRequest.getPayloadValue("pluginRegex");
		if(pluginEx.length() > 0) {
			retVal.appendElement("pluginID", pluginEx);
			pluginMatcher = new NameMatcher(pluginEx, NameMatcher.MODE_EXACT);
		}
		else {
			pluginEx = pluginRegex;
			
			if(pluginEx.length() > 0) {
				retVal.appendElement("pluginRegex", pluginEx);
				pluginMatcher = new NameMatcher(pluginEx);
				if(pluginMatcher.getCompileError() != null) {
					retVal.setError(4099,
							"MCP035E0108: Error compiling regex " + pluginEx + "; " + pluginMatcher.getCompileError().getLocalizedMessage());
					return false;
				}
			}
			else {
				retVal.setError(4099, "MCP035E0112: Action parameter '"+ "pluginID" +"' is required");
				return false;
			}
		}
		
		NameMatcher versionMatcher=null;
		String versionEx = actionRequest.getPayloadValue("version");
		String versionRegex = actionRequest.getPayloadValue("versionRegex");
		if(versionEx.length() > 0) {
			retVal.appendElement("version", versionEx);
			versionMatcher = new NameMatcher(versionEx, NameMatcher.MODE_EXACT);
		}
		else {
			versionEx = versionRegex;
			if(versionEx.length() > 0) {
				retVal.appendElement("versionRegex", versionEx);
				versionMatcher = new NameMatcher(versionEx);
				if(versionMatcher.getCompileError() != null) {
					retVal.setError(4099,
							"MCP035E0118: Error compiling regex " + versionEx + "; " + versionMatcher.getCompileError().getLocalizedMessage());
					return false;
				}
			}
		}
		
		
		int plugins = 0;
		try {
			Bundle[] bundles;
			// A null or empty result only logs at FINEST and sets no error. More than 50 hits sets
			// an error and appends nothing: for example, 51 matches give error 4099 and plugins
			// stays 0.
			if((bundles = EclipseRuntime.findBundlesMatching(pluginMatcher)) != null && bundles.length != 0) {
				if(bundles.length > 50) {
					retVal.setError(4099, "MCP035E0126: Too many results returned ("+
							bundles.length + " > 50" +
							"), regex '"+pluginMatcher+"' too broad");
				}
				else {
					String names="";
					for(Bundle bundle: bundles) {
						String pluginInfo;
						// describeBundle returns null for bundles that are only INSTALLED or
						// UNINSTALLED, or whose version fails the matcher. Such bundles are
						// neither appended nor counted.
						if((pluginInfo=describeBundle(bundle, versionMatcher, false)) != null) {
							retVal.appendText(pluginInfo);
							names += "\n"+bundle.getSymbolicName()+" ["+EclipseRuntime.describeBundleState(bundle)+"]; ";
							plugins++;
						}
					}
					if(plugins == 0) {
						MqLogger.getInternalLogger().log(Level.FINEST, "MCP035E0130: Plugin " + pluginEx + " with version '"+(versionMatcher != null ? versionMatcher.getExpression() : "")+"' not found");
					}
					else {
						MqLogger.getInternalLogger().log(Level.FINEST, "MCP035M0132: matches found: "+names);
					}
						
				}
			}
			else {
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP035E0124: Plugin " + pluginEx + " not found");
			}
		}
		catch (Exception ex) {
			retVal.setError(4354,
					"MCP035E0140: Error finding plugin: " + pluginEx + "; " + ex.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, retVal.getErrorMessage(), ex);
		}

		// An exception after some matches were appended still returns true, while the error set in
		// the catch remains on the response.
		if(plugins > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Builds a pluginInfo element holding name, a normalised location and the Bundle-Version. With
	 * includeDetails it also adds state, all manifest headers and the files under the bundle's
	 * workspace metadata directory. It returns null for a null bundle or a skipped one, discarding
	 * whatever was already built.
	 */
	public final String describeBundle(Bundle b, NameMatcher versionMatcher, boolean includeDetails) {
		XmlResponse response = new XmlResponse();
		StringBuffer ret = new StringBuffer();
		
		if(b == null) {
			return null;
		}
		
		ret.append("<pluginInfo>");
		ret.append(response.buildElement("name", null, b.getSymbolicName()));
		String location = b.getLocation();
		// Strip the relative path prefix from the location
		int uplocation;
		// Keeps only the text after the last "../". For example "reference:file:../shared/p.jar"
		// becomes "shared/p.jar", and the next step turns it into "framework/shared/p.jar". A
		// location starting with "../" at index 0 is left untouched because the test is > 0.
		if((uplocation = location.lastIndexOf("../")) > 0) {
			location = location.substring(uplocation+3);
		}
		if(location.startsWith("shared") || location.startsWith("rcp")) {
			location="framework/"+location;
		}
		ret.append(response.buildElement("location", null, location));
		
		Dictionary d;
		Enumeration e;
		StringBuffer headers = new StringBuffer();
		String version = "";
		// Every manifest header becomes an element in headers, but these are emitted only with
		// includeDetails. The version stays empty if the bundle has no Bundle-Version header.
		e = (d=b.getHeaders()).keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement().toString();
			String value = (String) d.get(key);
			headers.append(response.buildElement(key, null, value));
			
			if(key.equals("Bundle-Version")) {
				version=(String) d.get(key);
			}
		}
		ret.append("<version>"+version+"</version>");
		if((b.getState() == Bundle.UNINSTALLED) || (b.getState() == Bundle.INSTALLED)) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP035E0184: skipping plugin because it is not configured: "+b.getSymbolicName()+" "+version);
			return null;
		}
		// The version check runs after the state check, so both skip reasons are logged separately
		// at FINEST.
		if(versionMatcher != null && versionMatcher.matches(version) == false) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP035E0187: skipping plugin because it is the wrong version: "+b.getSymbolicName()+" "+version+" (match value is "+versionMatcher.getExpression()+")");
			return null;
		} 
		if(includeDetails) {
			ret.append(response.buildElement("state", null, EclipseRuntime.describeBundleState(b)));
			ret.append("<headers>"+headers.toString()+"</headers>");
			
			File configDir;
			// Any exception here silently ends the details section after whatever was already
			// appended, while the rest of pluginInfo is kept.
			try {
				URL instLoc = Platform.getInstanceLocation().getURL();
				configDir = new File(instLoc.getPath() +"/.metadata/.plugins/"+ b.getSymbolicName());
				ret.append(response.buildElement("configDir", null, configDir.getCanonicalPath()));
				ret.append(describeFiles(configDir));
			}
			catch (Exception ex) { 
			}
		}
		ret.append("</pluginInfo>");

		return ret.toString() ;
	}
	
	/**
	 * Recursively emits a configFile element for each existing non-directory file under the given
	 * path. Directories contribute only their contents, and a missing path yields an empty string.
	 * An exception stops the listing at that level without reporting.
	 */
	private String describeFiles(File file) {
		if(file == null) {
			return "";
		}
		
	    StringBuffer ret = new StringBuffer();
		
		try {
			if(file.isDirectory()) {
				File[] files = file.listFiles();
				for(int j=0;j<files.length;j++) {
					ret.append(describeFiles(files[j]));
				}
			}
			else if(file.exists()) {
				ret.append("<configFile>"+file.getCanonicalPath()+"</configFile>");
			}
		} catch (Exception ex) {;}
		
		return ret.toString();
	}
	
	/**
	 * Writes every bundle in the bundle context with full details. A failure on one bundle is
	 * logged with its index and skipped, so the dump continues. SneakyThrows lets Writer
	 * IOExceptions escape unchecked to exportPlugins's inner catch. The returned total counts
	 * skipped bundles too.
	 */
	@SneakyThrows
	private int writePlugins(Writer file) {
		Bundle[] bundles = Activator.getBundleContext().getBundles();
		file.write("<allPlugins>\n");
		for(int i=0;i<bundles.length;i++) {
			try {
				String pluginInfo = describeBundle(bundles[i], null, true);
				if (pluginInfo != null) file.write(pluginInfo+"\n");
			}
			catch (Exception ex) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP035E0220: Error getting pluginInfo: " + i, ex);
			}
		}
		file.write("</allPlugins>\n");

		return bundles.length;
	}
	
	/**
	 * Writes one updateSite element per configured site, holding its URL and one feature element
	 * per configured feature. On an exception it writes an error element and then still writes the
	 * closing allFeatures tag; an updateSite open at that moment is left unclosed. Returns the
	 * number of features written.
	 */
	@SneakyThrows
	private static int writeFeatures(Writer file) {
		XmlResponse response = new XmlResponse();
		
		int features = 0;
		file.write("<allFeatures>");
		try {
			IConfiguredSite site = null;
			ILocalSite localSite = SiteManager.getLocalSite();
			IConfiguredSite[] sites = localSite.getCurrentConfiguration()
					.getConfiguredSites();
			for (int j = 0; j < sites.length; j++) {
				file.write("<updateSite>");
				site = sites[j];
				file.write(response.buildElement("url", null, site.getSite().getURL().toString())+"\n");
				IFeatureReference[] featureReferences = site.getConfiguredFeatures();
				for (int i = 0; i < featureReferences.length; i++) {
					file.write("<feature>");
					
					IFeatureReference featureRef = featureReferences[i];
					file.write(response.buildElement("name", null, featureRef.getName()));
					file.write(response.buildElement("id", null, featureRef.getVersionedIdentifier().getIdentifier()));
					file.write(response.buildElement("version", null, FeatureVersion.toVersionString(featureRef.getVersionedIdentifier())));
					file.write("</feature>\n");
					features++;
				}
				file.write("</updateSite>\n");
			}
		} catch (Exception e) {
			file.write(response.buildElement("error", null, "Error: "+e.getLocalizedMessage()));
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP035E0253: Error getting feature information", e);
		}
		file.write("</allFeatures>");

		return features;
	}
}
