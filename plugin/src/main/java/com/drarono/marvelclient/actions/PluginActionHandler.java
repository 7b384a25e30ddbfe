/*
 * Carries out remote action requests that update single plugin bundles, install or remove features
 * in an Eclipse-based client, and report or prompt for restarts. execute picks a private helper by
 * the request's action type, and every helper writes its results, log lines and errors into the
 * one XmlResponse it is given. A feature install first resolves the requested entries against an
 * update site, then weighs them against locally installed and configured versions, then checks
 * signatures, and finally tries provisioning and/or classic Eclipse installs in the order the
 * installType allows. An uninstall gathers matching features from configured sites, drops
 * protected ones and tries provisioning removal before Eclipse removal. A successful install or
 * uninstall marks the runtime as shutting down, and the two restart actions read that flag back.
 */
package com.drarono.marvelclient.actions;

import lombok.SneakyThrows;
import com.ibm.rcp.ui.shelf.IWorkbenchWindowWithShelfPages;
import com.ibm.rcp.ui.shelf.ShelfPage;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.updatetools.FeatureEntry;
import com.drarono.marvelclient.updatetools.FeatureInstaller;
import com.drarono.marvelclient.updatetools.ProvisioningFeatureInstaller;
import com.drarono.marvelclient.updatetools.FeatureListLoader;
import com.drarono.marvelclient.updatetools.FeatureVersion;
import com.drarono.marvelclient.updatetools.RestartJob;
import com.drarono.marvelclient.updatetools.ToolboxWidgetManager;
import com.drarono.marvelclient.updatetools.WidgetInstaller;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.io.File;
import java.io.FileInputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerificationResult;
import org.eclipse.update.core.SiteManager;
import org.osgi.framework.Bundle;

/**
 * Action handler whose helpers are mostly static and keep no state between requests; each call
 * builds its own installers and feature lists.
 */
public class PluginActionHandler extends ActionHandler {
	@Override
	public final int getVersion(){
		// Fixed handler version reported to the ActionHandler base class; nothing else in this
		// class reads it.
		return 3;
	}
	
	@Override
	public final XmlResponse execute(ActionRequest request) {
		// A single response object is shared by whichever branch runs; helpers add elements, log
		// entries and errors to it, and it is returned even when no branch matched.
		XmlResponse retVal = new XmlResponse(request,this);

		// The branches are separate ifs, but the action type is one string, so at most one of them
		// runs; an unknown type returns the response with no elements and no error.
		if (request.getActionType().equalsIgnoreCase("updatePlugin")){
			boolean success = updatePlugin(request,retVal);
			retVal.appendElement("success",Boolean.toString(success));
		}

		if (request.getActionType().equalsIgnoreCase("installFeature")){
			// The cipher override must be in place before the update site is contacted, so it is
			// set before installFeatures runs.
			boolean dhjustSet=configureDhKeyFix(); 
			String installResult = installFeatures(request,retVal);
			// Only a property that configureDhKeyFix set itself is cleared, so an
			// https.cipherSuites value set elsewhere is left as it was.
			if (dhjustSet)
				try{
					// Clearing sits inside its own catch of Throwable so that a failure here
					// cannot stop the install result from being appended.
					System.clearProperty("https.cipherSuites");
				} catch(Throwable e){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E1825: error resetting https ciphers",e);
				}

			// The install outcome is a keyword such as installed, retryLater, featureNotFound,
			// signatureError or failedCheckErrorCode, while the detail is in the response error.
			retVal.appendElement("result",installResult);
		}

		if (request.getActionType().equalsIgnoreCase("uninstallFeature")){
			String removeResult = uninstallFeatures(request,retVal);
			retVal.appendElement("result",removeResult);
		}

		if (request.getActionType().equalsIgnoreCase("restartPrompt")){
			scheduleRestartPrompt(request,retVal);
		}

		if (request.getActionType().equalsIgnoreCase("isRestartRequired")){
			reportRestartStatus(retVal);
		}

		return retVal;
	}
	
	/**
	 * Returns a status keyword and records any failure in the response. The steps run in a fixed
	 * order: validate parameters, load and match features from the update site, compare with local
	 * versions and drop the ones that need no install, verify signatures, then install one by one
	 * or as a batch. Each step can end the whole call on its first failure, so features installed
	 * before a later failure stay installed.
	 */
	private String installFeatures(ActionRequest request, XmlResponse response){
		String updateSite = RequestValueReader.getString(request, "updateSite",null);
		String installType = RequestValueReader.getString(request, "installType",null);

		boolean progress = RequestValueReader.getBoolean(request, "displayProgress", false);
		boolean sigCheck = RequestValueReader.getBoolean(request, "checkSignature", true);
		boolean restartPrompt = RequestValueReader.getBoolean(request, "allowRestartPrompt", true);
		boolean allowClientOverride = RequestValueReader.getBoolean(request, "allowClientSignaturePreferences", false);
		boolean refreshWorkbench = RequestValueReader.getBoolean(request, "enableImmediately", false);
		boolean autoImportCert = RequestValueReader.getBoolean(request, "installCert", false);
		// The fix level defaults to 1 and is only passed through to
		// EclipseRuntime.reportSiteConsistency, whose report is logged.
		int whatToFix = RequestValueReader.getInt(request, "autoFixProblems", 1);
		boolean allowDowngrade = RequestValueReader.getBoolean(request, "allowDowngrade", false);
		// Uninstall errors hit while replacing an existing Eclipse feature are tolerated by
		// default and only become fatal when this flag is false.
		boolean continueOnError = RequestValueReader.getBoolean(request, "ignoreUninstallErrors", true);

		if (updateSite==null){
			response.setError(4099,"MCP036E0164: Action parameter 'updateSite' is required");
			return "failedCheckErrorCode";
		}

		// checkSignature is read as a boolean with a default of true, yet the raw parameter must
		// also be present, so that default never takes effect for a valid request.
		if (RequestValueReader.getString(request, "checkSignature", null)==null){
			response.setError(4099,"MCP036E0168: Action parameter 'checkSignature' is required");
			return "failedCheckErrorCode";
		}

		if (installType==null){
			response.setError(4099,
					"MCP036E0171: Action parameter 'installType' is required");
			return "failedCheckErrorCode";
		}

		// Only these four spellings are accepted here, and the match is case-sensitive, although
		// later comparisons of installType ignore case.
		boolean validInstallType = false;
		if (installType!=null){
			if(installType.equals("provisioningOnly")){
				validInstallType = true;
			}
			if(installType.equals("eclipseOnly")){
				validInstallType = true;
			}
			if(installType.equals("provisioningOrEclipse")){
				validInstallType = true;
			}
			if(installType.equals("provisioningBatch")){
				validInstallType = true;
			}
		}

		if (!validInstallType){
			response.setError(4099,
					"MCP036E0172: Action parameter 'installType' is invalid: "+installType);
			return "failedCheckErrorCode";
		}

		// The "http" prefix covers both http and https sites; a file or other site skips the proxy
		// logging.
		if (updateSite.toLowerCase().startsWith("http")){
			/*
			 * Purely informational. Not used in the install logic.
			 */
			try {
				ProxySelector sel = ProxySelector.getDefault();
				List<Proxy> proxies = sel.select(new URI(updateSite));
				if (proxies!=null && proxies.size()!=0){
					for (Proxy p : proxies){
						String pString = p.type() + "; "+p.address();
						MqLogger.getInternalLogger().log(Level.FINEST,
								"MCP036M0175: proxy for "+updateSite+": "+pString);
					}
				}
			} catch (URISyntaxException e) {
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP036E0176: URI Exception for "+updateSite,e);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP036E0177: error getting proxy for "+updateSite,e);
			}
		}

		FeatureListLoader flist = new FeatureListLoader();
		ArrayList<FeatureEntry> features = null;
		try {
			// The loader reports problems through getError and isSiteFailed rather than by
			// throwing, so a list that has entries can still come with a non-fatal error.
			features = flist.loadFromRequest(request,false);
			Exception e = flist.getError();

			// An empty result is split three ways: the site could not be reached, the feature list
			// could not be built, or the site held nothing that matched.
			if (features==null || features.size()==0){
				if (flist.isSiteFailed()){
					response.setError(4357,
							"MCP036E0181: Error accessing update site '"+updateSite+"' : "+
							RequestValueReader.describeError(e));
					// The message of the cause, not of the outer exception, is checked for known
					// TLS key problems; without a cause, the site-access error set above stands.
					Throwable nested = e;
					try {
						if (nested!=null) nested = nested.getCause();

						if (nested==null) return "failedCheckErrorCode";

						// Diagnostic check for RSA or DH errors in the nested exception.
						// Does not exclude other possible causes.

						String ne = nested.getMessage();
						// The RSA and DH hints both replace the site-access error, and when a
						// message holds both words the DH hint, set last, is the one left in the
						// response.
						if (ne.contains("RSA")){
							String msg = "MCP036E1842: RSA error, you might have to update the Java security policy files on this client. See http://www-01.ibm.com/support/docview.wss?uid=swg21663373";
							MqLogger.getInternalLogger().log(Level.WARNING,msg);
							response.setError(4365,msg);
						}
						if (ne.contains("DH")){
							String msg = "MCP036E1850: DH keysize error, try setting the Eclipse preference /instance/com.drarono.marvelclient/dhKeyFix = 1 . If that doesn't work, you might have to adjust the DH or cipher list settings on your server.";
							MqLogger.getInternalLogger().log(Level.WARNING,msg);
							response.setError(4365,msg);
						}

						return "failedCheckErrorCode";
					} catch (Exception ignored) {
						return "failedCheckErrorCode";
					}
				} else if (e!=null){
					response.setError(4362,
							"MCP036E0183: Error creating multi feature list: "+
							RequestValueReader.describeError(e));
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(),e);
					return "failedCheckErrorCode";
				} else {
					response.setError(4099,
							"MCP036E0185: No matching features found on update site "+
							updateSite);
					MqLogger.getInternalLogger().log(Level.WARNING,response.getErrorMessage());
					return "failedCheckErrorCode";
				}

			} else if (e!=null){
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP036M0220: Non-fatal error parsing multi features",e);
			}
		} catch(Exception e){
			response.setError(4362,
					"MCP036E0225: Unexpected error getting feature references: "+
						RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,response.getErrorMessage(),e);
			return "failedCheckErrorCode";
		}

		// Dependency ordering problems found on the site are only logged and do not stop the
		// install.
		String siteSortReport = flist.getSortIssues();
		if (siteSortReport!=null && siteSortReport.length()>0){
			MqLogger.getInternalLogger().log(Level.FINEST,
					"MCP036E0439: Potential update site dependency issues: "+
							siteSortReport);
		}
		
		// Local configuration consistency is checked, and possibly repaired according to
		// whatToFix, before any installed version is read below.
		String localSortReport = EclipseRuntime.reportSiteConsistency(whatToFix);

		if (localSortReport!=null && localSortReport.length()>0){
			MqLogger.getInternalLogger().log(Level.FINEST,
					"MCP036M0441: Potential local platform.xml issues: \n"+
						localSortReport);
		}

		// match the entries we got from the request with the ones we found on
		// the site

		Iterator<FeatureEntry> scan = features.iterator();
		while(scan.hasNext()){
			FeatureEntry fr = scan.next();
			try {
				// The requested version is recorded here, before a site lookup can replace it with
				// the site's exact version.
				fr.appendXmlElement("versionToInstall", fr.getVersion());

				if (fr.getFeatureReference()!=null) {
					// reference already resolved
				} else {
					// Only entries with a requested version are compared with the local install at
					// this point; entries with an empty or null version go straight to the site
					// lookup and are compared in the second pass.
					if (fr.getVersion()!=null && fr.getVersion().length()>0){
						// look for an installed feature first. We'll need that anyway
						String installed = EclipseRuntime.getInstalledFeatureVersion(fr.getFeatureId());
						installed = resolveFeatureVersion(fr.getFeatureId(),installed);
						fr.setInstalledVersion(installed);

						// Going by the messages in the second pass, a positive result means the
						// installed version is newer and a negative one means it is older. For
						// example, installed 1.2 and requested 1.3 give a negative result, so the
						// site is checked; installed 1.3 against requested 1.3 gives zero, so the
						// entry is skipped.
						int comp = fr.compareInstalledVersion();
						if (comp!=0 && (allowDowngrade || comp<=0)){
							// an update, or an allowed downgrade: go on to check the update site
	
						} else {
							// no need to look at update site now
							MqLogger.getInternalLogger().log(Level.FINE,
									"MCP036E0187: Skipping update site check for "+fr.getFeatureId()+
									" because a matching installed version was already found.");
							// The entry is left without a site reference and stays in the list;
							// the second pass normally sees the same comparison and moves it to
							// the skipped list.
							continue;
						}
					}

					// The site lookup uses the full feature list the loader read from the site,
					// not just the entries named in the request.
					IFeatureReference match = EclipseRuntime.pickFeatureReference(flist.getFeatures(),
							fr.getFeatureId(), fr.getVersion());

					fr.setFeatureReference(match);
					if (match!=null){
						String version = FeatureVersion.toVersionString(
								match.getVersionedIdentifier());
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036M0195: Feature "+fr.getFeatureId()+"_"+version+" found on update site");
						fr.appendXmlElement("versionOnUpdateSite", version);
						// From here on the entry's version is the exact version on the site, so
						// the later comparison and the install use that value.
						fr.setVersion(version); // set actual version to install.
						
						String identifier = match.getVersionedIdentifier().getIdentifier();
						// Feature ids are matched without regard to case, but installers are given
						// the site's own spelling so that the later install finds the feature.
						if (!fr.getFeatureId().equals(identifier)){
							MqLogger.getInternalLogger().log(Level.FINE,
									"MCP036M0198: Case-sensitive mismatch: "+fr.getFeatureId()+
											" != update site feature "+identifier+". Using update site spelling instead.");
							fr.setFeatureId(identifier);
						}
					} else {
						response.setError(4358,
								"MCP036E0189: Could not find feature "+fr.getFeatureId()+
									" version "+fr.getVersion()+
									" at update site "+
									updateSite);
						MqLogger.getInternalLogger().log(Level.WARNING,
								response.getErrorMessage());

						// A single feature missing from the site stops the whole request before
						// anything is installed.
						return "featureNotFound";
					}
				}
			} catch(Exception e) {
				response.setError(4358,
						"MCP036E0204: Unexpected error getting feature reference for "+fr
						);
				MqLogger.getInternalLogger().log(Level.WARNING,
						response.getErrorMessage(),e);

				return "featureNotFound";
			}
		}

		// Second pass: compare every remaining entry with what is installed locally and collect
		// the ones that must not be reinstalled; they are removed after the loop so the list is
		// not changed while it is being iterated.
		ArrayList<FeatureEntry> skipped = new ArrayList<FeatureEntry>();
		try {
			scan = features.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				String localVersion = fr.getInstalledVersion();
				// Entries that skipped the version check in the first pass, or whose resolved
				// version was null, get their local version resolved here.
				if (localVersion==null){
					localVersion = resolveFeatureVersion(fr.getFeatureId(),EclipseRuntime.getInstalledFeatureVersion(fr.getFeatureId()));
				}
				if (localVersion!=null){
					fr.setInstalledVersion(localVersion);
					fr.appendXmlElement("installedVersion",localVersion);

					IFeatureReference match = EclipseRuntime.findInstalledFeature(
							fr.getFeatureId());

					// A feature that is configured but not found as installed is still accepted as
					// the local copy, so its site path can be recorded.
					if (match==null){
						match = EclipseRuntime.findConfiguredFeature(
								fr.getFeatureId());
					}

					if (match!=null){
						// The entry's description is set to the path of the site that holds the
						// local copy.
						fr.setDescription(EclipseRuntime.getSitePath(match.getSite()));
					} else {
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036M0209: Local feature "+fr.getFeatureId()+
									" detected as version "+localVersion+
									" but local feature reference cannot be resolved. " +
									"Will attempt to reinstall.");

						// maybe the user wiped something out of the eclipse folder
						// or plugins just got messed up.
						continue;
					}

					int comp = fr.compareInstalledVersion();

					// Decision table: installed newer with downgrade allowed goes ahead; installed
					// newer without it, or equal, is skipped and reported; installed older goes
					// ahead as an update.
					if (allowDowngrade && comp>0){
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036M0214: Feature "+fr.getFeatureId()+
								" is already installed as version "+localVersion+
								". Attempting to downgrade to "+fr.getVersion()
									);
					} else if(comp>=0){
						// install will not be attempted.
						String messageNoun = " greater than ";

						if (comp>0){
							fr.appendXmlElement("installSkipped", "newerVersionAlreadyInstalled");
						} else {
							fr.appendXmlElement("installSkipped", "versionAlreadyInstalled");
							messageNoun = " equal to ";
						}

						String logMessage = "MCP036E0264: " +
								"Feature "+fr.getFeatureId()+
								" is already installed as version "+localVersion+
								", which is"+messageNoun+fr.getVersion()+
								"; reinstall will not be attempted.";
						// The skip reason is written to the response log as well as to the
						// internal log, so the caller can see why nothing was done.
						response.addLog(logMessage, null);
						MqLogger.getInternalLogger().log(Level.WARNING,
								logMessage);
						skipped.add(fr);
					} else {
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036M0244: Feature "+fr.getFeatureId()+
								"_"+localVersion+
								" is already installed. Attempting to update to "+fr.getVersion()
									);
					}
				}
			}
		} catch(Exception e){
			response.setError(4096,
					"MCP036E0248: Unexpected error getting installed features: "+
							RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,response.getErrorMessage(),e);
			return "failedCheckErrorCode";
		}

		scan = skipped.iterator();
		while(scan.hasNext()){
			FeatureEntry fr = scan.next();
			// Removal relies on FeatureEntry equality to find the same entry that was added to the
			// skipped list.
			features.remove(fr);
		}

		// When every entry was skipped this keyword is returned, even when the installed versions
		// were only equal to the requested ones.
		if (features.size()==0){
			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP036M0530: All features have already been installed.");
			return "newerVersionAlreadyInstalled";
		}
		/*
		 * now we have a list of features, matched with what is actually on
		 * the update site.
		 */
		try {
			// Third pass: verify every remaining feature's signatures and set its selected flag,
			// which later decides whether a provisioning install is tried at all.
			ProvisioningFeatureInstaller provisioningInstaller = new ProvisioningFeatureInstaller();
			IVerificationResult[] signatures=null;

			boolean allowInsecureInstall = false;
			scan = features.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				signatures = provisioningInstaller.verifyFeature(fr.getFeatureReference());

				// feelingsafe ends up as the selected flag, policyAllowed records that a client
				// policy permitted a result, and worstStatus keeps the last status examined for
				// the error text.
				boolean feelingsafe = false;
				int policyAllowed = 0;
				String worstStatus = "";

				// With installCert on, certificates from unrecognized signatures are imported;
				// once an import succeeds, verification is run again on each remaining step, and
				// the loop goes on over the refreshed results.
				if (autoImportCert && signatures!=null && signatures.length>0){
					boolean attemptVerify = false;

					for (int i=0; i<signatures.length; i++){
						if (ProvisioningFeatureInstaller.describeVerification(signatures[i])
								.equals("Unrecognized Signature")){
							MqLogger.getInternalLogger().log(Level.FINEST,
									"MCP036M0559: Installing certificates for "+
											fr.getFeatureId());
							if (ProvisioningFeatureInstaller.importCertificate(signatures[i])) attemptVerify = true;
						}
						if (attemptVerify==true){
							signatures=provisioningInstaller.verifyFeature(fr.getFeatureReference());
						}
					}
				}

				// Without verification results there is nothing to check, so the feature counts as
				// safe only when signature checking is switched off.
				if (signatures==null || signatures.length==0){
					// without results there is no signature to check
					feelingsafe=!sigCheck;

					MqLogger.getInternalLogger().log(Level.WARNING,
						"MCP036M0205: Feature "+fr.getFeatureId()+
						" had no verification results",provisioningInstaller.getLastException());

				} else {
					String status=null;
					// A recognized result sets safe; a result the client policy allows sets safe
					// to allowClientOverride and moves on; any other result ends the loop as
					// unsafe. For example, [Signed and Recognized, Not Signed with the unsigned
					// policy ALLOW] and allowClientOverride false give safe false and
					// policyAllowed 1.
					for (int i=0;i<signatures.length; i++){
						status = ProvisioningFeatureInstaller.describeVerification(signatures[i]);
						worstStatus = status;

						if (status.equals("Signed and Recognized")){
							feelingsafe = true;

							MqLogger.getInternalLogger().log(Level.FINEST,
								"MCP036M0211: Feature "+fr.getFeatureId()+
								" is signed with a recognized signature");

						} else {
							boolean policySaysToEvenTryThis = false;
							if (status.equals("Unrecognized Signature")){
								// The client policy preference must equal ALLOW exactly; any other
								// value lets this result fall through to the unsafe case below.
								policySaysToEvenTryThis=
									ProvisioningFeatureInstaller.getPolicyPreference(
											"UNTRUSTED_SIGNATURE_POLICY")
											.equals("ALLOW");
								if (policySaysToEvenTryThis){
									feelingsafe=allowClientOverride;
									policyAllowed=1;
									MqLogger.getInternalLogger().log(Level.FINEST,
										"MCP036M0215: Feature "+fr.getFeatureId()+
										" is NOT signed with a recognized signature, but Notes policy allows the install");
									continue;
								}
							}
							if (status.equals("Not Signed")){
								policySaysToEvenTryThis=
									ProvisioningFeatureInstaller.getPolicyPreference(
											"UNSIGNED_PLUGIN_POLICY")
											.equals("ALLOW");
								if (policySaysToEvenTryThis){
									feelingsafe=allowClientOverride;
									policyAllowed=1;
									MqLogger.getInternalLogger().log(Level.FINEST,
										"MCP036M0219: Feature "+fr.getFeatureId()+
										" is NOT signed at all, but Notes policy allows the install");
									continue;
								}
							}
							if (status.equals("Certificate Expired")){
								policySaysToEvenTryThis=
									ProvisioningFeatureInstaller.getPolicyPreference(
											"EXPIRED_SIGNATURE_POLICY")
											.equals("ALLOW");
								if (policySaysToEvenTryThis){
									feelingsafe=allowClientOverride;
									policyAllowed=1;
									MqLogger.getInternalLogger().log(Level.FINEST,
										"MCP036M0223: Feature "+fr.getFeatureId()+
										" has an expired signature, but Notes policy allows the install");
									continue;
								}
							}

							// a result the policy does not allow decides, whatever the others are
							worstStatus = status;
							feelingsafe = false;
							break;
						}
					}
				}

				// An unsafe feature fails the whole request when checkSignature is true; otherwise
				// only the first such feature is logged and added to the response log.
				if (feelingsafe==false){
					if (sigCheck){
						response.setError(
								4359,
								"MCP036E0363: Feature "+fr.getFeatureId()+
								" had an invalid signature: "+worstStatus
									);
						MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP036E0363: Feature "+fr.getFeatureId()+
								" had an invalid signature: "+worstStatus,provisioningInstaller.getLastException());

						return "signatureError";
					} else {
						// I will allow it later if necessary.
						// Just throw a warning if not already done
						if (!allowInsecureInstall){
							MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036M0367: Invalid signature: "+worstStatus+
								"; continuing because checkSignature=false",provisioningInstaller.getLastException()
									);
							// do this only once
							String logMessage = "MCP036M0367: Invalid signature: "+worstStatus+
								"; continuing because checkSignature=false";
							response.addLog(logMessage, null);
							allowInsecureInstall=true;
						}
					}

					// Without a policy allowance and without a progress dialog, a batch install is
					// stopped, while other install types leave the feature unselected so that only
					// the Eclipse path can install it; with either one present the feature is
					// marked safe.
					if (policyAllowed==0 && !progress){
						if (installType.equalsIgnoreCase("provisioningBatch")){ 
							response.setError(
								4359,
								"MCP036E0370: Batch install exiting because feature "+fr.getFeatureId()+
								" had an invalid signature: "+worstStatus
									);
							MqLogger.getInternalLogger().log(Level.WARNING,
									response.getErrorMessage(),provisioningInstaller.getLastException());

							return "signatureError";
						}
					} else {
						feelingsafe = true;
					}
				}

				// Features that are not selected are not offered to the provisioning installer in
				// the install loop.
				fr.setSelected(feelingsafe);
			}
		} catch(Exception e){
			response.setError(
					4359,
					"MCP036E0374: Unexpected error checking signatures: "+
						RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,response.getErrorMessage(),e);
			return "failedCheckErrorCode";
		}

		// try uninstall, then install

		if (features.size()>1){
			String featureReport = "Features to install: ";
			scan = features.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				featureReport += "\n"+fr;
			}
			MqLogger.getInternalLogger().log(Level.FINEST,featureReport);
		}

		// A test run returns installed after every check has passed but before anything on disk is
		// changed.
		if(RequestValueReader.getBoolean(request, "testOnly", false)){
			MqLogger.getInternalLogger().log(Level.FINEST,"Install test only. Exiting");
			return "installed";
		}

		// Installs need the workspace install site; without it the request is rescheduled through
		// RequestValueReader.scheduleRetry and nothing is installed.
		IConfiguredSite workspaceSite = EclipseRuntime.findWorkspaceSite();
		if (workspaceSite==null){
			RequestValueReader.scheduleRetry(request, response, 20000L, 5,
					"Workspace not ready, plugin install halted."
					);

			return "retryLater";
		}

		String lastId=null;
		try {
			// With the restart prompt allowed and several features to install one at a time,
			// activity tracking stays off until the last feature, where it is set back to
			// restartPrompt, so the prompt is not triggered part way through the sequence.
			if (restartPrompt && features.size()>1
					&& installType.equalsIgnoreCase("provisioningBatch")==false
				){
				// don't restart immediately
				EclipseRuntime.getInstance().setActivityTracking(false);
			} else {
				// attempt to prompt
				EclipseRuntime.getInstance().setActivityTracking(restartPrompt);
			}

			WidgetInstaller widget = new WidgetInstaller();
			widget.setProvisioningEnabled(progress);
			widget.setRefreshWorkbench(refreshWorkbench);

			ProvisioningFeatureInstaller provisioningInstaller = new ProvisioningFeatureInstaller();
			provisioningInstaller.setShowProgressDialog(progress);

			FeatureInstaller fi = new FeatureInstaller();

			boolean batchInstalled = false;
			Exception batchException = null;

			String actualInstallType = null;

			// A batch install hands every feature to a single call, and the first entry alone
			// decides whether the widget installer or the provisioning installer is used; a failed
			// batch stops the request.
			if (installType.equalsIgnoreCase("provisioningBatch")){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036E0645: Batch provisioning "+features.size()+" features");

				actualInstallType = "provisioningBatch";

				if (features.get(0).isInstallAsWidget()){
					batchInstalled = widget.installFeatures(features,
							RequestValueReader.getString(request, "featureName", ""),true);
					batchException = widget.getError();
				} else {
					batchInstalled = provisioningInstaller.installFeatures(features);
					batchException = provisioningInstaller.getLastException();
				}
				if (!batchInstalled){
					response.setError(4096,
							"MCP036E0658: Failed to batch install features at "+
									updateSite);
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(),batchException);

					return "failedCheckErrorCode";
				}
			}

			// The loop below runs for batch installs too, then only to reset tracking on the last
			// entry and to report every feature.
			int count = 0;
			String lastVersion=null;
			String lastWidgetName=null;
			boolean lastInstallAsWidget=false;
			scan = features.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				lastId = fr.getFeatureId();
				lastVersion = fr.getVersion();
				lastWidgetName = fr.getFeatureName();
				lastInstallAsWidget = fr.isInstallAsWidget();

				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M0380: Attempting to install "+
						lastId+"_"+lastVersion+
						" as "+installType);

				count++;
				if (count==features.size()){
					EclipseRuntime.getInstance().setActivityTracking(restartPrompt);
				}

				// After a successful batch every entry starts as installed, so neither single
				// install path is tried again for it.
				boolean installed = batchInstalled;
				Exception lastException = batchException;

				// Fallback chain: a provisioning install is tried for selected features unless the
				// type is eclipseOnly, and an Eclipse install is tried when nothing succeeded yet
				// unless the type is provisioningOnly. For example, with provisioningOrEclipse a
				// failed provisioning install falls through to the Eclipse path.
				if (installed){
					// batch install was successful.
				} else if (fr.isSelected() && installed==false
						&& !installType.equalsIgnoreCase("eclipseOnly")){
					actualInstallType="provisioning";

					if (lastInstallAsWidget){
						installed = widget.installFeature(lastId,lastVersion,
								lastWidgetName,updateSite,true);
						lastException = widget.getError();
					} else {
						// Any widget registration for the feature is removed before the
						// provisioning install; the result of that removal is not checked.
						widget.uninstallFeature(lastId, false);
	
						installed = provisioningInstaller.installFeature(lastId, lastVersion, updateSite);
						lastException = provisioningInstaller.getLastException();
					}
					
					if (lastException!=null){
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036E0252: Error provisioning feature "+
								lastId+"_"+lastVersion+
								" at "+
								updateSite,lastException);
					}
				} else if (fr.isSelected()==false && installed==false && installType.equalsIgnoreCase("provisioningOnly")){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E0254: Cannot install feature "+
							lastId+"_"+lastVersion+
							" because the signature is invalid");
				}

				if (installed==false && !installType.equalsIgnoreCase("provisioningOnly")){
					actualInstallType="eclipse";

					// Before an Eclipse install the existing copy is removed from its own site;
					// whether that site path contains "workspace" decides which protection rules
					// isProtectedFeature applies.
					IFeatureReference existingVersion = EclipseRuntime.findInstalledFeature(lastId);
					String oldPath = null;
					if (existingVersion!=null) oldPath = EclipseRuntime.getSitePath(existingVersion.getSite());
					if (existingVersion!=null){
						if (isProtectedFeature(existingVersion,
								oldPath.toLowerCase().contains("workspace"))
								){
							MqLogger.getInternalLogger().log(Level.WARNING,
									"MCP036E0292: Existing version of plugin is a protected feature ID and will not be uninstalled");
						} else {
							boolean uninstalled=fi.uninstall(lastId, null, oldPath);
							if (!uninstalled || fi.getLastError()!=null){
								String errorText = "MCP036E0300: Existing version of plugin could not be uninstalled";
								MqLogger.getInternalLogger().log(Level.WARNING,errorText,fi.getLastError());
								// With ignoreUninstallErrors false, a failed removal of the old
								// copy stops the request before the new version is installed.
								if (!continueOnError){
									response.setError(4361, errorText);
									return "failedCheckErrorCode";
								} else {
									response.addLog(errorText, null);
								}
							} else {
								MqLogger.getInternalLogger().log(Level.FINE, "MCP036M0302: Eclipse uninstall of existing feature successful");
							}

							// get the widget, if any
							widget.uninstallFeature(lastId,true);
						}
					}

					MqLogger.getInternalLogger().log(Level.FINE,
							"MCP036M0259: Attempting Eclipse install."
							);

					if (lastInstallAsWidget){
						installed = widget.installFeature(lastId,lastVersion,
								lastWidgetName,updateSite,false);
						lastException = widget.getError();
					} else {
						installed = fi.install(lastId, lastVersion, updateSite);
						lastException = fi.getLastError();
					}
				}

				if (installed){
					fr.appendXmlElement("installType", actualInstallType);
					// Marks the runtime as shutting down; the restartPrompt and isRestartRequired
					// actions read this flag.
					EclipseRuntime.getInstance().setShuttingDown(true);
					MqLogger.getInternalLogger().log(Level.FINE,
							"MCP036M0267: Successfully installed feature "+
							lastId+"_"+lastVersion+" from "+updateSite
							);

					// Every installed feature adds its XML, holding the version elements and the
					// install type gathered above, to the response.
					response.appendText(fr.toXml());
				} else {
					response.setError(4096,
							"MCP036E0271: Failed to install feature "+
									lastId+"_"+lastVersion+
									" at "+
									updateSite
									);
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E0271: Failed to install feature "+
							lastId+"_"+lastVersion+
							" at "+
							updateSite,lastException);

					// The first failed feature ends the loop; features already installed in this
					// call are not rolled back.
					return "failedCheckErrorCode";
				}
			}
		} catch(Exception e){
			response.setError(4096,
					"MCP036E0279: Error installing feature "+
						lastId+
						" at "+
						updateSite+
						": "+
						RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E0279: Error installing feature "+
							lastId+
							" at "+
							updateSite,e);
			return "failedCheckErrorCode";
		}

		// The message queue is held while the installed features are activated and is resumed
		// afterwards, since activation errors, including Throwables, are caught and only logged.
		if (refreshWorkbench){
			Activator.getInstance().suspendMessageQueue();
			try {
				EclipseRuntime.activateFeatures(features);
			} catch (Throwable t){
				MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036M0650: error applying batch changes",t);
			}
			Activator.getInstance().resumeMessageQueue();

			WorkbenchSidebar.updateSidebar();
		}
		
		return "installed";
	}

	/**
	 * Replaces or installs a single OSGi bundle from a local jar; returns true only when
	 * updateBundle reports no error, and every failure is written into the response.
	 */
	private static boolean updatePlugin(ActionRequest request, XmlResponse response){
		String pID = request.getPayloadValue("pluginID");
		String jarPath = request.getPayloadValue("newJarLocation");

		// Both payload values must be non-empty; this check runs before the try block.
		if (pID.length()==0 || jarPath.length()==0){
			response.setError(4099,
					"MCP036E0292: Action parameters 'pluginID' and 'newJarLocation' are both required");
			
			return false;
		}

		try {
			File f = new File(jarPath);
			// The jar must already exist on the local file system, since it is opened or installed
			// by path.
			if (!f.exists()){
				response.setError(4103,
						"MCP036E0299: File at newJarLocation cannot be found");
				return false;
			}

			// Bundle errors come back as a value rather than being thrown, so they can be turned
			// into a response error with their message.
			Throwable updateError = updateBundle(pID,jarPath);
			if (updateError == null) return true;

			response.setError(4355,
					"MCP036E0307: Error updating plugin: "+updateError.getMessage());
			
			return false;
		} catch (Exception e){
			response.setError(
					4096,
					"MCP036E0314: Error installing bundle "+pID+ " at "+jarPath +
					": "+RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E0314: Error installing bundle "+pID+ " at "+jarPath,e);
		}

		return false;
	}

	/**
	 * Scans every installed bundle and returns the first whose symbolic name equals pID exactly,
	 * with case counting, or null when none does.
	 */
	public static Bundle findBundleBySymbolicName(String pID){
		Bundle[] bundles = Activator.getBundleContext().getBundles();

		for(int i=0; i<bundles.length; i++){
			if (bundles[i].getSymbolicName().equals(pID)){
				return bundles[i];
			}
		}

		return null;
	}

	/**
	 * SneakyThrows lets the checked bundle exceptions from install, update and start escape
	 * without being declared; updateBundle catches them as Exception.
	 */
	@SneakyThrows
	private static String installBundle(String jarPath) {
		String retVal = null;

		// The jar path itself is used as the bundle location; the new bundle is then updated and
		// started straight away.
		Bundle b = Activator.getBundleContext().installBundle(jarPath);
		if (b!=null){
			b.update();
			b.start();

			try {
				// The right shelf is redrawn so that any view the bundle contributes appears;
				// failures such as having no active window are ignored.
				getRightShelfPage().getControl().update();
			} catch (Exception e){
			}

			retVal = b.getSymbolicName();
		}

		return retVal;
	}

	/**
	 * Returns null on success or the last error seen. An existing bundle is stopped, updated from
	 * the jar stream and started again; a bundle not yet installed is installed from the path.
	 */
	private static Throwable updateBundle(String pID, String jarPath){
		Throwable updateError = null;
		try {
			Bundle b = findBundleBySymbolicName(pID);
			if (b!=null){
				// stop the plugin
				try {
					// A failed stop is only logged, so the update is still tried on a running
					// bundle.
					b.stop();
				} catch (Exception e){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036M0406: Error stopping bundle: "+pID,e);
				}

				try{
					FileInputStream fis = new FileInputStream(jarPath);
					try {
						b.update(fis);
					} catch (Exception e){
						MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP036E0415: Error updating bundle from: "+jarPath,e);
						updateError = e;
					} finally {
						// The stream is closed in finally whether or not the update threw.
						fis.close();
					}
				} catch(Exception e){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E0423: Error opening bundle at: "+jarPath,e);
					updateError = e;
				}

				// The bundle is started again even when the update failed, so it is not left
				// stopped with its old code.
				b.start();
				try {
					getRightShelfPage().getControl().update();
				} catch (Exception e){
				}
			} else {
				// not installed yet: install it as a new bundle
				installBundle(jarPath);
			}
		} catch (Exception e){
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E0437: Error updating bundle: "+pID,e);
			updateError = e;
		}

		return updateError;
	}

	/**
	 * Adapts the active workbench window to a shelf-page window and returns its RIGHT page. With
	 * no active window or no adapter this fails, which is why each caller wraps it in a catch that
	 * ignores errors.
	 */
	private static ShelfPage getRightShelfPage() {
		// Get the current adapter manager
		IAdapterManager am = Platform.getAdapterManager();
		// Get the current window if calling from commands
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Try for a window with shelf pages adapter
		IWorkbenchWindowWithShelfPages windowPages = 
			am.getAdapter(window, IWorkbenchWindowWithShelfPages.class);
		// Get the right shelf
		return windowPages.getShelfPage("RIGHT");
	}

	/**
	 * Schedules a background restart job; always returns true, and creation errors are reported
	 * only through the response. The restart-required flag is added to the response first.
	 */
	private static boolean scheduleRestartPrompt(ActionRequest request, XmlResponse response){
		int suspendButtonMinutes = RequestValueReader.getInt(request, "waitButtonMinutes", 5);
		// Negative request values are clamped to zero, so the wait-button minutes and the delay
		// cannot be below 0.
		suspendButtonMinutes = Math.max(suspendButtonMinutes, 0);

		boolean onlyIfRequired = RequestValueReader.getBoolean(request, "onlyIfRequired", false);
		
		int delaySeconds = RequestValueReader.getInt(request, "delaySeconds", 30);
		delaySeconds = Math.max(delaySeconds, 0);

		boolean isRestartRequired = EclipseRuntime.getInstance().isShuttingDown();

		response.appendElement("isRestartRequired", Boolean.toString(isRestartRequired));

		// With onlyIfRequired and no pending restart, nothing is scheduled and the request still
		// counts as a success.
		if (onlyIfRequired && isRestartRequired==false){
			String message = "MCP036M0755: Restart is not required. Not prompting.";

			// objective is just to update _if_ needed, so consider this a successful result
			response.addLog(message, null);
			MqLogger.getInternalLogger().log(Level.FINE,
					message);
			return true;
		}

		try {
			RestartJob job = new RestartJob();
			job.setUser(false);
			// After the clamp both branches store the same number; a value of 0 reaches the job as
			// 0.
			if(suspendButtonMinutes > 0){
				job.setProperty(RestartJob.waitTimeKey, suspendButtonMinutes);
			} else {
				job.setProperty(RestartJob.waitTimeKey, 0);
			}

			// give a one second buffer to ensure the call that triggered this returns before the job starts
			job.schedule((delaySeconds+1)*1000);
			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP036M0765: Restart prompt scheduled in "+delaySeconds+" seconds");
		} catch (Exception e){
			response.setError(
					4096,
					"MCP036E0765: Unknown exception creating restart prompt: "+
					RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E0765: Unknown exception creating restart prompt",e);
		}

		return true;
	}

	/**
	 * Reports the restart flag and the elapsed shutdown time from the runtime; always returns
	 * true, and errors go into the response.
	 */
	private static boolean reportRestartStatus(XmlResponse response){
		try {
			response.appendElement("isRestartRequired", Boolean.toString(EclipseRuntime.getInstance().isShuttingDown()));
			response.appendElement("elapsedTime", Long.toString(EclipseRuntime.getInstance().getShutdownElapsedTime()));
		} catch (Exception e){
			response.setError(
					4096,
					"MCP036E0809: Unknown exception getting restart required: "+
					RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E0809: Unknown exception getting restart required",e);
		}

		return true;
	}
	
	/**
	 * Reconciles the version found on disk with the configured version and returns the one to
	 * compare against, or null when the feature should be reinstalled. Both null gives null; disk
	 * only is kept only when a widget exists; configured only is kept when it does not fit this
	 * environment or holds only fragments; both present and different keeps the configured version
	 * if that version can be found.
	 */
	private static String resolveFeatureVersion(String fID,String winningVersion){
		String configuredVersion = null;
		IFeatureReference feat = EclipseRuntime.findConfiguredFeature(fID);

		if (feat!=null){
			configuredVersion = EclipseRuntime.getFeatureVersionString(feat);
		}

		if (winningVersion==null && configuredVersion==null){
			return null;
		}

		// This branch is reached only with a configured version, so feat is not null here.
		if (winningVersion==null){
			// configured, but not on disk
			
			FeatureInstaller fi = new FeatureInstaller();
			// A non-null warning means the feature does not fit this OS or user environment, so
			// its missing files are expected and the configured version is kept.
			String versionWarning = fi.checkEnvironment(feat);
			if (versionWarning!=null){// not for this platform
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1194: Feature is configured but doesn't match the OS user environment. "+
						versionWarning);
				return configuredVersion;
			}

			try {
				// check to see if it's a fragment
				IFeature feature = feat.getFeature(new NullProgressMonitor());
				IPluginEntry pl[] = feature.getPluginEntries();

				int frags=0;
				for (int i=0; i<pl.length; i++){
					if (pl[i].isFragment()) frags++;
				}

				// A feature whose plugin entries are all fragments keeps its configured version;
				// with no plugin entries at all, both counts are zero and it is treated the same
				// way.
				if (frags==pl.length){
					// all plugin entries are fragments
					MqLogger.getInternalLogger().log(Level.FINE,
							"MCP036M1180: feature "+fID+
							" is a fragment, using configured version.");
					return configuredVersion;
				}
			} catch (Exception e){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1185: error checking fragments for "+fID,e);
			}

			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP036M1202: feature "+fID+
					" is configured but not installed. We will attempt to reinstall.");

			return null;
		}

		if (configuredVersion==null){
			// installed or old info, but not configured
			ToolboxWidgetManager tbw = new ToolboxWidgetManager();

			// A feature found on disk but not configured counts as installed only when a toolbox
			// widget exists for that id and version.
			Object widget = tbw.findWidgetByFeature(fID,winningVersion);
			if (widget==null){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1215: feature "+fID+
						" was found but is not properly configured. We will attempt to reinstall.");
				return null;
			}

			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP036M1219: feature "+fID+
					" is not configured but is installed as a widget. " +
					"Reinstall will only be attempted if the widget version is older than "+
					winningVersion+".");
			
			return winningVersion;
		}

		if (configuredVersion.equals(winningVersion)){
			// both the same, search is as expected
		} else {
			// When the versions differ, the configured version wins only if a feature of that
			// exact version is found. For example, disk 1.0.0 and configured 1.1.0 with 1.1.0
			// found gives 1.1.0; if 1.1.0 is not found the result is null.
			IFeatureReference feature = EclipseRuntime.findFeatureByVersion(fID, configuredVersion);
			if (feature==null){
				// neither match
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1234: feature "+fID+
						" was found as version "+winningVersion+
						" but configured as version "+configuredVersion+
						" and neither are correct. We will attempt to reinstall.");
				return null;
			} else {
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1242: feature "+fID+
						" was found as version "+winningVersion+
						" but configured as version "+configuredVersion+
						". Version "+configuredVersion+
						" will be used for comparison."
						);
			}
		}

		return configuredVersion;
	}
	
	/**
	 * Removes the features a request names from local install sites and returns uninstalled,
	 * partiallyFailed, failed, featureNotFound, retryLater or failedCheckErrorCode. Unlike
	 * installFeatures it goes on after a single feature fails and reports the count of failures at
	 * the end.
	 */
	private String uninstallFeatures(ActionRequest request, XmlResponse response){
		// The uninstall type defaults to provisioningOnly, so an Eclipse uninstall is tried only
		// when the request names another type.
		String uninstallType = RequestValueReader.getString(request, "uninstallType", "provisioningOnly");

		boolean progress = RequestValueReader.getBoolean(request, "displayProgress", false);
		boolean restartPrompt = RequestValueReader.getBoolean(request, "allowRestartPrompt", true);
		boolean refreshWorkbench = RequestValueReader.getBoolean(request, "enableImmediately", false);

		boolean searchFramework = RequestValueReader.getBoolean(request, "searchFramework", false);

		FeatureListLoader flist = new FeatureListLoader();
		// By default only the workspace site is searched; searchFramework replaces this with every
		// configured site of the current local configuration.
		IConfiguredSite[] sourceSites = new IConfiguredSite[]{
			EclipseRuntime.findWorkspaceSite()
		};
		ArrayList<FeatureEntry> features = null;
		try {
			if (searchFramework){
				sourceSites = SiteManager.getLocalSite().getCurrentConfiguration()
				.getConfiguredSites();

				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1362: checking workspace AND framework directories for feature matches");
			} else {
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1364: only checking workspace directory for feature matches");
			}

			// Checking whether a site can be written only logs a warning; an uninstall is still
			// tried on a site that reports an error.
			for (IConfiguredSite site : sourceSites){
				String sitePath = null;
				try {
					sitePath = EclipseRuntime.getSitePath(site.getSite());
					IStatus isCapable = site.verifyUpdatableStatus();
					if (isCapable.getSeverity()==IStatus.ERROR){
						MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP036M1374: WARNING install location "+sitePath+
								" might not allow uninstalls: "+
								isCapable.getMessage()
								);
					}
				} catch (Exception e){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E1378: Error checking install location "+sitePath+
							" for uninstall access",e);
				}
			}

			features = flist.loadFromConfiguredSites(request, sourceSites);
			Exception e = flist.getError();

			// An empty list with a loader error is a failure, while an empty list without one is
			// an ordinary featureNotFound result.
			if (features==null || features.size()==0){
				if (e!=null){
					response.setError(4362,
							"MCP036E1383: Error creating multi feature list: "+
								RequestValueReader.describeError(e));
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(),e);
					return "failedCheckErrorCode";
				} else {
					String message = "MCP036M1385: No matching features found";
					response.addLog(message, null);
					MqLogger.getInternalLogger().log(Level.FINE,
							message);
					return "featureNotFound";
				}
			} else if (e!=null){
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP036M1390: Non-fatal error parsing multi features",e);
			}
		} catch(Exception e){
			response.setError(4362,
					"MCP036E1395: Unexpected error getting feature references: "+
						RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(),e);
			return "failedCheckErrorCode";
		}

		ArrayList<FeatureEntry> matchedFeatures = new ArrayList<FeatureEntry>();

		// With regex selection the loaded entries are used as they are, in reversed order.
		// Otherwise every site's references are matched against the request entries, and a new
		// entry is built from each matching reference so that site and version come from the
		// installed feature.
		if (flist.getSelection().equals("regex")){ 
			matchedFeatures=features;
			Collections.reverse(features);
		} else {
			for (IConfiguredSite site : sourceSites){
				try {
					IFeatureReference[] refs = FeatureListLoader.getSiteFeatures(site);
					for (IFeatureReference ref : refs){
						Iterator<FeatureEntry> scan = features.iterator();
						while(scan.hasNext()){
							FeatureEntry fr = scan.next();
							if (fr.matchesReference(ref)){
								FeatureEntry activeEntry = new FeatureEntry(ref);
								matchedFeatures.add(activeEntry);

								MqLogger.getInternalLogger().log(Level.FINE,
										"MCP036M1412: found feature "+activeEntry.getFeatureId()+" at "+activeEntry.getSite());
							}
						}
					}
				} catch (Exception e) {
					response.setError(4362,
							"MCP036E1418: Unexpected error resolving feature references from "+
								site+": "+
								RequestValueReader.describeError(e));
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(),e);
					return "failedCheckErrorCode";
				}
			}
		}

		// The workspace site must exist before filtering, because filterUninstallable reads its
		// path.
		if (EclipseRuntime.findWorkspaceSite()==null){
			RequestValueReader.scheduleRetry(request, response, 20000L, 5,
					"Workspace not ready, plugin uninstall halted."
					);

			return "retryLater";
		}

		// Protected features and duplicate entries are dropped before anything is counted or
		// removed.
		matchedFeatures=filterUninstallable(matchedFeatures);

		if (matchedFeatures.size()==0){
			String message = "MCP036M1429: no matching features found. Uninstall will not be attempted.";
			response.addLog(message, null);
			MqLogger.getInternalLogger().log(Level.FINE,
					message);
			return "featureNotFound";
		} else if (matchedFeatures.size()>1){
			// With list selection, matches are put back into the order of the request, matching
			// ids without regard to case and skipping entries already added. Matched entries whose
			// id matches no request entry are not carried over.
			if (flist.getSelection().equals("list")){
				try {
					// order the features in the original request order
					ArrayList<FeatureEntry> ordered = new ArrayList<FeatureEntry>();
					Iterator<FeatureEntry> scan = features.iterator();
					while(scan.hasNext()){
						FeatureEntry one = scan.next();
						Iterator<FeatureEntry> scan2 = matchedFeatures.iterator();
						while(scan2.hasNext()){
							FeatureEntry two = scan2.next();
							if (one.getFeatureId().equalsIgnoreCase(two.getFeatureId()) &&
									!ordered.contains(two)){
								ordered.add(two);
							}
						}
					}
					matchedFeatures=ordered;
				} catch (Exception e){
					MqLogger.getInternalLogger().log(Level.WARNING,
							"MCP036E1440: Error sorting feature references",e);
				}
			}

			String uninstallList = "Features to uninstall: ";
			Iterator<FeatureEntry> scan = matchedFeatures.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				uninstallList += "\n"+fr;
			}
			MqLogger.getInternalLogger().log(Level.FINEST,uninstallList);
		}

		// A test run stops after matching and filtering, and reports installed even though this is
		// an uninstall.
		if(RequestValueReader.getBoolean(request, "testOnly", false)){
			MqLogger.getInternalLogger().log(Level.FINEST,"Install test only. Exiting");
			return "installed";
		}

		// count is the number of features attempted and failedCount the number that failed;
		// together they decide the final result.
		int count = 0;
		int failedCount = 0;
		String errorMessage = "";

		String lastId=null;
		try {
			// As for installs, tracking stays off while several features are removed one at a time
			// and is set back to restartPrompt on the last one.
			if (restartPrompt && matchedFeatures.size()>1
					&& uninstallType.equalsIgnoreCase("provisioningBatch")==false
				){
				// don't restart immediately
				EclipseRuntime.getInstance().setActivityTracking(false);
			} else {
				// attempt to prompt
				EclipseRuntime.getInstance().setActivityTracking(restartPrompt);
			}

			WidgetInstaller widget = new WidgetInstaller();
			widget.setProvisioningEnabled(progress);
			widget.setRefreshWorkbench(refreshWorkbench);

			ProvisioningFeatureInstaller provisioningInstaller = new ProvisioningFeatureInstaller();
			provisioningInstaller.setShowProgressDialog(progress);

			FeatureInstaller fi = new FeatureInstaller();

			boolean batchRemoved = false;
			Exception batchException = null;

			String actualInstallType = null;

			// A batch removal passes every matched feature to the widget installer in a single
			// call; a failed batch ends the request.
			if (uninstallType.equalsIgnoreCase("provisioningBatch")){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036E1485: Batch provisioning "+matchedFeatures.size()+" features");

				actualInstallType = "provisioningBatch";

				batchRemoved = widget.uninstallFeatures(matchedFeatures);
				batchException = widget.getError();

				if (!batchRemoved){
					response.setError(4096,
							"MCP036E1493: Failed to batch uninstall features");
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(),batchException);

					return "failedCheckErrorCode";
				}
			}

			String lastVersion=null;
			String lastSite=null;
			Iterator<FeatureEntry> scan = matchedFeatures.iterator();
			while(scan.hasNext()){
				FeatureEntry fr = scan.next();
				lastId = fr.getFeatureId();
				lastVersion = fr.getVersion();
				lastSite = fr.getSite();

				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1508: Attempting to remove "+
						lastId+"_"+lastVersion+
						" as "+uninstallType);

				count++;
				if (count==matchedFeatures.size()){
					EclipseRuntime.getInstance().setActivityTracking(restartPrompt);
				}

				boolean removed = batchRemoved;
				Exception lastException = batchException;

				if (removed){
					// batch uninstall successful
				} else if (removed==false
						&& !uninstallType.equalsIgnoreCase("eclipseOnly")){
					actualInstallType="provisioning";

					MqLogger.getInternalLogger().log(Level.FINE,
							"MCP036M1531: Attempting Provisioning uninstall of "+lastId);

					removed = widget.uninstallFeature(lastId,true);
					lastException = widget.getError();
					
					if (!removed){
						MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP036M1535: Provisioning uninstall of "+
								lastId+" failed",lastException);
					}
				}

				if (removed==false && !uninstallType.equalsIgnoreCase("provisioningOnly")){
					actualInstallType="eclipse";

					if (removed==false){
						MqLogger.getInternalLogger().log(Level.FINE,
								"MCP036M1543: Attempting Eclipse uninstall of "+lastId);
						removed = fi.uninstall(lastId, null, lastSite);
						lastException = fi.getLastError();

						// After an Eclipse uninstall succeeds, any widget registration for the
						// feature is removed as well.
						if (removed){
							// get the widget, if any
							widget.uninstallFeature(lastId,true);
						}
					}
				}

				if (removed){
					fr.appendXmlElement("uninstallType", actualInstallType);
					// Any successful removal sets the restart-required flag that the restart
					// actions read.
					EclipseRuntime.getInstance().setShuttingDown(true);
					MqLogger.getInternalLogger().log(Level.FINE,
							"MCP036M1552: Successfully uninstalled feature "+
							lastId+"_"+lastVersion+
							" from "+
							fr.getSite()
							);

					response.appendText(fr.toXml());
				} else {
					failedCount++;
					String thisMessage = "MCP036E1558: Failed to uninstall feature "+
					lastId+"_"+lastVersion+
					" at "+
					fr.getSite()+
					": "+
					RequestValueReader.describeError(lastException);
					MqLogger.getInternalLogger().log(Level.WARNING,
							thisMessage,lastException);

					// Failures are collected into a single message, one line per feature, and the
					// loop moves on to the next feature.
					errorMessage += thisMessage+" \n";
				}
			}
		} catch(Exception e){
			response.setError(4096,
					"MCP036E1571: Error uninstalling feature "+
						lastId+
						": "+
						RequestValueReader.describeError(e));
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E1571: Error uninstalling feature "+
							lastId,e);
			return "failedCheckErrorCode";
		}

		if (refreshWorkbench){
			WorkbenchSidebar.updateSidebar();
		}
		
		if (failedCount==0){
			return "uninstalled";
		}

		// Every attempt failing gives failed; some failing gives partiallyFailed with a different
		// error code. For example, 3 attempted and 1 failed gives partiallyFailed, while 3 of 3
		// failed gives failed.
		int errorCode = 4361;
		String result = "failed";
		if (failedCount<count){
			// partial success
			errorCode = 4364;
			result = "partiallyFailed";
		}

		response.setError(errorCode,errorMessage);

		return result;
	}
	
	/*
	 * drops protected features and duplicates
	 */
	private ArrayList<FeatureEntry> filterUninstallable(ArrayList<FeatureEntry> input){
		// The caller checks for a workspace site just before calling, so the anchor is expected to
		// be present here.
		IConfiguredSite anchor = EclipseRuntime.findWorkspaceSite();
		String localSitePath = EclipseRuntime.getSitePath(anchor.getSite());

		ArrayList<FeatureEntry> out = new ArrayList<FeatureEntry>();
		Iterator<FeatureEntry> scan = input.iterator();
		while(scan.hasNext()){
			FeatureEntry activeEntry = scan.next();

			// An entry belongs to the workspace site when its site string equals the workspace
			// site path exactly; this picks the narrower set of protection rules.
			boolean inWorkspaceSite = localSitePath.equals(activeEntry.getSite());

			if (isProtectedFeature(activeEntry.getFeatureReference(),inWorkspaceSite)){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036E1602: will not attempt uninstall of "+
								activeEntry.getFeatureId()+
								" because it might be a required component." 
								);
				continue;
			}
			
			// Duplicates are found with FeatureEntry equality, and the first occurrence keeps its
			// place in the output.
			if (!out.contains(activeEntry)) out.add(activeEntry);
		}

		return out;
	}
	
	/**
	 * Decides whether a feature must not be removed: a null reference or an unreadable identifier
	 * counts as not protected. The id is lowercased, a fixed feature id is protected everywhere,
	 * the workspace site protects only anchor ids, and any other site protects several platform
	 * namespace prefixes.
	 */
	private static boolean isProtectedFeature(IFeatureReference ref,boolean inWorkspaceSite){
		if (ref==null) return false;

		String id = null;

		try {
			id = ref.getVersionedIdentifier().getIdentifier().toLowerCase();
		} catch (Exception e){
			return false;
		}

		if (id.equals("com.drarono.marvelclient.feature")) return true;
		
		if (inWorkspaceSite){
			if (id.startsWith("com.ibm.rcp.site.anchor")) return true;
		} else {
			if (id.startsWith("com.ibm.")) return true;
			if (id.startsWith("org.eclipse.")) return true;
			if (id.startsWith("org.apache.")) return true;
			if (id.startsWith("org.osgi.")) return true;
			if (id.startsWith("javax.")) return true;
		}

		return false;
	}

	/**
	 * Sets https.cipherSuites to the default suites minus one DHE suite when the dhKeyFix startup
	 * preference is "1". It returns true only when it set the property itself, which tells execute
	 * whether to clear it afterwards.
	 */
	private static boolean configureDhKeyFix(){
		try {
			Activator.getInstance();
			String enablePref = Activator.getStartupPreference("dhKeyFix");
			if ("1".equals(enablePref)==false) return false;

			String s = System.getProperty("https.cipherSuites",null);
			// An existing cipher setting is left untouched and false is returned, so execute will
			// not clear it.
			if (s!=null){
				MqLogger.getInternalLogger().log(Level.FINE,
						"MCP036M1790: https ciphers already set: "+s);
				return false;
			}

			SSLSocketFactory sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();

			String[] supportedSuiteList = sslFactory.getDefaultCipherSuites();

			// use the default list without SSL_DHE_RSA_WITH_AES_256_CBC_SHA

			String chosenSuiteList = "";
			String comma = "";
			// Builds a comma-separated list without a trailing comma. For example, suites [A,
			// SSL_DHE_RSA_WITH_AES_256_CBC_SHA, B] give "A,B".
			for (String t : supportedSuiteList){
				if(!t.equals("SSL_DHE_RSA_WITH_AES_256_CBC_SHA")){
					chosenSuiteList += comma+t;
					comma=",";
				}
			}

			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP036M1805: https cipher list set");

			System.setProperty("https.cipherSuites", chosenSuiteList);

			return true;
		} catch (Throwable e){
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP036E1809: error setting https ciphers",e);

			return false;
		}
	}
}
