/*
 * Turns an update request into a list of FeatureEntry objects and does no installing.
 * loadFromRequest and loadFromConfiguredSites read the featureSelection parameter and dispatch:
 * the single modes read one entry from the action element, "list" reads feature elements and sorts
 * them by their order attribute, and "regex" and "all" fetch the site's feature references, wrap
 * them as entries and order them by dependency. Most failures are not thrown; they are stored in
 * error, and siteFailed is set when the site cannot be reached, so callers check getError and
 * isSiteFailed after a null result. One instance keeps entries, filters, siteUrl and the fetched
 * features between calls.
 */
package com.drarono.marvelclient.updatetools;

import lombok.SneakyThrows;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.sametime.NameMatcher;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

/**
 * Performs parsing of a feature list or getting a list of all features on a site.
 * This function does no installing, only making parsing the request easier.
 */

public final class FeatureListLoader {
	/**
	 * The load methods append to this list and return it; the dependency sort replaces it with a
	 * new list, so a later call on the same instance builds on the sorted result.
	 */
	private ArrayList entries = new ArrayList();
	/**
	 * Each loadByRegex call adds its matcher here and none is removed, so a feature id is taken if
	 * any pattern from this or an earlier call matches it.
	 */
	private ArrayList filters = new ArrayList();
	private String siteUrl; //site url for features
	private boolean installAsWidget;
	private String selection;
	private boolean siteFailed;
	private Exception error;
	private String sortIssues;
	/**
	 * Site feature references, fetched at most once by loadSiteFeatures; loadFromConfiguredSites
	 * overwrites the array for each site before filtering it.
	 */
	private IFeatureReference features[];
	private String sortLog;
	
	public FeatureListLoader (){
	}
	
	public String getSortIssues (){
		return sortIssues;
	}
	
	public boolean isSiteFailed (){
		return siteFailed;
	}
	
	public Exception getError (){
		return error;
	}

	/**
	 * Fetches the site's references on first use if a site URL is known; a fetch failure is kept
	 * in error and null is returned.
	 */
	public IFeatureReference[] getFeatures (){
		if (features == null && siteUrl != null && siteUrl.length() > 0)
			try {
				loadSiteFeatures(siteUrl);
			} catch (Exception e){
				this.error = e;
			}
		return features;
	}
	
	/**
	 * Case-insensitive lookup that returns the canonical lower-case name, so "REGEX" gives "regex"
	 * and an unknown value gives null.
	 */
	private static String parseSelectionType (String selectionType){
		if (selectionType.equalsIgnoreCase("old-single-install"))
			return "old-single-install";
		else if (selectionType.equalsIgnoreCase("single"))
			return "single";
		else if (selectionType.equalsIgnoreCase("list"))
			return "list";
		else if (selectionType.equalsIgnoreCase("regex"))
			return "regex";
		else if (selectionType.equalsIgnoreCase("all"))
			return "all";
		return null;
	}
	
	public String getSelection (){
		return selection;
	}
	
	/**
	* This loads the FeatureEntries from an updatesite provided by the server.
	*/
	public ArrayList loadFromRequest (ActionRequest request, boolean allOrdered){
		//get needed parameters
		String selectionType = RequestValueReader.getString(request, "featureSelection", "old-single-install");
		// A request without featureSelection falls back to "old-single-install".
		selection = parseSelectionType (selectionType);
		if (selection == null){
			error = new Exception("featureSelection '" + selectionType + "' is not a valid type");
			return null;
		}
		siteUrl = RequestValueReader.getString(request, "updateSite", null);
        installAsWidget = RequestValueReader.getBoolean(request, "installAsWidget", false); 
        
        if(siteUrl == null || siteUrl.length() == 0){
        	error = new Exception("updateSite is empty");
        	return null;
        }
        
      	// In both single modes the action element itself is read as one feature element. An empty
      	// featureID makes readFromElement throw, and that is stored in error.
      	if (selection.equals("old-single-install") || selection.equals("single")){
   			FeatureEntry entry = new FeatureEntry();
   			try {
				entry.readFromElement(request.getActionElement());
				entry.setSite(siteUrl);
				entries.add(entry);
				return entries;
			} catch (Exception e) {
				error = e;
				return null;
			}
       	}

     	if (selection.equals("list")){
       		return loadFromXmlList (request.getActionElement());
     	}
     	if (selection.equals("regex")){
       		return loadByRegex (request, allOrdered);
     	}
     	if (selection.equals("all")){
     		return loadAllFeatures ();
      	}
     	return null;
	}
	

	/*
	* This loads the given entries from the server's configured sites list.
	 */
	public ArrayList loadFromConfiguredSites (ActionRequest request,
			IConfiguredSite [] sites){
    	// Unlike loadFromRequest, this does not read updateSite. The single and list modes stamp
    	// entries with whatever siteUrl an earlier call left, which is null on a new instance.
    	String selectionType = RequestValueReader.getString(request, "featureSelection", "old-single-install");
    	selection = parseSelectionType (selectionType);
    	if (selection == null){
    		error = new Exception("featureSelection '" + selectionType + "' is not a valid type");
    		return null;
    	}
    	
     	if (selection.equals("old-single-install") || selection.equals("single")){
       		FeatureEntry entry = new FeatureEntry();
       		try {
				entry.readFromElement(request.getActionElement());
				entry.setSite(siteUrl);
				entries.add(entry);
				return entries;
			} catch (Exception e) {
				error = e;
				return null;
			}
       	}
     	
    	if (selection.equals("list")){
    		return loadFromXmlList (request.getActionElement());
    	}
    	
    	//regex search over all configured sites, without dependency ordering
    	if (selection.equals("regex")){
    		// For each site, siteUrl and features are preset before loadByRegex, so
    		// loadSiteFeatures returns that array instead of fetching from a URL. Because
    		// allOrdered is false, every id is indexed rather than only the newest version. A
    		// failure at one site is logged, and the loop moves on to the next site.
    		for (IConfiguredSite configuredSite: sites) {
    			try{
    				siteUrl = EclipseRuntime.getSitePath(configuredSite.getSite());
    				features = getSiteFeatures(configuredSite);
    				loadByRegex(request, false);
    			}
                catch(Exception e){
    				MqLogger.getInternalLogger().log(
    	 					Level.WARNING,
    	 					"MCP151E0191: Error getting features from " + configuredSite, e
    	 				);
    			}
    		}		
    		return entries;
    	}
    	return null;
	}
	
	//get the configured feature references of a site
	public static IFeatureReference[] getSiteFeatures(IConfiguredSite configuredSite){
		// A null site yields null instead of a reference array.
		if(configuredSite == null)
			return null;
		else
			return configuredSite.getConfiguredFeatures();
	}
	
	/**
	 * Returns the cached array when there is one. Otherwise it fetches the site, and for each
	 * failure kind it logs, sets siteFailed and rethrows. The outer catch passes checked
	 * exceptions on through sneakyThrow, so callers see them without a throws clause.
	 */
	private IFeatureReference [] loadSiteFeatures (String siteUrl){
		try {
			if (features != null)
				return features;
			
			try {
				ISite site = SiteManager.getSite(EclipseRuntime
						.toUrl(siteUrl), new NullProgressMonitor());
				features =site.getFeatureReferences();
			} 
			catch(CoreException cE) {
				Throwable cause = cE.getCause ();
				MqLogger.getInternalLogger().log(
	 					Level.WARNING,
	 					"MCP151E0227: Error accessing update site " + this.siteUrl, cE
	 				);
				if (cause != null)
					MqLogger.getInternalLogger().log(
		 					Level.WARNING,
		 					"MCP151E0229: Error accessing update site (root cause)", cause
		 				);
				siteFailed = true;
				throw cE;
			}
			catch (NullPointerException npE) {
				MqLogger.getInternalLogger().log(
	 					Level.WARNING,
	 					"MCP151E0238: Update site not found: " + this.siteUrl, npE
	 				);
				siteFailed = true;
				throw npE;
			}
			catch(Exception mE){ // toUrl throws MalformedURLException undeclared
				MqLogger.getInternalLogger().log(
	 					Level.WARNING,
	 					"MCP151E0234: Bad update site URL: " + this.siteUrl, mE
	 				);
				siteFailed = true;
				throw mE;
			}
			return features;
		}
		catch (Exception e){
			throw sneakyThrow (e);
		}
	}
	
	@SneakyThrows
	private HashMap indexLatestFeatures (String siteUrl){
		IFeatureReference features[] = loadSiteFeatures (siteUrl);
	    
		HashMap latestMap = new HashMap();
		for (int i=0; i<features.length; i++){
			String id = features[i].getVersionedIdentifier().getIdentifier();
			FeatureVersion version = new FeatureVersion(features[i].getVersionedIdentifier());
			if (latestMap.containsKey(id)){
				IFeatureReference oldRef = (IFeatureReference)latestMap.get(id);
				FeatureVersion oldVersion = new FeatureVersion (oldRef.getVersionedIdentifier());
				if (version.isNewerThan(oldVersion))
					latestMap.put(id, features[i]);
			}
			else
				latestMap.put(id, features[i]);
		}
		return latestMap;
	}
	
	@SneakyThrows
	private HashMap indexAllFeatures (String siteUrl){
		IFeatureReference features[] = loadSiteFeatures (siteUrl);
	    
		HashMap featureMap = new HashMap();
		for (int i=0; i<features.length; i++){
			String id = features[i].getVersionedIdentifier().getIdentifier();
			featureMap.put(id, features[i]);
		}
		return featureMap;
	}
	
	private ArrayList loadByRegex (ActionRequest request, boolean allOrdered){
		// A pattern that does not compile stops the load with its compile error stored in error,
		// and the matcher is not added to filters.
		String filterString = RequestValueReader.getString (request, "featureIDFilter", null);
		  
		//build the regex
		NameMatcher nm = new NameMatcher(filterString);
		if (nm.getCompileError() != null) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0265: Error parsing regex: " + filterString
				);
			this.error = nm.getCompileError();
			return null;
		}
		this.filters.add(nm);
		
		//load all the features on the site and store them in a map
		
		try {
			//index the site features by id, then loop over them with the filters
			HashMap allFeaturesMap = allOrdered ? indexLatestFeatures(siteUrl) : indexAllFeatures (siteUrl); 
			
			//go through each site feature ID
			Set featureSet = allFeaturesMap.keySet();
			Iterator viter = featureSet.iterator();
			while(viter.hasNext())
			{	
				String featureId = (String)viter.next();
				//add the feature if any filter matches its id
				Iterator iter = this.filters.iterator();
				while(iter.hasNext())
				{
					NameMatcher nmCur = (NameMatcher)iter.next();
					// The break adds each id once even when several filters match it.
					if(nmCur.matches(featureId)){
						addFeatureFromMap(allFeaturesMap, featureId);
						break;
					}
				}
			}		
		} 
		catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0288: Error applying regex '" + filterString + "' to update site features",
					e
				);
			error = e;
			return null;
		}


		// The appended entries are replaced by a dependency-ordered list. Resolver warnings are
		// kept in sortIssues and logged.
		entries = sortByDependencies (entries);
		if (sortIssues != null && sortIssues.length() > 0){
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151M0296: possible issues found while sorting dependencies)" + sortIssues
				);
		}
		return entries;
	}
	
	private ArrayList loadAllFeatures (){
		try {
			// "all" always takes the newest version of each id on the site.
			HashMap allFeaturesMap = indexLatestFeatures (siteUrl);		
			Iterator viter = allFeaturesMap.keySet().iterator();
			while(viter.hasNext())	{
				String featureId = (String)viter.next();
				addFeatureFromMap(allFeaturesMap, featureId);
			}
			entries = sortByDependencies(entries);
			if (sortIssues != null && sortIssues.length() > 0){
				MqLogger.getInternalLogger().log(
						Level.WARNING,
						"MCP151M0322: possible issues found while sorting dependencies)" + sortIssues
					);
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0325: Error getting all features",
					e
				);
			error = e;
			return null;
		}
		return entries;
	}
	
	/**
	 * Expects child elements named "features" in any case, whose element children are feature
	 * elements. If one of them fails to parse, the whole load stops with error set, but entries
	 * made before it stay in the list.
	 */
	private ArrayList loadFromXmlList (Element requestEl){
		if (requestEl == null){
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0342: Error getting feature list: null node"
				);
			return null;
		}
		try {
			NodeList featurelist = requestEl.getChildNodes();
			for (int i = 0; i < featurelist.getLength(); i++) {
		    	if(!(featurelist.item(i) instanceof Element))
		      		continue;
		        Element featureElement = (Element) featurelist.item(i);
		        if (!featureElement.getNodeName().toLowerCase().equals("features"))
		        	continue;
		        NodeList nl = featureElement.getChildNodes();
		      	for (int j=0; j<nl.getLength(); j++){
		      		if (nl.item(j) instanceof Element){
		      			Element featureNode = (Element) nl.item(j);
		      			//build an entry
		      			FeatureEntry entry = new FeatureEntry(featureNode);
		      			//set the install site
		      			entry.setSite(siteUrl);
		      			entries.add(entry);
		      		}
		      	}
			}
		}
		catch (Exception e){
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0367: Error parsing message body",
					e
				);
			error = e;
			return null;
		}
		// A message with no usable feature elements is treated as malformed rather than as an
		// empty selection.
		if (entries == null || entries.size() == 0){
			error = new Exception("parsing list resulted in zero features (bad message format?)");
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP151E0374: " + error.getMessage());
			return null;
		}
		//sort the features by their "order" attribute
		
		FeatureOrderComparator orderComparator = new FeatureOrderComparator (this);
		try {
			Collections.sort (entries, orderComparator);
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151M0409: Error ordering feature list",
					e
				);
		}
		
		return entries;
		
	}
	
	/**
	 * A reference that cannot be wrapped is logged and skipped, so there can be fewer entries than
	 * matched ids.
	 */
	private void addFeatureFromMap (HashMap allMap, String id){
		try {
			IFeatureReference ref = (IFeatureReference) allMap.get(id);
			FeatureEntry entry = new FeatureEntry(ref);
			entry.setSite(siteUrl);
			entry.setInstallAsWidget(installAsWidget);
			entries.add(entry);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151E0429: Error adding feature from map",
					e
				);
		}
	}
	
	/**
	 * Returns the input unsorted if it is empty or if any entry lacks a feature reference. The
	 * resolver returns keys of the form id_version, so an entry with featureId "a" and version
	 * "1.0.0" is matched by "a_1.0.0". An entry whose key is not in the resolver's output is left
	 * out of the result.
	 */
	private ArrayList sortByDependencies (ArrayList entries){
		sortIssues = "";
		sortLog = "";
		if (entries == null || entries.size() == 0){
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151M0448: cannot sort empty feature array"
				);
			return entries;
		}
		IFeatureReference []list = new IFeatureReference[entries.size()];
		int i = 0;
		for (Iterator iter = entries.iterator(); iter.hasNext();){
			FeatureEntry fentry = (FeatureEntry) iter.next();
			if (fentry.getFeatureReference() != null)
				list[i++] = fentry.getFeatureReference();
			else {
				MqLogger.getInternalLogger().log(
						Level.WARNING,
						"MCP151M0459: missing feature reference: " + fentry
					);
				return entries;
			}
		}
		FeatureDependencyResolver sorter = new FeatureDependencyResolver ();
		List sortedList = sorter.resolveFeatures(list);
		if (sorter.getLog().length() > 0){
			sortIssues = sorter.getLog();
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP151M0469: potential sorting issues: " + sorter.getLog()
				);
		}
		ArrayList orderedList = new ArrayList ();
		for (Iterator iter = sortedList.iterator(); iter.hasNext();){
			String sorted = (String) iter.next();
			for (Iterator entryIter = entries.iterator(); entryIter.hasNext();){
				FeatureEntry fentry = (FeatureEntry) entryIter.next();
				// Only the first entry with a matching key is taken for each resolved key.
				if (sorted.equals(fentry.getFeatureId() + "_" + fentry.getVersion())){
					orderedList.add (fentry);
					break;
				}
			}
		}
		return orderedList;
		
	}

	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
