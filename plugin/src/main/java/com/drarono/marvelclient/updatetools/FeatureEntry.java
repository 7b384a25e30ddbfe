package com.drarono.marvelclient.updatetools;

import lombok.SneakyThrows;
import java.util.logging.Level;

import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.sametime.NameMatcher;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * An entry in the feature install list. A FeatureEntry can be loaded from a feature message element,
 * from an individual message element or from an IFeatureReference.
 *
 */
public final class FeatureEntry {
	//indicate whether the feature should be installed
	private boolean selected;
	
	//order of the feature in the list
    private String order;
    
    //new feature spec, if known
    private IFeatureReference featureReference;
    
    //feature id from message
    private String featureId;
    
    //feature version from message
    private String version;
    
    //feature version pattern from message
    private NameMatcher versionRegex;
    
    //feature name from message, or set to the featureReference's name
    private String featureName;
    
    //feature description
    private String description;
    
    //currently installed version
    private String installedVersion;
    
    //whether the feature should be installed as a widget
    private boolean installAsWidget;

    //indicates whether an installed feature is newer than the to-be-installed feature
    private boolean installedIsNewer;
   
    //site the feature was retrieved from
    private String site;
    
    //extra xml elements to include in the result
    private String extraXml = "";
    
    /**
     * Creates a blank FeatureEntry.
     */
    public FeatureEntry(){    	
    }
    
    /**
     * Loads the feature entry from an eclipse feature reference.
     */
    @SneakyThrows
    public FeatureEntry(IFeatureReference featureReference){
    	// The version is stored in its OSGi string form (via FeatureVersion), not as the raw
    	// plugin version text.
    	featureId = featureReference.getVersionedIdentifier().getIdentifier();
    	
    	version = FeatureVersion.toVersionString(featureReference.getVersionedIdentifier());
    	
    	this.featureReference = featureReference;
    	this.site = EclipseRuntime.getSitePath(featureReference.getSite());
    }
    
    /**
     * Loads the feature entry from a message element.
     */
    public FeatureEntry(Element feature){
    	// readFromElement can throw a checked Exception that this constructor does not declare
    	// (empty featureID or a bad version regex).
    	readFromElement(feature);
    }
    
    public String toString(){
    	return featureId + "; " + version + "; " + site +"; " + featureReference;
    }
    
    /**
     * Child element names are matched case-insensitively, and a later child with the same name
     * overwrites an earlier one. The method only ever returns true; failures surface as
     * exceptions. Fields are changed in place, so anything read before a throw stays set on this
     * entry.
     */
    public boolean readFromElement(Element feature){
    	NodeList children = feature.getChildNodes();
    	if (feature.hasAttribute("order"))
    		order = feature.getAttribute("order");
        for (int j = 0; j < children.getLength(); j++) {
            if (!(children.item(j) instanceof Element))
                continue;
            Element child = (Element) children.item(j);
            if (child.getNodeName().equalsIgnoreCase(
                    "featureID"))
                featureId = RequestValueReader
                        .getText(child);
            if (child.getNodeName().equalsIgnoreCase(
                    "featureVersion"))
                setVersion (RequestValueReader.getText(child));
            if (child.getNodeName().equalsIgnoreCase(
                    "featureVersionRegex")){
            	String value = RequestValueReader.getText(child);
                // An empty featureVersionRegex leaves any earlier pattern (including one set by
                // featureVersion) unchanged.
                if (value.length() > 0) {
                	if (value != null && value.trim().length() != 0) {
                        versionRegex = new NameMatcher(value);
                        if (versionRegex.getCompileError() != null) {
                            MqLogger.getInternalLogger().log(Level.WARNING,
                                    "MCP152E0195: Error compiling regex " + value, versionRegex.getCompileError());
                            versionRegex = null;
                        }
                    }
                    // A whitespace-only value throws only if no earlier pattern exists. Otherwise
                    // the earlier pattern is kept silently.
                    if (versionRegex == null) {
                        throw sneakyThrow(new Exception ("Parse Exception: could not compile regex "+value));
                    }
                }
            }
            if (child.getNodeName().equalsIgnoreCase(
            		"featureName"))
            	featureName = RequestValueReader.getText(child);
            if (child.getNodeName().equalsIgnoreCase(
            		"installAsWidget"))
            	installAsWidget = RequestValueReader.parseBoolean(RequestValueReader.getText(child), true);
        }
                
        // The ID check runs after the loop, so featureID may appear anywhere among the children.
        if(featureId == null || featureId.length() == 0){
        	throw sneakyThrow(new Exception("Parse Exception: featureID is empty"));
        }
        return true;
    }
    
    /**
     * Returns true if the specified feature reference matches the one from the message element.
     */
    @SneakyThrows
    public boolean matchesReference(IFeatureReference featureReference){
    	//check id and version
        VersionedIdentifier identifier = featureReference.getVersionedIdentifier();
        
        //verify id - IDs are case-insensitive...
		if (!identifier.getIdentifier().toLowerCase().equals(featureId.toLowerCase())){
            return false;
        }
        
		//warn if the IDs do not match case-sensitively
		if(!identifier.getIdentifier().equals(featureId)){
			// Only a warning is logged; a case-only difference still counts as a match.
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP152M0112: Case-sensitive mismatch: "+featureId+" != installed feature "
							+identifier.getIdentifier()+". Using installed spelling for version comparison.");
		}

		//verify the version if a version or version pattern is given
		if (versionRegex != null){
			// The pattern is tested against the OSGi-normalised version string. With neither
			// featureVersion nor featureVersionRegex set, any installed version matches.
			String versionString = FeatureVersion.toVersionString(identifier);
			if (!versionRegex.matches(versionString)) {
				MqLogger.getInternalLogger().log(Level.WARNING,
						"MCP152M0124: Feature "+featureId+" was found, but its version " + versionString + " doesn't match " + versionRegex.getExpression());
	            return false;
			}
		}
		
		// all tests passed, apparently
    	return true;
    }
    
    /**
     * Only featureID and the text collected by appendXmlElement are written. Name, version and
     * site are not included unless appended explicitly.
     */
    public String toXml(){
    	XmlResponse xmlResponse = new XmlResponse ();
	    StringBuffer response = new StringBuffer ("<feature>");
	    response.append(xmlResponse.buildElement("featureID", null, featureId));
	    response.append(extraXml);
	    response.append("</feature>");
	    return response.toString();
    }
    
    //appends an xml tag to the response xml
    public void appendXmlElement(String name, String value){
    	XmlResponse xmlResponse = new XmlResponse ();
    	// Each call appends; repeated names are not merged, and elements keep their call order.
    	extraXml += xmlResponse.buildElement(name, null, value);
    }
    
    //compares the installed version with this entry's version
    //(requires that the installedVersion and version be set)
    //return -1: not currently installed
    //return 1: this entry has no version, or the versions could not be compared
    //otherwise: installed version compared to this entry's version
    //(positive: installed is newer, 0: identical, negative: entry is newer)
    public int compareInstalledVersion(){
    	// A malformed version string makes the OSGi Version constructor throw
    	// IllegalArgumentException. That is caught below and turned into 1. Example: version
    	// "1.5.0" and installed "2.0.0" gives a positive result.
    	int versionResult = 1;
    	try{
	    	//check for not installed or an empty version
	    	if(installedVersion == null || installedVersion.length() == 0)
	    		return -1;
	    	if(version == null || version.length() == 0)
	    		return 1;
	    	
	    	//compare versions
	        Version thisV = new Version(version);
	        Version otherV = new Version(installedVersion);
	        
	        //compare old version and new version
	        versionResult = otherV.compareTo(thisV);
	        
	        //if the installed version is newer - indicate this
	        if(versionResult > 0){
	        	installedIsNewer = true;
	        }
	    }
	    catch(Exception e){
	    	MqLogger.getInternalLogger().log(Level.WARNING,
	                "MCP152E0137: Error comparing feature version " + version + " and installed version " + installedVersion, e);
	        versionResult = 1;
	    }
    	
    	return versionResult;
    }
    			
	public String getFeatureId() {
		return featureId;
	}
	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}
	public boolean isInstallAsWidget() {
		return installAsWidget;
	}
	public void setInstallAsWidget(boolean installAsWidget) {
		this.installAsWidget = installAsWidget;
	}
	public String getOrder() {
		return order;
	}
	public String getSite() {
		return site;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
		// A null or blank version clears the field but keeps the previous versionRegex.
		if (version != null && version.trim().length() > 0)
			versionRegex = new NameMatcher(version, NameMatcher.MODE_EXACT);
	}
	public String getInstalledVersion() {
		return installedVersion;
	}
	public void setInstalledVersion(String installedVersion) {
		this.installedVersion = installedVersion;
	}
	public String getFeatureName() {
		// The fallback name is computed once and cached: first the ID, then the reference's name
		// if non-empty. A reference set after the first call no longer changes the name.
		if (featureName == null || featureName.length() == 0){
			featureName = featureId;
			if(featureReference != null && featureReference.getName() != null && 
					featureReference.getName().length() > 0){
				featureName = featureReference.getName();
			}
			
		}
		return featureName;
	}
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	public IFeatureReference getFeatureReference() {
		return featureReference;
	}
	public void setFeatureReference(IFeatureReference featureReference) {
		this.featureReference = featureReference;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked exception propagates without a throws
		// clause. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(...)".
		throw (T) thrown;
	}
    
}
