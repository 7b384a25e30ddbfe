/*
 * Carries out remote requests that read or change the Sametime communities configured on this
 * client, and replies in XML. execute checks that the community service can be reached, then
 * dispatches on the action type: info and list requests render configs as XML, while change and
 * migrate requests go to applyCommunityChange. That method parses a SametimeSettings from the
 * request and validates it. It then matches every community by server and user patterns and passes
 * each match to applyCommunityAction, or passes null when nothing matched. applyCommunityAction
 * adds, changes or removes one community and writes a communityMatch fragment. Calls that only
 * some Sametime releases provide go through reflection helpers, which fall back to defaults when a
 * method is absent.
 */
package com.drarono.marvelclient.actions;

import com.ibm.collaboration.realtime.buddylist.internal.BuddyListMgr;
import com.ibm.collaboration.realtime.community.internal.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.collaboration.realtime.im.community.config.ConnectionContext;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreUtil;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICommunityCredential;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICredentialStoreMgr;
import com.ibm.collaboration.realtime.imhub.ImHub;
import com.ibm.collaboration.realtime.login.LoginMgr;
import com.ibm.collaboration.realtime.login.LoginUtil;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.util.ProductVersion;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.NotesIniConfig;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.sametime.ResetListener;
import com.drarono.marvelclient.sametime.SametimeSettings;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

/**
 * MarVEL Plugin: Sametime services
 * 
 * This class can get information about Sametime services, get and set the
 * default Sametime community, read all Sametime communities, and write
 * Sametime configuration data.
 * 
 * Supported actions:
 * 
 *  <ul>
 *  <li>getSametimeInfo
 *  <li>getAllSametimeCommunities
 *  <li>getDefaultSametimeCommunity
 *  <li>changeSametimeCommunity
 *  <li>migrateSametimeCloudCommunity
 *  </ul>
 *  
 *  Sametime methods that are not available in every release are called
 *  by reflection.
 */
public class SametimeCommunityAction extends ActionHandler {

	/**
	 * Action types are tested in separate if blocks, ignoring case. A type that matches none of
	 * them returns the response with neither content nor an error.
	 */
	@Override
	public final XmlResponse execute(ActionRequest actionRequest) {
		XmlResponse response = new XmlResponse( actionRequest, this );
		// This call looks up the community service in ServiceHub. Catching Throwable rather than
		// Exception means linkage errors from a missing Sametime bundle also become error 4356
		// with an early return, so no branch below has to guard against that.
		try {
			// fails early if the Sametime community service is not available
			SametimeCommunityAction.getDefaultCommunity();
		} catch (Throwable t) {
            response.setError( 4356, "MCP038E0072: Fatal error accessing Sametime: " + t.getMessage() );
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0072: Fatal error accessing Sametime", t);
			return response;
		}
			
		// The reply holds the core realtime bundle's description followed by the sametimeVersion
		// element. If the second step throws, the bundle text already appended stays in the
		// response next to the 4356 error.
		if (actionRequest.getActionType().equalsIgnoreCase( "getSametimeInfo")){    			
			try{
				PluginActions pluginActions;
				Bundle bundle;
				
				pluginActions = new PluginActions();
				bundle = PluginActionHandler.findBundleBySymbolicName("com.ibm.collaboration.realtime.core");
	            response.appendText(pluginActions.describeBundle( bundle, null, false ));
				
				response.appendText(SametimeCommunityAction.getSametimeInfoXml());
				
			} catch (Exception e) {
                response.setError( 4356, "MCP038E0093: Error getting Sametime info: " + e.getMessage() );
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0093: Error getting Sametime info", e);
			}
		}
    	if (actionRequest.getActionType().equalsIgnoreCase( "getAllSametimeCommunities") ) {
    		try{
    			List allCommunities;
    			Community community;
    			// Community XML is collected in a local buffer and appended in one call only after
    			// every community rendered, so an exception partway through adds no partial list
    			// to the response.
    			StringBuffer xml = new StringBuffer();
    			
    			allCommunities = SametimeCommunityAction.getAllCommunities();
    			// A null or empty list is reported as 4432 and returned at once. This keeps "no
    			// communities" apart from the 4096 code used when the lookup itself fails.
    			if ( allCommunities != null && allCommunities.size() != 0 ) {
    				Iterator iterator = allCommunities.iterator();
    			    while (iterator.hasNext()) {
    		    		community = (Community)iterator.next();
    		    		xml.append(getCommunityXml(community));
	    			}
    	    		response.appendText(xml.toString());
    			} else {
                    response.setError( 4432, "MCP038E0106: No Sametime communities found" );
                    return response;
    			}
    		} catch (Exception e) {
                response.setError( 4096, "MCP038E0119: Error getting Sametime communities: " + e.getMessage() );
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0119: Error getting Sametime communities", e);
    		}
    	}
    	if (actionRequest.getActionType().equalsIgnoreCase( "getDefaultSametimeCommunity") ) {
    		try{
    			Community community;
    			
    			community = SametimeCommunityAction.getDefaultCommunity();
    			// A missing default community is an error (4433), not an empty result.
    			if (community == null) {
                    response.setError( 4433, "MCP038E0131: No default Sametime community found" );
                    return response;
    			} else {
    				response.appendText( getCommunityXml(community) );
    			}
    		
    		} catch (Exception e) {
                response.setError( 4096, "MCP038E0138: Error getting default Sametime community: " + e.getMessage() );
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0138: Error getting default Sametime community", e);
    		}
    	}
    	
    	if ( actionRequest.getActionType().equalsIgnoreCase( "changeSametimeCommunity") ) {    			
			// The success element carries applyCommunityChange's boolean. Per-community fragments,
			// counts and errors are written into the same response by that method.
			response.appendElement( "success", Boolean.toString(applyCommunityChange( actionRequest, response, false) ) );
		}
    	
    	if ( actionRequest.getActionType().equalsIgnoreCase( "migrateSametimeCloudCommunity") ) {    			
			// Migration also passes isReset false. applyCommunityChange recognises migration mode
			// by reading the action type itself.
			response.appendElement( "success", Boolean.toString(applyCommunityChange( actionRequest, response, false) ) );
		}
    	
    	return response;		
	}
	
	/**
	 * Handles a request run again as a reset: only changeSametimeCommunity is acted on, with
	 * isReset true. In that mode managed communities are protected from removal and the follow-up
	 * steps are skipped. Any Throwable is only logged, so the response can come back without
	 * content or an error.
	 */
	public final XmlResponse reset(ActionRequest actionRequest) {
		XmlResponse response = new XmlResponse( actionRequest, this );
		
		try {
			if ( actionRequest.getActionType().equalsIgnoreCase( "changeSametimeCommunity") ) {    			
				response.appendElement( "success", Boolean.toString(applyCommunityChange( actionRequest, response, true) ) );
			}
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0275: Error running reset action", t);
		}
		
		return response;
	}

	/**
	 * Synchronized on the handler, so two requests cannot interleave their scans and edits of the
	 * community list. Returns true once the scan finishes, even if single communities recorded
	 * errors on the response. False means parsing, validation or an unexpected exception stopped
	 * it. The checks run in this order: parse, action name, server pattern presence, regex
	 * compilation, then add or change preconditions.
	 */
	@SuppressWarnings("unchecked")
	private synchronized boolean applyCommunityChange( ActionRequest actionRequest, XmlResponse response, boolean isReset ) {
		try {
			SametimeSettings sametimeSettings;
            boolean ok;

            sametimeSettings = new SametimeSettings();
            ok = sametimeSettings.parse( actionRequest.getActionElement() );
            
            // Migration mode narrows the allowed actions to change and remove. It discards the
            // request's server and reverse-proxy patterns and lets isSmartCloudCommunity decide
            // which hosts match.
            boolean smartCloud = actionRequest.getActionType().equalsIgnoreCase( "migrateSametimeCloudCommunity");
			
            // A parse failure is reported with code 3. The parser's own message is used when it
            // kept one, otherwise a generic text.
            if ( !ok ) {
                String errorText = "MCP038E0406: Unknown error parsing Sametime action message";
					
					if ( sametimeSettings.getParseError() != null ) {
                    errorText = "MCP038E0408: Error parsing Sametime action message: " + sametimeSettings.getParseError().getLocalizedMessage(); 
                }
                response.setError( 3, errorText );
                return false;
            }
            
            // This must happen before the scan, because the remove branch of applyCommunityAction
            // reads isManagedExcluded to decide whether a managed community may be deleted.
            if (isReset) {
            	sametimeSettings.markManagedExcluded(true);
            }
            
            if ( sametimeSettings.getAction() == null || sametimeSettings.getAction().length() == 0 ) {
                response.setError( 4099, "MCP038E0412: Action parameter 'action' is required" );
                return false;
            }
            
            // The names are compared ignoring case. For example, "AddChange" passes here but is
            // then rejected in migration mode, where only change and remove are allowed.
            boolean actionOk = 
            				sametimeSettings.getAction().equalsIgnoreCase( "add" )
                         || sametimeSettings.getAction().equalsIgnoreCase( "change" )
                         || sametimeSettings.getAction().equalsIgnoreCase( "remove" )
                         || sametimeSettings.getAction().equalsIgnoreCase( "addchange" )
                         ;
            	
            if (smartCloud) {
            	actionOk = 
            				sametimeSettings.getAction().equalsIgnoreCase( "change" )
                         || sametimeSettings.getAction().equalsIgnoreCase( "remove" )
                         ;
            }
            
            if (!actionOk) {
                response.setError( 4099, "MCP038E04027: invalid action type: " + sametimeSettings.getAction() );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E04027: invalid action type: " + sametimeSettings.getAction() );
                return false;
            }
            
            if (smartCloud) {
            	// Clearing the patterns means the empty-pattern branch below always runs in
            	// migration mode and installs the catch-all pattern. Because migration only allows
            	// change or remove, the add error inside that branch cannot fire for it.
            	sametimeSettings.clearServerNamePatterns();
            	sametimeSettings.clearReverseProxyPatterns();
            }
            
            if (sametimeSettings.getServerNamePatterns() == null || sametimeSettings.getServerNamePatterns().size() == 0) {
            	// With no server pattern, ".*" is added so that every host matches. Add and
            	// addchange then refuse the request, since an add needs an explicit server regex.
            	// The pattern is added before that check, so the settings already hold ".*" when
            	// false is returned.
            	sametimeSettings.addServerNamePattern(".*");

            	if (sametimeSettings.getAction().equalsIgnoreCase( "add" ) || sametimeSettings.getAction().equalsIgnoreCase( "addchange" ) ) {
	                response.setError( 4099, "MCP038E04031: ADD Condition Failure: servername regex is required for ADD actions" );
	                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0431: ADD Condition Failure: servername regex is required for ADD actions" );
	                return false;
            	}
            }
            
            // errorMessages gives an empty string when every pattern in the list compiles. The
            // server, user, exclude-server and exclude-user lists are checked in that order, and
            // the first list with an invalid regex ends the request with 4099.
            String patternErrorText = SametimeSettings.errorMessages( sametimeSettings.getServerNamePatterns() );
            if ( patternErrorText.length() > 0 ) {
                response.setError( 4099, "MCP038E0445: Error compiling servername regex: " + patternErrorText );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0445: Error compiling servername regex: " + patternErrorText);
                return false;
            }
            patternErrorText = SametimeSettings.errorMessages( sametimeSettings.getUserNamePatterns() );
            if ( patternErrorText.length() > 0 ) {
                response.setError( 4099, "MCP038E0459: Error compiling username regex: " + patternErrorText );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0459: Error compiling username regex: " + patternErrorText);
                return false;
            }
            patternErrorText = SametimeSettings.errorMessages( sametimeSettings.getExcludeServerNamePatterns() );
            if ( patternErrorText.length() > 0 ) {
                response.setError( 4099, "MCP038E0473: Error compiling server exclude regex: " + patternErrorText );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0473: Error compiling server exclude regex: " + patternErrorText);
                return false;
            }
            patternErrorText = SametimeSettings.errorMessages( sametimeSettings.getExcludeUserNamePatterns() );
            if ( patternErrorText.length() > 0 ) {
                response.setError( 4099, "MCP038E0487: Error compiling user exclude regex: " + patternErrorText );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0487: Error compiling regex: " + patternErrorText);
                return false;
            }
           
            // A migration change needs a target hostname. Every other action goes through
            // validateAddCondition, which only enforces rules for add and addchange.
            if ( smartCloud && sametimeSettings.getAction().equalsIgnoreCase( "change") ) {
            	String host = sametimeSettings.getFieldValue("hostname");
            	if (host == null || host.length()==0) {
            		response.setError( 4099, "MCP038E0491: Smart Cloud Condition Failure: hostname is required for CHANGE actions" );
                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0491: Smart Cloud Condition Failure: hostname is required for CHANGE actions" );
                    return false;
            	}
            } else {
	            if (!validateAddCondition( sametimeSettings, response )) {
	            	return false;
	            }
            }
            
            // test if the buddy list mgr is available
            try {
            	// The result is discarded and a failure is only logged. disableStorageResolve
            	// fetches the manager again later and handles a null result on its own.
            	SametimeCommunityAction.getBuddyListMgr();
            }
            catch (Throwable t) {
            	MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0495: Error getting BuddyListMgr", t);
            }
            
            // log the Sametime application bundle version
            try {
            	// An active bundle is preferred, otherwise any installed bundle with that name. If
            	// both lookups return null, getHeaders throws, the warning below is logged and the
            	// change continues.
            	Bundle appBundle = EclipseRuntime.findActiveBundle("com.ibm.collaboration.realtime.application");
            	if (appBundle == null) {
            		appBundle = EclipseRuntime.findBundleBySymbolicName("com.ibm.collaboration.realtime.application");
            	}
            	String version = appBundle.getHeaders().get("Bundle-Version").toString();
                MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0500: Sametime version detected as " + version);
            } catch (Exception e) {
            	 MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0502: Error getting Sametime version", e);
            }

            // For each community on the client, determine whether it matches.
            // If it does match, then add or change as necessary
            List allCommunities;
            Community community;
            // matchesFound counts communities whose server and user both matched. changesMade adds
            // up the 0 or 1 returned by each applyCommunityAction call, plus the call for a new
            // community.
            int matchesFound = 0;
            int changesMade = 0;
			
            allCommunities = SametimeCommunityAction.getAllCommunities();
            if ( allCommunities != null && allCommunities.size() > 0 ) {
                Iterator iterator = allCommunities.iterator();
                while (iterator.hasNext()) {
            		community = (Community)iterator.next();
            		// Null entries in the list are skipped and do not count as matches.
            		if (community != null) {
                    	
	            		boolean matchesServer = SametimeSettings.matchesAny(
	                            community.getHost(),
	                            sametimeSettings.getServerNamePatterns(),
	                            true);
	            		// A community matches the user patterns if either its display user name or
	            		// its user id matches one of them.
	            		boolean matchesUsername = SametimeSettings.matchesAny(
	                            community.getUsername(),
	                            sametimeSettings.getUserNamePatterns(),
	                            true) || SametimeSettings.matchesAny(
	                                    community.getUserId(),
	                                    sametimeSettings.getUserNamePatterns(),
	                                    true);
	            		
	            		if ( smartCloud ) {
	            			// In migration mode the host classification replaces the
	            			// server-pattern result, which here is the catch-all ".*". The user
	            			// patterns still apply.
	            			matchesServer = isSmartCloudCommunity( community );
	            			if ( matchesServer ) {
	            				MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0520: IBM Smart Cloud community found: " + community.getHost() );
	            			}
	            		}
	            		
	            		if ( matchesServer && matchesUsername ) {
	            			matchesFound++;
	            			
	            			changesMade += applyCommunityAction(community, sametimeSettings, response);
	            		
	                	}
                	}
                }
            }
            // When nothing matched, applyCommunityAction gets null. It creates a community only
            // for add and addchange and returns 0 for change and remove, so a change aimed at an
            // absent server just reports zero matches.
            if ( matchesFound==0 ) {
            	changesMade += applyCommunityAction(null, sametimeSettings, response);
            }
            
            // These follow-up steps run only for normal requests. A reset does not re-tidy
            // communities, attach listeners again or record another reset action.
            if (!isReset) {
	            if (sametimeSettings.isFixEmptyCommunities()) {
	            	fixEmptyCommunities();
	            }
	        
	            // When new buddy-list communities are not allowed, the buddy list storage's
	            // resolve flag is switched off through reflection.
	            if ( !sametimeSettings.isAllowNewBuddyListCommunities() ) {
	            	disableStorageResolve();
	            }
	            
	            // The notes.ini setting defaults to true, so listeners are attached unless that
	            // key explicitly disables them.
	            boolean useSametimeListener = NotesIniConfig.getInstance().getBoolean("MC_PluginUseSametimeListener", true);        
	            
	            if (sametimeSettings.isAddDeleteListener() && useSametimeListener) {
	                MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0546: Using Sametime listeners" );
	            	EclipseRuntime.getInstance();
	    			Activator activator = Activator.getInstance();
	    			activator.attachSametimeListeners();
	    			// Only remove requests are handed to the ResetListener. If the runtime has no
	    			// listener, nothing is recorded and the request still succeeds.
	    			if (sametimeSettings.getAction().equalsIgnoreCase( "remove" )) {
	    				MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0548: Adding Sametime reset action" );
	    				EclipseRuntime.getInstance();
	    				ResetListener resetListener = EclipseRuntime.getSametimeListener();
	    				if (resetListener != null) {
	    					// Add a reset action to this plugin
	    					resetListener.addResetAction(actionRequest);
	    				}	
	    			}
	            }
	            
	        	if (matchesFound == 0 && smartCloud) {
	                MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0530: no IBM Smart Cloud communities found");
	        	}
            }

            // The counts are appended even when single communities reported errors, so callers
            // should read them together with any error element.
            response.appendElement( "matchesFound", Integer.toString(matchesFound) );
            response.appendElement( "changesMade", Integer.toString(changesMade) );
            
            return true;
		} catch (Exception e) {
			response.setError( 4096, "MCP038E0556: Error updating Sametime communities: " + e.getMessage() );
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0556: Error updating Sametime communities", e);
			return false;
		}
	}
	
	/**
	 * Only add and addchange are checked; any other action returns true. The requested hostname
	 * must be present and match the server patterns, and the requested user name or user id must
	 * match the user patterns. A missing userID falls back to the login principal, and missing
	 * values become empty strings, so matchesAny never receives null. For example, with userName
	 * absent and the principal lookup throwing, both values are "" and only a pattern that accepts
	 * "" lets the add go on.
	 */
	private boolean validateAddCondition( SametimeSettings sametimeSettings, XmlResponse response ) {
		if ( sametimeSettings.getAction().equalsIgnoreCase( "add" ) || sametimeSettings.getAction().equalsIgnoreCase( "addchange" ) ) {
			String host = sametimeSettings.getFieldValue("hostname");
			if (host == null || host.length()==0) {
                response.setError( 4099, "MCP038E04031: ADD Condition Failure: hostname is required for ADD actions" );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0431: ADD Condition Failure: hostname is required for ADD actions" );
                return false;
			}
			// The third argument is false here, while the community scan passes true for the same
			// test. What that flag changes lies inside SametimeSettings.
			boolean matchesServer = SametimeSettings.matchesAny(
										host,
			                            sametimeSettings.getServerNamePatterns(),
			                            false);
			if (!matchesServer) {
				String patterns = SametimeSettings.patternsText(sametimeSettings.getServerNamePatterns());
				
                response.setError( 4099, "MCP038E0503: ADD Condition Failure: servername regex '" + patterns +
                		"' does not match hostname " + host );
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0503: ADD Condition Failure: servername regex '" + patterns +
                		"' does not match hostname " + host );
                return false;
			}
			String username = sametimeSettings.getFieldValue("userName");
			String userId = sametimeSettings.getFieldValue("userID");
			if (userId == null) {
				try {
					// An exception from the principal lookup is swallowed. userId stays null and
					// becomes "" below.
					userId = SametimeCommunityAction.getLoginPrincipalName();
				} catch (Exception e) {}
			}
			if (username == null) {
				username = "";
			}
			if (userId == null) {
				userId = "";
			}
			boolean matchesUser = SametimeSettings.matchesAny(
										username,
	                            sametimeSettings.getUserNamePatterns(),
	                            true) || SametimeSettings.matchesAny(
	                                    userId,
	                                    sametimeSettings.getUserNamePatterns(),
	                                    true);
			if (!matchesUser) {
				String patterns = SametimeSettings.patternsText(sametimeSettings.getUserNamePatterns());
				
                String error = "MCP038E0652: ADD Condition Failure: username regex '" + patterns +
                		"' does not match username '" + username + "' or userID '" + userId + "'";
				response.setError( 4099, error );
                MqLogger.getInternalLogger().log(Level.WARNING, error);
                return false;
			}
		}
		
		return true;
	}
    
	/**
	 * Closes the communityMatch element opened in applyCommunityAction, adding an error child when
	 * a message is given, and writes the whole fragment into the response. It always returns 0, so
	 * failure paths can return its result as the change count. Success paths call it and then
	 * return 1 themselves.
	 */
	private static int appendCommunityError( StringBuffer hostTagXml, XmlResponse response, String errorMessage ) {
        if ( errorMessage != null ) {
            hostTagXml.append( response.buildElement( "error", null, errorMessage ) );
        }
        hostTagXml.append( "</communityMatch>" );		
        response.appendText( hostTagXml.toString() );
        return 0;
    }
    
    /** Apply the action to this community
     * 
     * @param community Community to change. Null means add a new community.
     * @param sametimeSettings Sametime settings.
     * @param response XmlResponse for this request.
     * @return number of changes made (0 or 1 because one community is changed.)
	 */
	@SuppressWarnings("unchecked")
	private int applyCommunityAction(Community community, SametimeSettings sametimeSettings, XmlResponse response) {
		// Without a response there is nowhere to report results, so no community is touched.
		if ( response == null ) return 0;
		// A plain add never modifies an existing community. This is why "add" skips every matched
		// community and only creates one when the scan found no match.
		if ( community != null && sametimeSettings.getAction().equalsIgnoreCase( "add" ) ) {
			return 0;
		}
		// isNew puts SametimeSettings' change checks into new-community mode. applyConfigChanges
		// starts true for a new community, so its config is always saved. didFullAutoLogin makes
		// the autologin check at the end run.
		boolean isNew = false;
	    boolean applyConfigChanges = false;
	    boolean didFullAutoLogin = false;
		String changesText = "";
		StringBuffer hostTagXml = new StringBuffer();
		
		// The fragment stays open until appendCommunityError closes it and appends it. The early
		// "return 0" paths, such as a change with no match or a kept community on remove, add no
		// fragment at all.
		hostTagXml.append("<communityMatch>");
		try {
            if ( community == null ) {
            	isNew = true;
            	applyConfigChanges = true;
            
				// A null community with change or remove means there is nothing to do.
				if ( !sametimeSettings.getAction().equalsIgnoreCase( "add" ) && ! sametimeSettings.getAction().equalsIgnoreCase( "addchange" )) {
					return 0;
				} else {
					hostTagXml.append (response.buildElement( "isNew", null, "true")); 
				}

				// now do the add
                String hostName = sametimeSettings.getFieldValue("hostname");
                if (hostName == null || hostName.length()==0) {
                    response.setError( 4099, "MCP038E0620: Action parameter 'hostName' is required for new communities" );
                    return appendCommunityError(hostTagXml,response,"MCP038E0620: missing hostname");
                }
                // A missing or unparseable autologin field counts as false, so the new community
                // does not log in at startup.
                boolean autologin = RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("autologin"), false);
                hostTagXml.append (response.buildElement( "hostname", null, hostName)); 
				

				try {
                	community = createCommunity( hostName, sametimeSettings.getFieldValueOrEmpty("userName"), autologin );
                	// Creating a community always triggers the autologin check at the end, even
                	// with autologin false. That check then aligns the login preference and stops
                	// unless startup login and SSO are both on.
                	didFullAutoLogin = true;
                    MqLogger.getInternalLogger().log(Level.FINEST, "MCP038E0630: New community created: " + community.getId() );
				} catch (Exception e) {
                    response.setError( 4435, "MCP038E0632: Could not create new Sametime community" + e.getLocalizedMessage() );
					return appendCommunityError(hostTagXml,response,"MCP038E0632: " + e.getLocalizedMessage());
				}		
            }
			
			// The branch up to the matching else handles add and change; the else branch handles
			// remove.
			if ( !sametimeSettings.getAction().equalsIgnoreCase( "remove" ) ) {
				
				// Communities flagged as managed are recorded in EclipseRuntime. The remove branch
				// later asks hasCommunity to protect them when managed exclusion is on. A failure
				// here is only logged.
				if (sametimeSettings.isSetManaged()) {
					try {
						EclipseRuntime.getInstance().addCommunity(community);
					} catch (Exception e) {
						MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0871: Error adding managed Sametime community " + community.getId(), e );
					}
				}
				
				//
				// Get the config
				//
				CommunityConfig config;
                // The cast assumes the service hands out CommunityImpl instances. This config
                // object is edited in place and later passed to updateCommunity.
                config = ((CommunityImpl)community).getConfig();
                if (config == null) {
                    response.setError( 4435, "MCP038E0685: Could not access community configuration for " + community.getHost() );
                    return appendCommunityError(hostTagXml,response,"MCP038E0685: Could not access community configuration for " + community.getHost());
                } 
                MqLogger.getInternalLogger().log(Level.FINEST, "MCP038E0687: initial community config: " + SametimeCommunityAction.configToXml(config) );
                
                // SAML support is probed only when SAML is configured or requested, by checking
                // the config for a setSamlLoginType method. hasMethod compares names ignoring
                // case.
                boolean supportsSaml = false;
                boolean samlConfigured = "SAML".equalsIgnoreCase(config.getAuthType());
                boolean samlRequested = "SAML".equalsIgnoreCase(sametimeSettings.getFieldValue("authType"));
                if (samlConfigured || samlRequested) {
                	if ( SametimeCommunityAction.hasMethod(config, "setSamlLoginType") ) {
                		supportsSaml = true;
                	}
                }
                
                // Moving an existing SAML community to a different auth type first removes its
                // SAML config, if CommunityUtil has deleteSamlConfig in this release.
                if (!isNew && supportsSaml && samlConfigured && !samlRequested) {
                	SametimeCommunityAction.invokeCommunityUtil("deleteSamlConfig", config);
                }
                
                // Begin changing
                EclipseRuntime.getInstance().setRootPath(sametimeSettings.getFieldValue("hostname"));
            	// Every field below follows the same steps. The isStringChanged, isIntChanged or
            	// isBooleanChanged check compares the request with the current value (taking isNew
            	// into account). Then the setter writes the value, applyConfigChanges is set and
            	// the field name is added to changesText for the log.
            	if (sametimeSettings.isStringChanged( "communityName", isNew, config.getName() ) ) {
	                config.setName( sametimeSettings.getFieldValue("communityName") );

	    		    // An empty or missing requested name falls back to the host, so the community
	    		    // is not left without a name.
	    		    if ( config.getName() == null || config.getName().length() == 0 ) {
	    		    	config.setName( config.getHost() );
	    		    }
	                applyConfigChanges = true;
	                changesText += "communityName; ";
	            }
            
	            if (sametimeSettings.isStringChanged( "hostname", isNew, config.getHost() ) ) {
	                config.setHost( sametimeSettings.getFieldValue("hostname") );
	                applyConfigChanges = true;
	                changesText += "hostname; ";
	            }
	            if (sametimeSettings.isIntChanged( "port", isNew, config.getPort() ) ) {
	                // An unparseable port becomes 1533, the same port createCommunity sets for new
	                // communities.
	                config.setPort( RequestValueReader.parseIntOr(sametimeSettings.getFieldValue("port"), 1533) );
	                applyConfigChanges = true;
	                changesText += "port; ";
	            }

	            if (sametimeSettings.isIntChanged( "keepAliveInterval", isNew, config.getKeepAliveInterval() ) ) {
	                // An unparseable keep-alive interval becomes 60, and a missing keep-alive flag
	                // becomes true.
	                config.setKeepAliveInterval( RequestValueReader.parseIntOr(sametimeSettings.getFieldValue("keepAliveInterval"), 60) );
	                applyConfigChanges = true;
	                changesText += "keepAliveInterval; ";
	            }
	            if (sametimeSettings.isBooleanChanged( "useKeepAliveInterval", isNew, config.sendKeepAliveSignal() ) ) {
	                config.setSendKeepAliveSignal( RequestValueReader.parseBoolean(sametimeSettings.getFieldValue("useKeepAliveInterval"), true) );
	                applyConfigChanges = true;
	                changesText += "useKeepAliveInterval; ";
	            }

	            // Credentials are written only when the request supplies a non-empty value. An
	            // empty userName, userID or password in the request therefore never blanks out a
	            // stored one.
	            if (sametimeSettings.isStringChanged( "userName", isNew, config.getUsername() ) && sametimeSettings.getFieldValueOrEmpty("userName").length()>0) {
	                config.setUsername( sametimeSettings.getFieldValue("userName") );
	                applyConfigChanges = true;
	                changesText += "userName; ";
	            }
	            if (sametimeSettings.isStringChanged( "userID", isNew, config.getUserId() ) && sametimeSettings.getFieldValueOrEmpty("userID").length()>0) {
	                config.setUserId( sametimeSettings.getFieldValue("userID") );
	                applyConfigChanges = true;
	                changesText += "userID; ";
	            }
	            if (sametimeSettings.isStringChanged( "password", isNew, config.getPassword() ) && sametimeSettings.getFieldValueOrEmpty("password").length()>0) {
	                config.setPassword( sametimeSettings.getFieldValue("password") );
	                applyConfigChanges = true;
	                changesText += "password; ";
	            }
            
	            // For SAML communities, autologin is stored through setSamlAutoLogin and an
	            // instance preference named after the host plus ".autologin", and the normal
	            // login-at-startup flag is forced off. Otherwise loginAtStartup itself carries the
	            // autoLogin value.
	            if (samlRequested && supportsSaml && SametimeCommunityAction.hasMethod(config, "setSamlAutoLogin")) {
	        		if (sametimeSettings.isBooleanChanged( "autoLogin", isNew, SametimeCommunityAction.invokeBooleanGetter(config, "getSamlAutoLogin", false) ) ) {
		            	boolean autoLogin = RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("autoLogin"), false);
		            	SametimeCommunityAction.invokeBooleanSetter(config, "setSamlAutoLogin", autoLogin);
		                applyConfigChanges = true;
		                didFullAutoLogin = true;
		                changesText += "samlAutoLogin; ";
	            		config.setLoginAtStartup(false);
	            		PreferencesAction preferencesAction = new PreferencesAction();
	            		preferencesAction.setPreference( "instance", "com.ibm.collaboration.realtime.community", config.getHost() + ".autologin",  Boolean.toString(autoLogin) );
	    		    }
	        	} else {
		            if (sametimeSettings.isBooleanChanged( "autoLogin", isNew, config.loginAtStartup() ) ) {
		            	config.setLoginAtStartup( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("autoLogin"), false) );
		                applyConfigChanges = true;
		                didFullAutoLogin = true;
		                changesText += "autoLogin; ";
		            }
	        	}
	            
	            if (sametimeSettings.isBooleanChanged( "useOsPassword", isNew, config.useOsPassword() ) ) {
	                config.setUseOsPassword( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useOsPassword"), false) );
	                applyConfigChanges = true;
	                changesText += "useOsPassword; ";
	            }
	            if (sametimeSettings.isBooleanChanged( "rememberPassword", isNew, config.savePassword() ) ) {
	                config.setSavePassword( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("rememberPassword"), false) );
	                applyConfigChanges = true;
	                changesText += "rememberPassword; ";
	            }
	            // useSSO maps to loginByToken. The autologin check at the end requires this flag
	            // before it schedules a login job.
	            if (sametimeSettings.isBooleanChanged( "useSSO", isNew, config.loginByToken() ) ) {
	                config.setLoginByToken( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useSSO"), false) );
	                applyConfigChanges = true;
	                changesText += "useSSO; ";
	            }

	            if (sametimeSettings.isStringChanged( "authServer", isNew, config.getAuthServerUrl() ) ) {
	                config.setAuthServerUrl( sametimeSettings.getFieldValue("authServer") );
	                applyConfigChanges = true;
	                changesText += "authServer; ";
	            }
	            if (sametimeSettings.isStringChanged( "authType", isNew, config.getAuthType() ) ) {
	            	// A SAML request on a client without SAML support is logged and the auth type
	            	// is left unchanged.
	            	if (samlRequested && !supportsSaml) {
	                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0712: This Sametime client does not support SAML" );
	            	} else {
		                config.setAuthType( sametimeSettings.getFieldValue("authType") );
		                applyConfigChanges = true;
		                changesText += "authType; ";
	            	}
	            }
	            
	            if (supportsSaml) {
			        // Each name is turned into getter and setter names by prefixing "get" and
			        // "set", for example getSamlLoginType and setSamlLoginType. A missing getter
			        // yields "" as the current value. A missing setter is only logged, yet the
			        // field still counts as changed.
			        String[] samlSettings = {"SamlLoginType","SamlUserNameTag","SamlPasswordTag","SamlSubmitTag"};
		            for( String fieldName : samlSettings ) {
		            	if (sametimeSettings.isStringChanged( fieldName, isNew, SametimeCommunityAction.invokeStringGetter(config, "get" + fieldName, "") ) ) {
		            		SametimeCommunityAction.invokeStringSetter(config, "set" + fieldName, sametimeSettings.getFieldValue(fieldName));
			                applyConfigChanges = true;
			                changesText += fieldName + "; ";
		            	}
		            }
	            }
	            
	            // These lookup settings exist only on some releases, so they go through
	            // reflection. When the getter is missing, its default (true for server lookup,
	            // false for canonical names) stands in as the current value.
	            if (sametimeSettings.isBooleanChanged( "useForAwarenessLookup", isNew, SametimeCommunityAction.invokeBooleanGetter(config, "isUseServerForLookup", true) ) ) {
	            	SametimeCommunityAction.invokeBooleanSetter(config, "setUseServerForLookup", RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useForAwarenessLookup"), true) );
	                applyConfigChanges = true;
	                changesText += "useForAwarenessLookup; ";
	            }
	            if (sametimeSettings.isBooleanChanged( "useCanonicalNamesForLookup", isNew, SametimeCommunityAction.invokeBooleanGetter(config, "resolveLivenames", false) ) ) {
	            	boolean resolveLivenamesSet = SametimeCommunityAction.invokeBooleanSetter(config, "setResolveLivenames", RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useCanonicalNamesForLookup"), false) );
	                applyConfigChanges = true;
	                changesText += "useCanonicalNamesForLookup; ";
	            	// The preference is written only if the setter actually ran, and only the
	            	// first time for this community id. The key is set true and flushed once, then
	            	// left alone.
	            	if (resolveLivenamesSet) {
			            try {
			            	IPreferencesService prefService = Platform.getPreferencesService();
			            	Preferences mainNode = prefService.getRootNode();
			            	String sametimeNodeName = "instance/com.ibm.collaboration.realtime.people";
			            	Preferences containerNode = mainNode.node(sametimeNodeName);
			            	String notesIniUseCanonicalNameKey = "checkedNotesIniUseCanonicalName." + config.getId();
			            	if (!containerNode.getBoolean(notesIniUseCanonicalNameKey, false)) {
			            		containerNode.putBoolean(notesIniUseCanonicalNameKey, true);
			            		containerNode.flush();
			            	}
		                } catch (Exception e) {
		                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0741: Error updating canonical names pref for" + community.getHost(), e );
		                }
	            	}
	            }
	            if (sametimeSettings.isBooleanChanged( "useGlobalConnectionSettings", isNew, config.useGlobalConnContext() ) ) {
	                config.setUseGlobalConnContext( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useGlobalConnectionSettings"), true) );
	                applyConfigChanges = true;
	                changesText += "useGlobalConnectionSettings; ";
	            }
	            ConnectionContext connCtx;
	            connCtx = config.getConnectionContext();
	            // A community without a connection context gets a new one. It is written back to
	            // the config below even if no proxy field changed.
	            if ( connCtx == null ) {
	                connCtx = new ConnectionContext();
	            }
	            if (sametimeSettings.isStringChanged( "connectionType", isNew, connCtx.getConnectionType() ) ) {
	                connCtx.setConnectionType( sametimeSettings.getFieldValue("connectionType") );
	                applyConfigChanges = true;
	                changesText += "connectionType; ";
	            }
	            if (sametimeSettings.isStringChanged( "proxyHost", isNew, connCtx.getProxyHost() ) ) {
	                connCtx.setProxyHost( sametimeSettings.getFieldValue("proxyHost") );
	                applyConfigChanges = true;
	                changesText += "proxyHost; ";
	            }
	            if (sametimeSettings.isIntChanged( "proxyPort", isNew, connCtx.getProxyPort() ) ) {
	            	// An unparseable proxy port becomes 0.
	            	connCtx.setProxyPort( RequestValueReader.parseIntOr(sametimeSettings.getFieldValue("proxyPort"), 0) );
	                applyConfigChanges = true;
	                changesText += "proxyPort; ";
	            }
	            if (sametimeSettings.isStringChanged( "proxyUserName", isNew, connCtx.getProxyUserName() ) ) {
	                connCtx.setProxyUserName( sametimeSettings.getFieldValue("proxyUserName") );
	                applyConfigChanges = true;
	                changesText += "proxyUserName; ";
	            }
	            if (sametimeSettings.isStringChanged( "proxyPassword", isNew, connCtx.getProxyPassword() ) ) {
	                connCtx.setProxyPassword( sametimeSettings.getFieldValue("proxyPassword") );
	                applyConfigChanges = true;
	                changesText += "proxyPassword; ";
	            }
	            if (sametimeSettings.isBooleanChanged( "useResolveServerNameLocally", isNew, connCtx.proxyResolvesLocally() ) ) {
	            	connCtx.setProxyResolvesLocally( RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("useResolveServerNameLocally"), false) );
	                applyConfigChanges = true;
	                changesText += "useResolveServerNameLocally; ";
	            }
	            config.setConnectionContext( connCtx );
		            
	            // Only a changed config is saved. Before saving, a username or password missing
	            // from the community is filled from the credential store when the store is running
	            // and holds an entry.
	            if (applyConfigChanges) {
	        	    MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0775: config changes for " + community.getHost() + ": " + changesText );
			    	String commId = null;
			    	try {
			    		// If reading the id throws, commId stays null and the credential lookup
			    		// runs with null.
			    		commId = community.getId();
			    	} catch (Exception e) {}
	
		    		try {
				    	CommunityInternal ci = (CommunityInternal)community;
			            // The stored username fills an empty config username but never replaces a
			            // different one; that case is only logged. The stored password always
			            // replaces the config password.
			            if (ci.getUsername() == null || ci.getPassword() == null) {
	
				            ICredentialStoreMgr csmgr = CredentialStoreUtil.getCredentialStoreMgr();
				            if (csmgr == null) {
				                MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1821: Credential store is null" );	            	
				            } else if (!csmgr.isCredentialStoreAvailable()) {
				                MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1823: Account credential store not started" );	            	
				            } else {
					    		ICommunityCredential icc = csmgr.getCommunityCredential(commId);
					    		
					    		if (icc == null) {
					                MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1828: No credentials found for " + commId );
					    		} else {
							    	String configUserName = ci.getConfig().getUsername();     	
							    	if (configUserName == null || configUserName.length()==0) {
									    ci.getConfig().setUsername(icc.getUsername());
							    	} else if (!configUserName.equals(icc.getUsername())) {
						                MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1830: Account username change from " + icc.getUsername() );
							    	}	
								   	ci.getConfig().setPassword(icc.getPassword());
									
					                MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1832: Config sync successful for " + commId );
					    		}
				            }
				    	}
					} catch (Exception e) {
		                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E1835: Error synching config acct " + commId, e );
					}
	            	
		    		// The cast to the internal service interface gives access to updateCommunity.
		    		// addSamlConfig runs after the update and is skipped on releases without it.
		    		CommunityServiceInternal communityServiceInternal = (CommunityServiceInternal)ServiceHub.getService(CommunityService.SERVICE_TYPE);	            
		    		
		            try {
		            	MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M0779: community config update: " + SametimeCommunityAction.configToXml(config) );
		            	communityServiceInternal.updateCommunity(config);
	                	SametimeCommunityAction.invokeCommunityUtil("addSamlConfig", config);
		            	
				    } catch (Exception e) {
		                // After a failed update, the account document and credential store are
		                // inspected only to log diagnostics. The fragment is then closed with the
		                // update's error text, and 0 changes are reported.
		                response.setError( 4437, "MCP038E0781: Error updating Sametime config for " + community.getHost() + ": " + e.getLocalizedMessage() );
		                MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0781: Error updating Sametime config for " + community.getHost(), e );
	
	                	String accountId = community.getId();
		                try {
	                		AccountsManager am = AccountsManagerFactory.getAccountsManager();
	                		if (am==null) {
	                			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1851: Account mgr is null" );
	                		} else {
	                			Account account = am.getAccountByName(accountId);
	                			if (account == null) {
	                				MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1855: Account doc is null for " + accountId );
	                			} else if (account.getAuthType() == null) {
	                				MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1857: Account doc for " + accountId + " has no authtype" );
	                			}
	                		}
	
	                		ICredentialStoreMgr csmgr = CredentialStoreUtil.getCredentialStoreMgr();
	                		if (csmgr == null) {
		                		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1863: Credential store is null" );	            	
	                		} else if (!csmgr.isCredentialStoreAvailable()) {
		                		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1865: Credential store not available" );	            	
	                		}
		                } catch (Exception e2) {
		                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E1868: Error getting account doc for " + accountId, e2 );
		                }
	
		                return appendCommunityError(hostTagXml,response, response.getErrorMessage());
			        }
	            } else {
	                // An empty nochange element tells the caller this community matched but needed
	                // no update.
	                hostTagXml.append(response.buildElement("nochange", null, "")); 
	                MqLogger.getInternalLogger().log(Level.FINEST, "MCP038E0783: No configuration changes found for " + community.getHost() );
	            }
	            boolean defaultChanged = false;
	            // setAsDefault acts only when the field is enabled for this request and true. If
	            // the community is already the default, nothing changes and isDefault is true.
	            // Otherwise it is made the default, and defaultChanged triggers the autologin
	            // check.
	            if (sametimeSettings.isFieldEnabled("setAsDefault", isNew)) {
		            boolean setAsDefault = RequestValueReader.parseBoolean( sametimeSettings.getFieldValue("setAsDefault"), false);      
		    		
		            if (setAsDefault) {
			    		boolean isDefault = false;    		
						try {
				    		Community defaultCommunity = SametimeCommunityAction.getDefaultCommunity();
				    		if (defaultCommunity != null && defaultCommunity.getId().equals(community.getId()) ) {
				    			isDefault = true;
				    		} else {
				    			isDefault = setDefaultCommunity(community);
				    			defaultChanged = true;
							}
						} catch (Exception e) {
							String errorText = "MCP038E0804: Error setting Sametime default community: " + e.getMessage();
							response.setError( 4096, errorText);
						}  
					    hostTagXml.append(response.buildElement("isDefault", null, Boolean.toString(isDefault)));
		            }
	            }
	    		
	            // The labelled block lets each early exit skip the rest of the check. A
	            // non-default community, autologin off, a non-token login or no network each end
	            // it without scheduling a job.
	            if (didFullAutoLogin || defaultChanged) {
			    	CommunityImpl ci = (CommunityImpl)community;
			    	int delay = RequestValueReader.parseIntOr(sametimeSettings.getFieldValue("autoLoginDelay"), -1);
			    	
			    	autoLoginCheck: {
					    try {
					    	// only the default community is checked for autologin
					    	Community defaultCommunity = SametimeCommunityAction.getDefaultCommunity();
					    	// A null default community does not end the check, so the community is
					    	// treated as the default.
					    	if (defaultCommunity!=null && !ci.getId().equals(defaultCommunity.getId())) {
					    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2051: skipping autologin check for non-default community." );
					    		break autoLoginCheck;
					    	}
		                } catch (Exception e) {
		                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E2055: Error checking autologin default community", e );
			    		}
			    		try {
			    			// The LoginMgr autologin preference is aligned with the community's
			    			// loginAtStartup through reflection. On releases without those methods
			    			// the getter yields false and the setter reports false.
			    			boolean autoLogin = ci.getConfig().loginAtStartup();
	    					boolean loginPref = SametimeCommunityAction.invokeBooleanGetter(LoginMgr.getInstance(), "isAutoLoginEnabled", false);
			    			if ( autoLogin != loginPref ) {
			    				boolean ok = SametimeCommunityAction.invokeBooleanSetter(LoginMgr.getInstance(), "setAutoLoginEnabled", autoLogin);
			    				if (ok) {
			    					MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2070: setting autologin preference to " + autoLogin );
			    				} else {
			    					MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2072: no autologin preference available" );
			    				}
			    			}
			    			if (autoLogin) {
				    			// Only token-based (SSO) communities are logged in automatically;
				    			// password logins stop here.
				    			if ( !ci.getConfig().loginByToken() ) {
				    				MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2078: Will not attempt autologin for non-SSO connections." );
				    				break autoLoginCheck;
				    			}
			    			} else {
			    				break autoLoginCheck;
			    			}
				    
			    		} catch (Throwable t) {
			    			// If this step throws, the check does not stop; it goes on to the
			    			// network test.
			    			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E2082: Error setting autologin pref", t );
					    }
			    		try {
			    			if (!LoginUtil.isNetworkConnectionAvailable()) {
			    				MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2089: No network connection for autologin process." );
			    				break autoLoginCheck;
			    			}
			    		} catch (Throwable t) {
			    			// A failing network check is only logged, and the job is still
			    			// scheduled.
			    			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E2092: Error checking for login connectivity", t );
					    }
			    		Job autologinJob = new SametimeAutoLoginJob( this, "sametime autologin", ci );
			    		try {
			    			// A negative delay, which is the -1 default when autoLoginDelay is
			    			// missing or unparseable, is replaced by the
			    			// loginEarlyStartupDelaySeconds preference. The instance scope is
			    			// tried first, then the default scope, then 10 seconds. Once the
			    			// workspace is ready the delay is halved and truncated: 10 becomes 5,
			    			// 7 becomes 3.
			    			if (delay < 0) {
			    				PreferencesAction p = new PreferencesAction();
			    				String delaySetting = PreferencesAction.getNodeValue("instance", "com.ibm.collaboration.realtime.login", "loginEarlyStartupDelaySeconds");
			    				if (delaySetting == null) {
			    					delaySetting = PreferencesAction.getNodeValue("default", "com.ibm.collaboration.realtime.login", "loginEarlyStartupDelaySeconds");
			    				}
			    				delay = RequestValueReader.parseIntOr( delaySetting, 10);
			    			}
			    			if (EclipseRuntime.getInstance().isWorkspaceReady()) {
			    				delay = (int)(0.5 * delay);
			    			}
			    			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2125: kicking off Sametime autologin process for " + ci.getId() + "; startup delay = " + delay );
			    			autologinJob.setSystem(true);
			    			// schedule takes milliseconds, so a 5 second delay becomes 5000. The
			    			// job is marked as a system job.
			    			autologinJob.schedule(delay * 1000);
			    			
			    		} catch (Throwable t) {
			    			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E2132: Error kicking off Sametime autologin process for " + ci.getId(), t );
			    		} 
			    	}
			    }
    
            	// The final config is appended, the fragment is closed without an error, and 1 is
            	// returned even when nothing changed. changesMade therefore counts communities
            	// processed, not fields edited.
            	hostTagXml.append( configToXml( config ) );
				appendCommunityError(hostTagXml,response,null);
				return 1;
			} else {
				/* remove community */
				String id = community.getId();
				hostTagXml.append (response.buildElement ("id", null, id)); 
        		String hostname = community.getHost();
                hostTagXml.append (response.buildElement( "hostname", null, hostname)); 

				try {
					boolean deleteConfig = false;
					// A null or empty host leaves deleteConfig false, so the community is kept.
					// Otherwise a managed community is kept when managed exclusion is on, which a
					// reset always sets. Any other community is checked against the exclude
					// patterns.
					if ( community.getHost() != null && community.getHost().length() != 0 ) {
			        	// managed communities and exclude pattern matches are not removed
						deleteConfig = true;
						
						boolean isManaged = EclipseRuntime.getInstance().hasCommunity(community);
						if ( sametimeSettings.isManagedExcluded() && isManaged ) {
							MqLogger.getInternalLogger().log(Level.FINE, "MCP038M0836: Community " + community.getId() + " '" + community.getHost() + "' not removed because it is managed." );
							deleteConfig = false;
						} else {
							// The user exclusion test tries the user id first and falls back to
							// the display user name.
							boolean matchesServer = SametimeSettings.matchesAny(
					        		community.getHost(),
					        		sametimeSettings.getExcludeServerNamePatterns(),
									true);
							boolean matchesUser = SametimeSettings.matchesAny(
						                                community.getUserId(),
						                                sametimeSettings.getExcludeUserNamePatterns(),
						                                true);
                            if ( !matchesUser ) {
                                    matchesUser = SametimeSettings.matchesAny(
                                            community.getUsername(),
                                                    sametimeSettings.getExcludeUserNamePatterns(),
                                                    true);
                        	}
							// Removal is skipped only when at least one exclude list is non-empty
							// and both the server test and the user test matched. With both lists
							// empty the community is always removed.
							if ( ( sametimeSettings.getExcludeServerNamePatterns().size() == 0
						          && sametimeSettings.getExcludeUserNamePatterns().size() == 0
                                  )
								|| !( matchesServer && matchesUser ) ) {
								// The community does not match an exclude pattern: continue with removal
                            }
							else {
								MqLogger.getInternalLogger().log(Level.FINE, "MCP038M0859: Community " + community.getId() + " '" + community.getHost() + "' not removed because of servername/username match." );
								deleteConfig = false;
							}
						}
					}
	
					if ( !deleteConfig ) {
						// A kept community returns 0 without writing its fragment, even though the
						// id and hostname were already added to the buffer.
						return 0;
					}
					// removeCommunity logs out first if needed. The managed record in
					// EclipseRuntime is dropped only after the community is deleted, and a failure
					// there is ignored.
					removeCommunity(community);
					hostTagXml.append( response.buildElement( "deleteSuccessful", null, "true" ) );
					MqLogger.getInternalLogger().log(Level.FINEST, "MCP038E0657: Deleted community " + community.getId() + " for " + community.getHost() );
					appendCommunityError(hostTagXml,response,null);
					try {
						EclipseRuntime.getInstance().removeCommunity(community);
					} catch (Exception e) {}
					return 1;
			    }
			    catch ( Exception ce ) {
					String errorMessage = "MCP038E0668: Could not delete community " + community.getId() + " for " + community.getHost() + ": " + ce.getLocalizedMessage();
					hostTagXml.append( response.buildElement( "deleteSuccessful", null, "false" ) );
					response.setError( 4436, errorMessage );
					return appendCommunityError(hostTagXml, response, "MCP038E0668: Could not delete community");
				}
			}
		} catch (Exception e) {
            response.setError( 4096, "MCP038E0816: Error updating or creating Sametime community: " + e.getMessage() );
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0816: Error updating or creating Sametime community", e);
			return appendCommunityError(hostTagXml,response,"MCP038E0816: Unknown error: " + e.getLocalizedMessage());
		}
	}
	
	
    /**
     * Builds a sametimeVersion element with build, product name and release. It adds a properties
     * child with one element per build property, each named after the property key. The order of
     * those elements follows the Properties table's key enumeration, not the order in the build
     * file.
     */
    private static String getSametimeInfoXml() {
    	XmlResponse response = new XmlResponse();
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("<sametimeVersion>");
    	sb.append( response.buildElement( "build", null, ProductVersion.getBuild() ) );
    	sb.append( response.buildElement( "productName", null, ProductVersion.getProductName() ) );
    	sb.append( response.buildElement( "release", null, ProductVersion.getRelease() ) );
    	
    	StringBuffer properties = new StringBuffer();
    	Properties buildProperties = ProductVersion.getBuildProperties();
    	Enumeration<Object> e = buildProperties.keys();
    	
    	while ( e.hasMoreElements() ) {
    		String s = e.nextElement().toString();
    		properties.append(response.buildElement(s, null, (String)buildProperties.get(s)));
    	}
    	sb.append("<");
    	sb.append("properties>");
    	sb.append(properties.toString());
    	sb.append("</properties>");
    	
    	sb.append("</");
    	sb.append("sametimeVersion>");
    	
    	return sb.toString();
    }

    //
    // Community functions
    //

    public static Community getDefaultCommunity() {
        // The service is looked up on every call with no cached reference. The probe in execute
        // therefore sees the current state of the service.
        CommunityService communityService = (CommunityService)ServiceHub.getService(CommunityService.SERVICE_TYPE);
        return communityService.getDefaultCommunity();
    }
	
    /**
     * Always returns true; a failure surfaces as an exception for the caller to handle.
     */
    private static boolean setDefaultCommunity( Community community ) {
        CommunityServiceInternal communityServiceInternal = (CommunityServiceInternal)ServiceHub.getService(CommunityService.SERVICE_TYPE);
    	
    	communityServiceInternal.setDefaultCommunityId( community.getId() );
    	return true;
	}

    public static List getAllCommunities() {
        // Returns whatever list the service gives, possibly null. Callers here check for null and
        // empty before iterating.
        CommunityService communityService = (CommunityService)ServiceHub.getService(CommunityService.SERVICE_TYPE);
        return communityService.getAllCommunities();
    }

    private String getCommunityXml( Community community ) {
    	// The cast assumes a CommunityImpl; the result is the configToXml rendering of its current
    	// config.
    	CommunityImpl communityImpl = (CommunityImpl)community;
    	CommunityConfig config = communityImpl.getConfig();    	
    	return configToXml(config);
    }

    /**
     * Emits a fixed subset of config fields. The password and connection context are not included,
     * so the FINEST log lines built from this contain no passwords. A null config gives null.
     */
    @SuppressWarnings("deprecation")
	private static String configToXml( CommunityConfig config ) {
		if (config == null ) {
			return null;
		}
    	XmlResponse response = new XmlResponse();
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("<communityConfig>");
    	sb.append ( response.buildElement ("id", null, config.getId()) ); 
    	sb.append ( response.buildElement ("name", null, config.getName()) ); 
    	sb.append ( response.buildElement ("host", null, config.getHost()) ); 
    	sb.append ( response.buildElement ("userID", null, config.getUserId()) ); 
    	sb.append ( response.buildElement ("userName", null, config.getUsername()) ); 
    	sb.append ( response.buildElement ("port", null, Integer.toString(config.getPort())) ); 
    	sb.append ( response.buildElement ("authType", null, config.getAuthType()) ); 
    	sb.append ( response.buildElement ("keepAliveInterval", null, Integer.toString(config.getKeepAliveInterval()) ) ); 
    	sb.append ( response.buildElement ("shouldSavePassword", null, Boolean.toString(config.savePassword()) ) ); 
    	sb.append ( response.buildElement ("shouldLoginAtStartup", null, Boolean.toString(config.loginAtStartup()) ) ); 
    	sb.append ( response.buildElement ("shouldLoginByToken", null, Boolean.toString(config.loginByToken()) ) ); 
    	
    	sb.append("</"); 
    	sb.append ( "communityConfig" ); 
    	sb.append (">"); 

    	return sb.toString();
    }
    
    /**
     * Used on the login principal to derive a user name. Text from the first "/" is cut off, then
     * text up to the first "=". For example, "CN=User One/O=Org" becomes "CN=User One" and then
     * "User One". Because the index must be above 0, a leading "/" or "=" is left in place.
     */
    public static String extractHostName( String serverName ) {
    	String host = serverName;
    	
    	// get rid of any slashes and everything to the right
    	int i = serverName.indexOf('/');
    	if ( i > 0 ) {
    		host = host.substring(0, i);
    	}
    	
    	// get rid of any leading "cn=" or o=
    	i = host.indexOf('=');
    	if ( i > 0 ) {
    		host = host.substring(i+1);
    	}
    	
    	return host;
    }

    /**
     * Builds a config on port 1533 for the logged-in principal. When no username is given, the
     * common-name part of the principal is used. The id comes from generateCommunityId after host
     * and user are set. The name then becomes host plus id; for example, host "chat.example.org"
     * with id "X" gives "chat.example.org X". An empty hostname creates a community with an empty
     * host.
     */
    private Community createCommunity( String hostname, String username, boolean autologin ) {
        String userID = SametimeCommunityAction.getLoginPrincipalName(); 
        
        if ( username == null || username.trim().length()==0 ) {
        	username = SametimeCommunityAction.extractHostName( userID );
        }

    	CommunityConfig config = new CommunityConfig();
    	config.setPort(1533);
    	config.setProviderId("Sametime");
    	if ( hostname != null && hostname.length() > 0 ) {
        	config.setHost(hostname);
        	config.setUserId(userID);
        	config.setUsername(username);
        	config.setName(hostname);
    	} else {
        	config.setHost("");
    	}
	    if (autologin) {
	    	config.setLoginAtStartup(true);
	    }
	    
		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M1162: Creating new Sametime community. Host: " + hostname +
				"; user: " + username + "; autologin: " + autologin );

		CommunityServiceInternal communityServiceInternal = (CommunityServiceInternal)ServiceHub.getService(CommunityService.SERVICE_TYPE);	            
	    
		String communityId = communityServiceInternal.generateCommunityId(config);
		config.setId(communityId);
        if ( hostname != null && hostname.length() > 0 ) {
        	config.setName(hostname + " " + communityId);
        }

        return communityServiceInternal.createCommunity(config);
	}

	/**
	 * Logs out first and polls the login state up to 8 times at 250 ms, about two seconds. It then
	 * deletes the community whether or not logout finished. The SAML config, where the release
	 * supports it, is removed before the community config.
	 */
	private void removeCommunity( Community community ) {
		if (community.isLoggedIn() || community.isLoggingIn()) {
			// logout first
			try {
				community.logout();
				int i=0;
				while (i++<8) {
					Thread.sleep(250);
					if (!community.isLoggedIn()) break;
				}
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E1417: error logging out of community " + community.getId(), e );
			}
		}
        CommunityConfig config = ((CommunityImpl)community).getConfig();
        SametimeCommunityAction.invokeCommunityUtil("deleteSamlConfig", config);
        CommunityServiceInternal communityServiceInternal = (CommunityServiceInternal)ServiceHub.getService(CommunityService.SERVICE_TYPE);
		communityServiceInternal.deleteCommunity(config);
	}
	
	/**
	 * Runs a method returning a boolean, and gets the result or a default value.
	 */
    public static boolean invokeBooleanGetter( Object invokeOn, String methodName, boolean defaultValue ) {
        // Only public methods with no parameters are found, looked up on the runtime class. A
        // missing method is logged at FINEST and other failures at FINE. A null or non-Boolean
        // result keeps the default.
        boolean returnValue = defaultValue;
    	try {
            Object[] args = new Object[] {};
            Class<?>[] params = new Class[] {};
            Object o;
            Method method;
            method = invokeOn.getClass().getMethod( methodName, params );
            o = method.invoke( invokeOn, args );

            if (o instanceof Boolean) {
            	returnValue = ((Boolean)o).booleanValue();
            }
    	} catch (NoSuchMethodException nsme) {
    		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M1299: " + methodName + " not found" );
    	} catch (Exception e) {
    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1301: Unexpected error running " + methodName, e);
    	}
        return returnValue;
    }

	/**
	 * Runs a method taking a boolean; returns true if it could be run.
	 */
    public static boolean invokeBooleanSetter( Object invokeOn, String methodName, boolean parameter ) {
    	// The lookup wants a method taking primitive boolean, so one declared with a Boolean
    	// parameter is not found and false is returned.
    	try {
            Object[] args = new Object[] { Boolean.valueOf(parameter) };
            Class<?>[] params = new Class[] { boolean.class };
            Method method;
            method = invokeOn.getClass().getMethod( methodName, params );
            method.invoke( invokeOn, args );
            return true;
    	} catch (NoSuchMethodException nsme) {
    		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M1325: " + methodName + " not found" );
    	} catch (Exception e) {
    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1327: Unexpected error running " + methodName, e);
    	}
        return false;
    }

	/**
	 * Takes the first principal of the secure platform login subject, so the order of the
	 * principal set decides which name is used. An empty set makes next() throw
	 * NoSuchElementException.
	 */
	public static String getLoginPrincipalName() {
        // Determine the name of the logged in user to include in the configuration
		return SecurePlatform.getLoginContext().getSubject().getPrincipals().iterator().next().getName();
	}
	
	/**
	 * With no communities, creates one from the stored root path, makes it the default and clears
	 * the last-login preferences. With exactly one, leaves it alone. With several, removes those
	 * whose host is blank, keeping the first when all are blank. It then makes sure a default
	 * exists, choosing the first community and clearing last-login preferences. Errors are only
	 * logged.
	 */
	@SuppressWarnings("unchecked")
	public final void fixEmptyCommunities() {
    	MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M1445: Running fixEmptyCommunities");
    	try {
    		// Get all the communitites
    		List allCommunities = SametimeCommunityAction.getAllCommunities();
    		
    		if ( allCommunities == null || allCommunities.size() == 0 ) {
    			try {
    				MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M1455: Creating new default Sametime community" );
    				Community community = createCommunity( EclipseRuntime.getInstance().getRootPath(), null, false);
    				setDefaultCommunity(community);
    			} catch ( Exception e ) {
    				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E1465: Error creating new default Sametime community", e );
    			}
    			
    			// remove the last login prefs
    			clearLastLoginPrefs( true );
    		} else if ( allCommunities.size()==1 ) {
    			// a single community is left as it is
    		} else {    			
        		// Count how many communities are empty
    			int emptyCount = 0;
    			Iterator iterator = allCommunities.iterator();
    			Community community;
    			while (iterator.hasNext()) {
    				community = (Community)iterator.next();
    				// A host made only of whitespace counts as empty, the same as an empty string.
    				if (community.getHost().trim().length()==0) {
    					emptyCount++;
    				}
    			}
    			
    			if (emptyCount>0) {
    				// leave one empty community if there are no non-empty ones
    				iterator = allCommunities.iterator();
    				// Example: with three communities all blank, this next() skips the first and
    				// the other two are removed. With two blank among five, both blank ones are
    				// removed and the three others are kept.
    				if (emptyCount == allCommunities.size()) {
    					iterator.next();
    				}
        			while (iterator.hasNext()) {
	    				community = (Community)iterator.next();
	    				if (community.getHost().trim().length()==0) {
	    					MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1512: Removing empty community " + community.getId() );
	    					removeCommunity( community );
	    				}
	    			}
    			}    			
    		}

    		// Make sure the default community pref setting is set
    		Community community = SametimeCommunityAction.getDefaultCommunity();
    		if (community == null) {
    			// The list is read again after the removals, so index 0 is the first remaining
    			// community.
    			community = (Community)SametimeCommunityAction.getAllCommunities().get(0);
    			setDefaultCommunity(community);
    			// remove the last login prefs
    			clearLastLoginPrefs( true );
    		}
    		
    	} catch (Exception e) {
    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038E1519: Error fixing empty Sametime communities", e );
    	}
	}

	/**
	 * Reaches into the buddy list manager's private blStorageMgr field and sets its
	 * resolveBuddyListCommunities boolean to false when it is true. Only fields declared on the
	 * storage object's own class are searched, not inherited ones. Any failure, including a
	 * missing manager or field, ends quietly with a FINE log.
	 */
	private void disableStorageResolve() {
		Object blStorageManager;
    	// just set field blStorageMgr resolveBuddyListCommunities = false
		try {
			BuddyListMgr blMgr = SametimeCommunityAction.getBuddyListMgr();
			if (blMgr == null) {
		    	MqLogger.getInternalLogger().log(Level.FINE, "MCP038E1636: BuddyList mgr not found" );
				return;
			}
			blStorageManager = SametimeCommunityAction.getFieldValue(blMgr, "blStorageMgr");
			if (blStorageManager == null) {
		    	MqLogger.getInternalLogger().log(Level.FINE, "MCP038E1641: Sametime storage not available" );
				return;
			}
			String name = "resolveBuddyListCommunities";
			Field[] fieldList;
			Field field;
		
			fieldList = blStorageManager.getClass().getDeclaredFields();
			for (int i=0;i<fieldList.length;i++) {
				field = fieldList[i];
				if (field.getName().equals(name)) {
					field.setAccessible( true );
					boolean bValue = field.getBoolean( blStorageManager );
		    	
					if (bValue) {
						// if it is true, change to false
				    	MqLogger.getInternalLogger().log(Level.FINE, "MCP038M1684: Setting Sametime storage pref" );
						field.setBoolean( blStorageManager, false );
					}
					break;
				}
			}
		} catch (Throwable e) {
	    	MqLogger.getInternalLogger().log(Level.FINE, "MCP038E1689: Error setting Sametime storage pref", e );
		}
	}
	
	/**
	 * Gets a private field value.
	 */
	private static Object getFieldValue( Object o, String name ) {
		// Searches only fields declared on the object's exact class, so an inherited field is not
		// found. Returns null when the field is absent or inaccessible, and also when it holds
		// null, so callers cannot tell these cases apart.
		Field[] fieldList;
		
		fieldList = o.getClass().getDeclaredFields();
		for (int i=0;i<fieldList.length;i++) {
			if (name.equals(fieldList[i].getName())) {
				try {
					fieldList[i].setAccessible( true );
					return fieldList[i].get( o );
			    } catch (IllegalAccessException e) {
			    }
			}
		}
		
		return null;
	}

	/**
	 * Removes the last login prefs of the Sametime login.
	 */
	private static boolean clearLastLoginPrefs(boolean justUsername) {
		// Deletes five instance-scope preferences of the realtime login node, covering last user,
		// host, status, password presence and autologin. The result is always true.
		PreferencesAction p = new PreferencesAction();
		p.deletePreference("instance", "com.ibm.collaboration.realtime.login", "lastUsername");
		p.deletePreference("instance", "com.ibm.collaboration.realtime.login", "lastHost");
		p.deletePreference("instance", "com.ibm.collaboration.realtime.login", "lastStatus");
		p.deletePreference("instance", "com.ibm.collaboration.realtime.login", "lastPasswordIsNotNull");
		p.deletePreference("instance", "com.ibm.collaboration.realtime.login", "autologin");
		return true;
	}	
	
	/**
	 * Runs a static CommunityUtil method taking the community config, if that method exists.
	 */
	private static void invokeCommunityUtil(String methodName, CommunityConfig config) {
		// Calls a static CommunityUtil method with the config. A missing method is ignored without
		// logging, so releases without SAML helpers still work; other errors are logged at FINE.
		if (config == null) return;
		try {
			Object[] args = new Object[] {config};
			Class<?>[] params = new Class[] { CommunityConfig.class };
			Method method;
			method = CommunityUtil.class.getMethod( methodName, params );
			method.invoke( null, args );
		} catch (NoSuchMethodException nsme) {
			// ignore this
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2114: Unexpected error running community method", e);
		}
	}
	
	/**
	 * Runs a method returning a String, and gets the result or a default value.
	 */
    private static String invokeStringGetter( Object invokeOn, String methodName, String defaultValue ) {
        // Same lookup rules as invokeBooleanGetter. A null or non-String result keeps the default,
        // which the SAML loop passes as "".
        String returnValue = defaultValue;
    	try {
            Object[] args = new Object[] {};
            Class<?>[] params = new Class[] {};
            Object o;
            Method method;
            method = invokeOn.getClass().getMethod( methodName, params );
            o = method.invoke( invokeOn, args );

            if (o instanceof String) {
            	returnValue = (String)o;
            }
    	} catch (NoSuchMethodException nsme) {
    		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2157: " + methodName + " not found" );
    	} catch (Exception e) {
    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2159: Unexpected error running " + methodName, e);
    	}
        return returnValue;
    }

	/**
	 * Runs a method taking a String; returns true if it could be run.
	 */
    private static boolean invokeStringSetter( Object invokeOn, String methodName, String parameter ) {
    	// Finds only a public method taking exactly one String. Returns false when it is missing
    	// or throws, and the caller in the SAML loop does not check that result.
    	try {
            Object[] args = new Object[] { parameter };
            Class<?>[] params = new Class[] { String.class };
            Method method;
            method = invokeOn.getClass().getMethod( methodName, params );
            method.invoke( invokeOn, args );
            return true;
    	} catch (NoSuchMethodException nsme) {
    		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2183: " + methodName + " not found" );
    	} catch (Exception e) {
    		MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2185: Unexpected error running " + methodName, e);
    	}
        return false;
    }
    
    /**
     * Matches public method names ignoring case and ignoring parameters, so any overload with that
     * name counts. A null target is caught and reported as false.
     */
    private static boolean hasMethod( Object invokeOn, String methodName ) {
		try {
			Method[] allMethods;
			
			allMethods = invokeOn.getClass().getMethods();
			
			for (Method method : allMethods) {
				if (methodName.equalsIgnoreCase(method.getName())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2201: error finding " + methodName, e );
			return false;
		}
    }
    
    /**
     * Version-safe routine for accessing the BuddyListMgr
     */
	public static BuddyListMgr getBuddyListMgr() {
		// Tries BuddyListMgr.getInstance first. If that throws or yields null and the Notes
		// version string starts with "8.", it calls ImHub's getBuddyListMgr through reflection.
		// Returns null when both fail, which disableStorageResolve checks.
		BuddyListMgr blMgr = null;
		
        try {
        	blMgr = BuddyListMgr.getInstance();
        }
        catch (Throwable t) {
        	MqLogger.getInternalLogger().log(Level.WARNING, "MCP038M2218: BuddyListService not found", t );
        }
    	
    	try {
    		if (blMgr == null) {
    			Version version = EclipseRuntime.getInstance().getNotesVersion();
    			String versionCheck = version == null ? "" : version.toString();
    			if (versionCheck.startsWith("8.")) {
    				Object[] args = new Object[] {};
    				Class<?>[] params = new Class[] {};
    				Method method;
    				method = ImHub.class.getMethod( "getBuddyListMgr", params );
    				blMgr = (BuddyListMgr) method.invoke( ImHub.getDefault(), args );
    			}
    		}	    	
    	} 
    	catch (Throwable t) {
    		MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2210: old BuddyListService retriever also failed", t );
    	}

    	return blMgr;
	}
	
	/**
	 * Prefers CommunityUtil.isSmartCloud when the release provides it. When that method is
	 * missing, throws or returns null, the host is lower-cased and checked against a fixed list of
	 * domain suffixes. A null or empty host is never classified as cloud.
	 */
	private static boolean isSmartCloudCommunity(Community community) {
		if ( community == null ) {
			return false;
		}
		String server = community.getHost();
		if ( server == null || server.length()==0 ) {
			return false;
		}

		boolean foundInAPI = false;
		// Starts as TRUE, but that value is only returned when the reflective call succeeded and
		// set foundInAPI, in which case it has already been overwritten.
		Boolean isSmartCloud = Boolean.TRUE;
		
		try {
			CommunityConfig config;
			
			config = ((CommunityImpl)community).getConfig();
			Object[] args = new Object[] {config};
			Class<?>[] params = new Class[] { CommunityConfig.class };
			Method method;
			method = CommunityUtil.class.getMethod( "isSmartCloud", params );
			isSmartCloud = (Boolean)method.invoke( null, args );

			foundInAPI = true;
		} catch (NoSuchMethodException nsme) {
			// ignore this
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2230: error checking smart cloud server name", e );
			foundInAPI = false;
		}
		
		if (foundInAPI && isSmartCloud != null) {
			return isSmartCloud.booleanValue();
		} 
		
		server = server.toLowerCase();
		isSmartCloud = server.endsWith(".collabserv.com") ||
				server.endsWith(".collabservnext.com") ||
				server.endsWith(".collabservintegration.com") ||
				server.endsWith(".collabservstage.com") ||
				server.endsWith(".collabservsvtperf1.com") ||
				server.endsWith(".ibm.com")
		;
		
		return isSmartCloud.booleanValue();
	}

}
