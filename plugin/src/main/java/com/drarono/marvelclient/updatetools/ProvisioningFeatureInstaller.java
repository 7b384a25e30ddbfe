package com.drarono.marvelclient.updatetools;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.ProvisioningService;
import com.ibm.rcp.provisioning.ProvisioningServiceFactory;
import com.ibm.rcp.provisioning.internal.core.PreferenceManager;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.actions.PreferencesAction;
import com.drarono.rpc.logging.MqLogger;

import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IVerificationResult;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.InstallMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

@SuppressWarnings({"deprecation", "nls"})
/**
 * This class is used to install or uninstall Eclipse plug-in features.
 */
public final class ProvisioningFeatureInstaller {

	private Exception lastException = null;
	private boolean showProgressDialog = true;
	private boolean pendingCheck = false;

	/**
	 * This method returns any error that occurred during the most recent (un)install, or null if no error occurred.
	 * 
	 * @return the last error that occurred; may be null
	 */
	public final Exception getLastException() {
		return lastException;
	}
	
	/**
	 * Sets whether or not prompting is suppressed.
	 * 
	 * @param value true to display progress dialogs; false to avoid prompts
	 */
	public final void setShowProgressDialog(boolean value) {
		showProgressDialog = value;
		if (value == false) {
			if (PreferencesAction.isManagedSetting("com.ibm.rcp.provisioning", "showProgressDialog")) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP145M0073: Provisioning preferences are managed, prompts may be displayed");
			}
		}
	}
	
	/**
	 * Installs a feature
	 * 
	 * @param id the id of the feature
	 * @param version the version of the feature
	 * @param site the site URL of the feature
	 * @return true if the feature was successfully installed; false if not
	 */
	public final boolean installFeature(String id, String version, String site) {
		lastException = null;
		String siteUrl = EclipseRuntime.toUrlString(site);
		ProvisioningRequest provReq = new ProvisioningRequest();
		provReq.setId(id);
		provReq.setVersion(version);
		provReq.setUrl(siteUrl);
		provReq.setMatch("perfect"); // $NON-NLS-1$
		provReq.setAction("install"); // $NON-NLS-1$
		provReq.setShared(false);
		ProvisioningRequest[] reqs = new ProvisioningRequest[]{provReq};
		IStatus resultStatus = runProvisioning(reqs, false);
		if(resultStatus.getSeverity() == IStatus.OK) {
			return true;
		}
		return false;
	}
	
	/**
	 * Installs a list of features
	 * 
	 * @param list an ArrayList of FeatureEntry objects
	 * @return true if the features were successfully installed; false if not
	 */
	public final boolean installFeatures(ArrayList list) {
		lastException = null;
		if (list.size() == 0) return true;
		
		String siteUrl = ((FeatureEntry)list.get(0)).getSite();
		siteUrl = EclipseRuntime.toUrlString(siteUrl);
		
		ProvisioningRequest[] provisioningRequests = new ProvisioningRequest[list.size()];

		// create a ProvisioningRequest object for each one to install: 
		
		for(int i=0; i<list.size(); i++) {
			FeatureEntry fe = (FeatureEntry)list.get(i);

			provisioningRequests[i] = new ProvisioningRequest();
			provisioningRequests[i].setId(fe.getFeatureId());
			provisioningRequests[i].setVersion(fe.getVersion());
			provisioningRequests[i].setUrl(siteUrl);
			provisioningRequests[i].setMatch("perfect"); // $NON-NLS-1$
			provisioningRequests[i].setAction("install"); // $NON-NLS-1$
			provisioningRequests[i].setShared(false);
		}
		IStatus resultStatus = runProvisioning(provisioningRequests, false);
		
		// if successful, return true:
		
		if(resultStatus.getSeverity() == IStatus.OK)
			return true;
		return false;
	}

	/**
	 * Runs a provisioning operation described by the supplied requests. 
	 * 
	 * @param provRequests the provisioning request(s)
	 * @param pendingCheck not used
	 * @return the status returned by the provisioning service
	 */
	@SuppressWarnings({ "null" })
	private IStatus runProvisioning(ProvisioningRequest[] provRequests, boolean pendingCheck) {

		// get the provisioning service:
		
		@SuppressWarnings("deprecation")
		ProvisioningService provisioningService = ProvisioningServiceFactory.getInstance();
        String prevProgressDialogPreference = "";
        boolean savedShowProgressDialog = true;

		// attempt to set the "showProgressDialog" preference:

		try {
            // save off the current value of the preference:

			prevProgressDialogPreference = PreferenceManager.getPreference("showProgressDialog");
            // save off the current value for comparison last:
            savedShowProgressDialog = PreferenceManager.getPreferenceBoolean("showProgressDialog", true);
            
            // set the preference on only if necessary:
            
			if (savedShowProgressDialog != showProgressDialog) {
				PreferenceManager.setPreference("showProgressDialog", showProgressDialog);
			}
		}
		catch(Exception ex) {
			// fine, we just won't alter the preference, that's not a disaster...
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0114: Error setting provisioning preference", ex);
		}

		// since we're about to do a long background operation that the user
		// won't be watching, reset this for plugin engine inactivity timeout:
			
		EclipseRuntime.getInstance().recordActivity();
		EclipseRuntime.getInstance().setAlwaysActive(true);

		IStatus resultStatus = Status.CANCEL_STATUS;
        
        try {
        	Method procMethod = provisioningService.getClass().getMethod("process", new Class[]{
        			ProvisioningRequest[].class,
        			IProgressMonitor.class,
        			boolean.class
        	});
        	resultStatus = (IStatus)procMethod.invoke(provisioningService, new Object[]{provRequests, new NullProgressMonitor(), Boolean.FALSE});
        }
        catch(NoSuchMethodException ex1) {
            // fall back to the two-argument form of process:
            try {
	        	Method procMethod = provisioningService.getClass().getMethod("process", new Class[]{
	        			ProvisioningRequest[].class,
	        			IProgressMonitor.class
	        	});
	        	resultStatus = (IStatus)procMethod.invoke(provisioningService, new Object[]{provRequests, new NullProgressMonitor()});
            }
            catch(Exception ex) {
    			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0150: Error calling process(2)", ex);
    			lastException = ex;
            }
        }
        catch(Exception ex) {
        	// process threw an unknown Exception:
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0155: Error calling process", ex);
			lastException = ex;
        }

        // restore the original value of the preference:
        
        try {
        	if (prevProgressDialogPreference != null && prevProgressDialogPreference.length() > 0) {
        		if (savedShowProgressDialog != showProgressDialog) {
        			PreferenceManager.setPreference("showProgressDialog", savedShowProgressDialog);
        		}
        	}
        	else {
        		PreferenceManager.removePreference("showProgressDialog");
        	}
        }
        catch(Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0169: Error resetting progress preference", ex);
        }

		EclipseRuntime.getInstance().recordActivity();
		EclipseRuntime.getInstance().setAlwaysActive(false);

        if(resultStatus != null && resultStatus.getSeverity() != IStatus.OK && lastException == null) {
			lastException = new Exception(
					"Provisioning status is not OK. Status code " + resultStatus.getCode() +
					"; severity " + resultStatus.getSeverity() + "; " + resultStatus.getMessage(),
					resultStatus.getException()
			);
			lastException.fillInStackTrace();
        }

		if(resultStatus.getCode() == -1) {
            // Reset for plugin engine inactivity timeout:
			EclipseRuntime.getInstance().recordActivity();
		}
		
        MqLogger.getInternalLogger().log(Level.FINE, "MCP145M0174: provisioning status returned " + resultStatus.getCode() + ": " + resultStatus.getMessage());

		return resultStatus;
	}

	/**
	 * Uninstalls the specified feature at its installed version
	 * 
	 * @param id the id of the feature
	 * @return true if successful; false if not
	 */
	public final boolean uninstallFeature(String id) {
		lastException = null;

		// get the installed version to be passed to the API:
		
		String installedVersion = EclipseRuntime.getInstalledFeatureVersion(id);
		if(installedVersion == null) {
			String msg = "MCP145M0188: feature " + id + " was not found. Provisioning uninstall will not be attempted.";
			MqLogger.getInternalLogger().log(Level.WARNING, msg);
			lastException = new Exception(msg);
			lastException.fillInStackTrace();
			return false;
		}

		// create the request object:
		
		ProvisioningRequest provRequest = new ProvisioningRequest();
		provRequest.setId(id);
		provRequest.setVersion(installedVersion);
		provRequest.setMatch("greaterOrEqual");
		provRequest.setAction("uninstall");
		ProvisioningRequest[] provisioningRequests = new ProvisioningRequest[]{provRequest};

		IStatus resultStatus = runProvisioning(provisioningRequests, false); // perform the operation

		// if successful, return true:
		
		if(resultStatus.getSeverity() == IStatus.OK)
			return true;
		else
			return false;
	}

	/**
	 * Uninstalls a number of features
	 * 
	 * @param featureList list of FeatureEntry objects
	 * @return true if successful; false if not
	 */
	public final boolean uninstallFeatures(ArrayList featureList) {
		lastException = null;
		ArrayList requestList = new ArrayList();
		String featureNames = "";
		for(int i=0; i<featureList.size(); i++) {
			FeatureEntry fe = (FeatureEntry)featureList.get(i);
			String version = EclipseRuntime.getInstalledFeatureVersion(fe.getFeatureId());
			// we only want to uninstall exactly the installed version:
			if(!fe.getVersion().equals(version)) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145M0201: " + fe.getFeatureId() + "_" + fe.getVersion() + " not found");
				continue;
			}
			ProvisioningRequest provisioningRequest = new ProvisioningRequest();
			provisioningRequest.setId(fe.getFeatureId());
			provisioningRequest.setVersion(fe.getVersion());
			provisioningRequest.setMatch("perfect");
			provisioningRequest.setAction("uninstall");
			requestList.add(provisioningRequest);
			featureNames += fe.getFeatureId() + "; ";
		}
		if(requestList.size() == 0) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP145M0204: Nothing to batch uninstall");
			return true;
		}
		
		MqLogger.getInternalLogger().log(Level.FINE, "MCP145M0208: Batch uninstall prepared for: " + featureNames);
		ProvisioningRequest[] provisioningRequests = (ProvisioningRequest[])requestList.toArray(new ProvisioningRequest[requestList.size()]);
		IStatus resultStatus = runProvisioning(provisioningRequests, false); // perform the operation
		if(resultStatus.getSeverity() == IStatus.OK)
			return true;
		else
			return false;
	}
	
	public final IVerificationResult[] verifyFeature(IFeatureReference featureRef) { 
		if(featureRef == null)
			return null;

		ArrayList results = new ArrayList();
		
		try {
			Feature feature; 
	
			feature = (Feature)featureRef.getFeature(new NullProgressMonitor());
	
			IFeatureContentProvider cp = feature.getFeatureContentProvider();
			IVerifier verifier = cp.getVerifier();
			
			InstallMonitor monitor = new InstallMonitor(new NullProgressMonitor());
			
			ContentReference[] archiveReferences = cp.getFeatureEntryArchiveReferences(monitor);

			for(int i=0; i<archiveReferences.length; i++) {
				IVerificationResult result = verifier.verify(feature, archiveReferences[i], false, monitor);
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145M0276: Signature verification of " + archiveReferences[i].getIdentifier() + " returned: " + describeVerification(result));
				if(result != null)
					results.add(result);
			}
				
			String colocationAffinityFeature = feature.getAffinityFeature();

			if(colocationAffinityFeature != null && colocationAffinityFeature.length() > 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0278: colocation affinity = " + colocationAffinityFeature);
			}
		}
		catch(Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0283: Error validating feature signature", ex);
			lastException = ex;
		}

		if(results.size() == 0) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0288: no validation results returned");
			return null;
		}
		
		return (IVerificationResult[])results.toArray(new IVerificationResult[results.size()]);
	}

	public static String describeVerification(IVerificationResult result) {
		String message = "";
		if (result != null) {
			int verificationCode = result.getVerificationCode();
			switch (verificationCode) {
			case IVerificationResult.TYPE_ENTRY_NOT_SIGNED:
				message = "Not Signed";
				break;
			case IVerificationResult.TYPE_ENTRY_CORRUPTED:
				message = "JAR File is Corrupted";
				break;
			case IVerificationResult.TYPE_ENTRY_SIGNED_RECOGNIZED:
				message = "Signed and Recognized";
				break;
			case IVerificationResult.TYPE_ENTRY_SIGNED_UNRECOGNIZED:
				message = "Unrecognized Signature";
				try {
					Certificate[] certificates = getCertificates(result);
					// no certificates, or a null first certificate, counts as not signed
					if((certificates == null) || (certificates.length == 0)) {
						message = "Not Signed";
					}
					else if(certificates[0] == null) { 
						message = "Not Signed"; 
	                }
				}
                catch (Exception e1) {
                	// keep the message set above
				}
				break;
			case IVerificationResult.TYPE_ENTRY_UNRECOGNIZED:
				message = "JAR File not Recognized";
				break;
			case IVerificationResult.VERIFICATION_CANCELLED:
				message = "Verification was Cancelled";
				break;
			case IVerificationResult.UNKNOWN_ERROR:
				message = "Unknown Error";
				break;
			case 9:
			case 10:
				message = "Certificate Expired";
				break;
			default:
				message = "Unknown Verification Code: " + verificationCode;
			}
		}
		return message;
	}
	
	/**
	 * Gets a policy preference value 
	 * 
	 * @param key the preference key
	 * @return the preference value
	 */
	public static String getPolicyPreference(String key) { 
		try {
			IPreferencesService prefService = Platform.getPreferencesService();
			return prefService.getString("com.ibm.rcp.security.update", key, "", null);
		}
		catch(Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0352: Error getting policy preference " + key, ex);
		}
		return "";
	}
	
	// The served update manager's IVerificationResult has no getCertificates(): its
	// JarVerificationResult keeps the signer chains in a private list.
	private static Certificate[] getCertificates(IVerificationResult result) {
		List chains = (List) EclipseRuntime.getFieldValue(result, "certificates");
		return (chains == null || chains.isEmpty()) ? null : (Certificate[]) chains.get(0);
	}

	/**
	 * Add a certificate as a trust point:
	 * 
	 * @param vr the IVerificationResult to get the certificate(s) from 
	 * @return true if the call succeeded, false if not
	 */
	@SuppressWarnings("deprecation")
	public static boolean importCertificate(IVerificationResult vr) { 
		try {
			if(vr == null) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0584: no vr to process");
				return false;
			}
			
			Certificate[] certificates = getCertificates(vr);
			
			if(certificates == null || certificates.length == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0590: no certificates found");
				return false;
			}
			
			Certificate cert = certificates[0];
			
			if(cert == null) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0595: certificate zero is null");
				return false;
			}

			BundleContext bc = Activator.getBundleContext();
			String version = "8.5";
			String serviceName="org.eclipse.osgi.service.security.TrustEngine";
			String findMethodName = "findTrustAnchor";
			String addMethodName = "addTrustAnchor";
			ServiceReference sr = bc.getServiceReference(serviceName);
			// fall back to the older trust authority service if there is no trust engine:
			if (sr == null) {
				version = "8.0";
				serviceName = "org.eclipse.osgi.internal.provisional.verifier.CertificateTrustAuthority";
				findMethodName = "checkTrust";
				addMethodName = "addTrusted";
				sr = bc.getServiceReference(serviceName);
			}
			
			Object certificateService = bc.getService(sr);
			
			if(certificateService == null) { 
				MqLogger.getInternalLogger().log(Level.FINE, "MCP145E0626: cert service not found for " + version);
				return false;
			}
			boolean alreadyAdded = false;

			// check to see if this certificate has already been added, to avoid multiple add requests:
			
			try {
				Object trusted = null;
				Method findMethod = certificateService.getClass().getMethod(findMethodName, new Class[]{
					Certificate[].class
				});
				trusted = findMethod.invoke(certificateService, new Object[]{certificates});
				if (version.equals("8.5") && trusted != null) {
					alreadyAdded = true;
				} else if (version.equals("8.0"))  {
					alreadyAdded = true;
				}
			}
			catch(NoSuchMethodException ex) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0647: no cert find method for " + version);
			}
			catch(Exception ex) {
				Throwable t = ex;
                if((t.getCause() != null) && (t.getCause() instanceof CertificateException)) {
					// a CertificateException cause is not logged
                } else { // Still show any other Root Cause
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0655: error checking for certificate", ex);
                }
			}

			if(alreadyAdded == true) {
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP145E0660: certificate already installed");
				// if the certificate was already added, we don't need to add it, so just return true:
				return true; 
			}
			
			// the add method's signature depends on the service found:
			
			try {
				Method addMethod;
				Object args[] = new Object[] { certificates };
				Class params[] = new Class[] { Certificate[].class };
				if (version.equals("8.5")) {
		        	  args = new Object[] { cert, null };
		        	  params = new Class[] { java.security.cert.Certificate.class, String.class };
		         }
				addMethod = certificateService.getClass().getMethod(addMethodName, params);
				addMethod.invoke(certificateService, args);
			}
			catch(NoSuchMethodException ex) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0685: no cert add method for " + version);
				return false;
			}
			catch(Exception ex) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0687: error adding certificate", ex);
				return false;
			}
			
			return true;
		}
		catch(Throwable t) {
			// catch any exception that happened but wasn't already caught:
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP145E0691: uncaught exception adding certificate", t);
			return false;
		}
	}
}
