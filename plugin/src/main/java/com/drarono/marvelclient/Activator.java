package com.drarono.marvelclient;

import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.service.ILoginContextService;
import com.drarono.marvelclient.actions.AnalyzeAction;
import com.drarono.marvelclient.actions.ChangeEclipseLoggingAction;
import com.drarono.marvelclient.actions.ConnectionsAccountAction;
import com.drarono.marvelclient.actions.LauncherItemAction;
import com.drarono.marvelclient.actions.LoggingAction;
import com.drarono.marvelclient.actions.MeetingServerAction;
import com.drarono.marvelclient.actions.PluginActionHandler;
import com.drarono.marvelclient.actions.PluginActions;
import com.drarono.marvelclient.actions.PluginInfoAction;
import com.drarono.marvelclient.actions.PreferencesAction;
import com.drarono.marvelclient.actions.SametimeCommunityAction;
import com.drarono.marvelclient.actions.SametimeSettingsHandler;
import com.drarono.marvelclient.actions.SetMastheadButtonsAction;
import com.drarono.marvelclient.actions.SidebarAction;
import com.drarono.marvelclient.actions.SpellcheckAction;
import com.drarono.marvelclient.actions.StartupTabsAction;
import com.drarono.marvelclient.actions.VersionAction;
import com.drarono.marvelclient.actions.WorkbenchFileCleaner;
import com.drarono.marvelclient.logging.TraceLogger;
import com.drarono.marvelclient.sametime.ResetListener;
import com.drarono.marvelclient.updatetools.ProvisioningJobListener;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mq.MessageBuffer;
import com.drarono.rpc.mq.MessageSender;
import com.drarono.rpc.mq.QueueListener;
import com.drarono.rpc.mq.QueueMessageSender;
import com.drarono.rpc.mq.QueueThread;
import com.drarono.rpc.mq.StringBufferSink;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.RequestDispatcher;
import com.drarono.rpc.mqrequest.RequestParser;
import com.drarono.rpc.mqrequest.ResultFormatter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The shared instance
	static Activator instance;
    /**
     * Set on every start, even when the plug-in is disabled by startup option; stop() never clears
     * it.
     */
    private static BundleContext bundleContext;
	
	// The Lotus Notes dll handler
	private volatile QueueThread queueThread;
	// The message handler
	private QueueListener messageListener;
	// The message queue
	MessageBuffer messageBuffer;
	// The message handler
	MessageSender messageSender;
	// The command handler
	RequestDispatcher requestDispatcher;
	// The request parser
	private RequestParser requestParser;
	// The result formatter
	private ResultFormatter resultFormatter;
	// The login event listener
	private ILoginContextEventListener loginListener;
	/**
	 * Kept so stop() can unregister them. sametimeListener also marks that the Sametime listeners
	 * were attached, so attachSametimeListeners runs its body only once.
	 */
	private IWorkbenchListener workbenchListener;
	private IWindowListener windowListener;
	private ProvisioningJobListener jobListener;
	ResetListener sametimeListener;
	
	
	// Logger instances
	Logger marvelLogger, rpcLogger;
	// Debug responses flag
	boolean logResponses = false;
	
	// Command line startup options
	private Set startupOptions;

	// Track login events
	private volatile int loginEvents = 0, loginCompletions = 0;
	/**
	 * Written only inside the synchronized record methods; volatile lets other threads read the
	 * latest counts and time without the lock. lastLoginTime stays 0 until the first completion.
	 */
	private volatile long lastLoginTime = 0;
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Cleared first thing in stop(); LoginListenerThread checks it to stop retrying once the
		// plug-in is gone.
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	 @Override
	public void start(BundleContext context) throws Exception {
        super.start(context);
        // Assigned before the disable check, so the context is available even when nothing else is
        // set up.
        bundleContext = context;
        
        // do nothing if "disable" was passed in the startup options 
        if(hasStartupOption("disable")){
        	MqLogger.getMqLogger().log(Level.WARNING, "Acme MarvelClient Plugin disabled via startup options");
        	return;
        }
       
        try{
			// set the plugin start time
        	EclipseRuntimeHolder.INSTANCE.setPluginStartTime(System.currentTimeMillis());
        }catch(Exception ex){ 
        	// but if this fails, don't worry about it for now
        }
		// set up the loggers
		rpcLogger = MqLogger.getMqLogger();
		// The first catch below tolerates a null internal logger, but the log calls after it do
		// not check again.
		marvelLogger = MqLogger.getInternalLogger();
		try{
			TraceLogger.getInstance().initialize();
		}catch (Exception ex){
			if(marvelLogger == null){
				System.err.println("MarvelClient logger is null!");
			}else{
				marvelLogger.log(Level.WARNING, "MCP010E0345: Error setting up loggers", ex);
			}
		}
		// Option names are compared in lower case, so any spelling of "LogNotesThreads" on the
		// command line matches.
		if(hasStartupOption("lognotesthreads")){
			MqLogger.enableThreadLogging(true);
		}
		// notify the user of install and version
		String version = "Acme MarvelClient Plugin";
		try{
			// A missing Bundle-Version header yields null and toString throws; the catch leaves
			// the plain name in the message.
			version += " version " + this.getBundle().getHeaders().get("Bundle-Version").toString();
		}catch(Exception ex){
			// version is optional
		}
		rpcLogger.log(Level.INFO, version + " is installed");
		marvelLogger.log(Level.INFO, version + " is installed");
		
		// registerAction catches its own failures, so this catch only sees errors from creating
		// the dispatcher, parser or formatter; those skip every registration after them.
		try {
			messageBuffer = new StringBufferSink();
			// Create the message handler
			messageSender = new QueueMessageSender();
			// Create the command handler
			requestDispatcher = new RequestDispatcher();
			// Create the request parser
			requestParser = new SidebarManager();
			// Create the result formatter
			resultFormatter = new WorkbenchSidebar();
			
			
			// Register the commands and handlers
			requestDispatcher.setParser(requestParser);
			requestDispatcher.setFormatter(resultFormatter);
			// Each call creates a new handler object, so a class listed under several triggers
			// (PreferencesAction has three) gets a separate instance per trigger.
			registerAction("getVersion", 			VersionAction.class);
			registerAction("installFeature", 		PluginActionHandler.class);
			registerAction("uninstallFeature", 		PluginActionHandler.class);
			registerAction("getPreference", 		PreferencesAction.class);
			registerAction("setPreference", 		PreferencesAction.class);
			registerAction("changeSametimeCommunity", SametimeCommunityAction.class);
			registerAction("setLogFile", 			LoggingAction.class);
			registerAction("syn", 					PluginInfoAction.class);
			registerAction("setSpellcheckWords", 	SpellcheckAction.class);
			registerAction("setSametimeStatusMessages", 	SametimeSettingsHandler.class);
			registerAction("setSametimeAutoStatusChanges", 	SametimeSettingsHandler.class);
			registerAction("setSametimeNotifications", 		SametimeSettingsHandler.class);
			registerAction("changeSametimeMeetingServer", 	MeetingServerAction.class);
			registerAction("changeConnectionsPlugin",		ConnectionsAccountAction.class);
			registerAction("flushPreferences",				PreferencesAction.class);
			registerAction("setStartupTabs",				StartupTabsAction.class);
			registerAction("setMastheadButtons",			SetMastheadButtonsAction.class);
			registerAction("restartPrompt",					PluginActionHandler.class);
			registerAction("changeEclipseLogging",			ChangeEclipseLoggingAction.class);
			registerAction("findPlugin",					PluginActions.class);
			registerAction("analyze", 						AnalyzeAction.class);
			registerAction("setSidebarState", 				SidebarAction.class);
			registerAction("cleanWorkbenchFiles",			WorkbenchFileCleaner.class);
			registerAction("migrateSametimeCloudCommunity", SametimeCommunityAction.class);
			registerAction("launcherItemHide", 				LauncherItemAction.class);
			registerAction("launcherItemBypass", 			LauncherItemAction.class);
			
		}catch(Throwable e){
			rpcLogger.log(Level.WARNING, "MCP010E0133: Error registering actions");
			marvelLogger.log(Level.WARNING, "MCP010E0133: Error registering actions", e);
		}
		
	
		// Set up the login listener
		loginListener = new LoginListener(this);
		// loginListener must exist before this call, because addLoginListeners registers that very
		// object.
		try{
			// Returns false while the auth bundle is not yet ACTIVE; the thread then retries once
			// a second.
			if(!addLoginListeners()){
				marvelLogger.log(Level.FINEST, "MCP010M0200: Using thread to initialize login listeners");
				// login bundle not yet active. Wait for it in a thread before registering listeners.
				LoginListenerThread loginThread = new LoginListenerThread(this, System.currentTimeMillis());
				loginThread.start();
			}
		}catch(Throwable e){
			rpcLogger.log(Level.WARNING, "MCP010E0205: Error adding login listeners", e);
			marvelLogger.log(Level.WARNING, "MCP010E0205: Error adding login listeners", e);
		}
		
		// set up the listeners for workspace initialization
		try{
			// getWorkbench throws if no workbench is running; the catch absorbs it and neither
			// listener is added.
			final IWorkbench workbench = PlatformUI.getWorkbench();
			workbenchListener = new WorkbenchShutdownListener(this);
			workbench.addWorkbenchListener(workbenchListener);
			///
			//NOTE: THIS IS A ONE-SHOT THREAD - IT CAN ONLY BE STARTED ONCE
			///
			WorkspaceReadyThread workspaceReadyThread = new WorkspaceReadyThread(this);
			// The listener starts this thread on the first opened window only; a Thread can be
			// started once, so later windows skip it.
			windowListener =  new WindowOpenedListener(this, workspaceReadyThread);
			workbench.addWindowListener(windowListener);
		}catch(Throwable e){
			rpcLogger.log(Level.WARNING, "MCP010E0218: Error adding workspace listeners", e);
			marvelLogger.log(Level.WARNING, "MCP010E0218: Error adding workspace listeners", e);
		}
		
		// set up the listeners for jobs
		try{
			jobListener = new ProvisioningJobListener();
			// Registered with the global job manager; stop() removes it.
			Job.getJobManager().addJobChangeListener(jobListener);
		}catch(Throwable e){
			rpcLogger.log(Level.WARNING, "MCP010E0232: Error adding job listeners", e);
			marvelLogger.log(Level.WARNING, "MCP010E0232: Error adding job listeners", e);
		}
		
		// initialize the Sametime plugin communities if notesVersion = 8.0*
		try{
			Version notesVer = EclipseRuntimeHolder.INSTANCE.getNotesVersion();
			// A null version becomes "", which never starts with "8.0", so only the
			// preloadsametime option triggers the preload then.
			String sNotesVer = (notesVer == null) ? "" : notesVer.toString();
			
			// "8.0.1" matches but "8.5" does not. Communities are preloaded only before login;
			// once logged in this step does nothing.
			if(sNotesVer.startsWith("8.0") || hasStartupOption("preloadsametime")){
				// load the communities
				if (!SecurePlatform.isLoggedIn())
				   {
				   SametimeCommunityAction.getAllCommunities();
				   } 
			}
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010E0240: Error initializing Sametime plugin", e);
		}
		
	}

	/**
	 * Registers for login events. Returns false if the bundle is not available.
	 * @return true if the login bundle is active and the listener was added
	 */
	final boolean addLoginListeners(){
		// Any failure returns false so the retry thread keeps trying. It returns true only when
		// the bundle is ACTIVE and the listener was added.
		try{
			ILoginContextService service = null;
			Bundle bundle = EclipseRuntime.findActiveBundle("com.ibm.rcp.security.auth");
			// The bundle must be ACTIVE; a bundle that is only resolved or starting counts as
			// unavailable.
			boolean available = (bundle != null && bundle.getState() == Bundle.ACTIVE);
			if(available){
				service = SecurePlatform.getLoginContext();
				service.addListener(loginListener);
			}
			
			// It is possible to install/start plugin when already logged in
			if (available && SecurePlatform.isLoggedIn()){
				startMessageListener("addLoginListeners");
				marvelLogger.log(Level.FINE, "MCP010M0137: Already logged in");
				// there is no login job to wait for, so record the login as completed here (twice)
				recordLoginEvent();
				recordLoginCompletion();
				recordLoginEvent();
				recordLoginCompletion();
			}
			return available;
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010E0255: Error getting login context", e);
			// the bundle may be available on a later try
			return false;
		}
	}
	
	/**
	 * The class needs an accessible no-argument constructor and must implement ActionHandler.
	 * Otherwise the error is logged and the trigger stays unregistered. NoClassDefFoundError is
	 * logged without a stack trace, other failures with one.
	 */
	private String registerAction(String trigger, Class objectClass){
		try{
			requestDispatcher.registerAction(trigger, (ActionHandler)objectClass.getDeclaredConstructor().newInstance());
		}catch(NoClassDefFoundError e){
			marvelLogger.log(Level.WARNING, "MCP010E0393: Could not register action " + trigger + ": " + e.getLocalizedMessage());
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010E0395: Error registering action " + trigger, e);
		}
		return trigger;
	}
	
	// try to reduce the potential for multiple threads to start this at once
	public final synchronized boolean startMessageListener(String reason){
		if(queueThread != null) return false;
		try{
			marvelLogger.log(Level.INFO, "MCP010M0462: attempting to start the message listener in the " + reason + " event");
            
        		// get and parse the logging ini variable
            	EclipseRuntimeHolder.INSTANCE.setLoginTime(System.currentTimeMillis());
        		// The log level changes only for a non-empty ini value; an unparsable value falls
        		// back to INFO.
        		String logString = NotesIniConfigHolder.INSTANCE.getValue("MC_PluginLogLevel", true);
        		if(logString != null && logString.length() > 0){
        			TraceLogger.getInstance();
        			Level debugLevel = TraceLogger.parseLevel(logString, Level.INFO);
        			rpcLogger.setLevel(debugLevel);
        			marvelLogger.setLevel(debugLevel);
        		}
        		logResponses = NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginLogResponses", logResponses);
        		String intString = NotesIniConfigHolder.INSTANCE.getValue("MC_PluginThreadInterval", true);
        		
        		// Get the interval override
        		long overrideInterval = 0;
        		// Non-numeric, zero or negative values all end up as 50 ms. "200" polls every 200
        		// ms; "abc" or "-5" gives 50.
        		if(intString != null && intString.length() > 0){
        			try{
        				overrideInterval = Long.parseLong(intString);
        			}catch(Exception ex){
        				marvelLogger.log(Level.WARNING, "MCP010E0467: Error converting notes.ini queue interval override " + intString + " to a number. Using default value of 50" + " instead", ex);
        			}
        		}
        		if(overrideInterval <= 0){
        			overrideInterval = 50;
        		}else{
        			marvelLogger.log(Level.FINE, "MCP010E0474: Queue interval set to " + overrideInterval + " using ini variable MC_PluginThreadInterval");
        		}

            	// Set up the notes.dll thread
            	queueThread = new QueueThread();
            	queueThread.setQueueName("MC_ECLIPSE_DLL_TO_PLUGIN");
            	queueThread.setPollInterval(overrideInterval);
            	// Hook the handler into the queue for polling
            	messageListener = new MessageQueueListener(this);
            	queueThread.addListener(messageListener);
            	// Start the thread
            	queueThread.start();
            	// Up to 1500 ms in 50 ms steps, so at most 30 checks; an interrupt ends the wait
            	// early.
            	int timer = 1500;
            	while(!queueThread.isRunning() && timer > 0){
            		// allow max 1.5 seconds to start
            		try{
            			Thread.sleep(50);
            			timer -= 50;
            		}catch(Exception ex){
            			break;
            		}
            	}
            	// queueThread stays assigned after this timeout, so later calls return false
            	// without starting a second thread. Only the catch below resets it and allows a
            	// retry.
            	if(!queueThread.isRunning()){
            		marvelLogger.log(Level.WARNING, "MCP010E0499: timeout expired before qthread started listening!");
            		rpcLogger.log(Level.WARNING, "MCP010E0499: timeout expired before qthread started listening!");
            		return false;
            	}
            	return true;
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010E0503: Error starting mqthread", e);
			rpcLogger.log(Level.WARNING, "MCP010E0503: Error starting qthread", e);
        	queueThread = null;
        	return false;
		}
	}

	/**
	 * Starts the message listener if needed and returns the queue thread.
	 */
	public final QueueThread getQueueThread(){
		// May return null if starting the listener threw.
		startMessageListener("getQueueThread");
		return queueThread;
	}

	/**
	 * Does nothing before the message listener has started.
	 */
	public final void suspendMessageQueue(){
		if(queueThread != null){
			queueThread.pause();
		}
	}
	
	/**
	 * Does nothing before the message listener has started.
	 */
	public final void resumeMessageQueue(){
		if(queueThread != null){
			queueThread.unpause();
		}
	}
	
	
	public final void attachSametimeListeners(){
		// sametimeListener is assigned before either registration, so a failure part-way still
		// blocks a second attempt, and stop() tries to remove it from both.
		if(sametimeListener != null) return;
		try{
			sametimeListener = new ResetListener();
			SametimeCommunityAction.getBuddyListMgr().addBuddyListListener(sametimeListener);
			CommunityService communityService = (CommunityService) ServiceHub.getService(CommunityService.SERVICE_TYPE);
			communityService.addCommunityListener(sametimeListener);
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010M0895: Error attaching Sametime listeners", e);
		}
	}

	
	public final void flushPreferencesAtShutdown(){
		try{
			// Defaults to true; only an explicit false in notes.ini skips the flush. Errors are
			// logged, never thrown, so shutdown goes on.
			final boolean doFlush = NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginFlushPrefs", true);
			if(!doFlush){
				marvelLogger.log(Level.FINE, "MCP010M0985: skipping auto-preference flush at shutdown due to notes.ini setting");
				return;
			}
			
			final long startTime = System.currentTimeMillis();
			PreferencesAction prefmgr = new PreferencesAction();
	    	prefmgr.flushAll();
	    	final long duration = System.currentTimeMillis() - startTime;
	    	marvelLogger.log(Level.FINEST, "MCP010M0992: shutdown preference flush elapsed time: " + duration + "ms");
		}catch(Throwable e){
			marvelLogger.log(Level.WARNING, "MCP010E0995: error flushing preferences at shutdown", e);
		}
	}
	
	private boolean hasStartupOption(String option){
		Set options = loadStartupOptions();
		if(options == null) return false;
		// Stored options are lower-cased, so the lookup is too.
		return options.contains(option.toLowerCase());
	}
	
	// Load the startup options once from the command line, the preferences and the environment
	private Set loadStartupOptions(){
		// Loaded once and cached; options changed later in preferences or the environment are not
		// picked up.
		if(startupOptions != null) return startupOptions;
        startupOptions = new HashSet();

        try{
        	// options follow the -marvelclient command line argument
        	String[] opts = Platform.getCommandLineArgs();
        	// "-marvelclient" is matched without regard to case and takes the next argument as its
        	// value. A trailing flag without a value is ignored, and repeated flags all add.
        	// "-marvelclient Disable;preloadSametime" gives {"disable", "preloadsametime"}.
        	for(int i=0; i<opts.length; i++){
	            if (opts[i].equalsIgnoreCase("-marvelclient")){
	            	i++;
	            	if(i < opts.length){
	            		addStartupOptions(opts[i], "command line option");
	            	}
	            }
        	}
        }catch (Exception ex){
        	MqLogger.getMqLogger().log(Level.WARNING, "Error getting command line arguments", ex);
        }
       
        try{
        	// An unset preference returns "", which addStartupOptions ignores.
        	addStartupOptions(getStartupPreference("startup"), "preferences");
        }catch (Exception ex){
        	MqLogger.getMqLogger().log(Level.WARNING, "Error getting Eclipse preferences", ex);
        }

        try{
        	Map<String,String> map = System.getenv();
        	for (String var : map.keySet()) {
        		// The variable name is matched without regard to case, so every case spelling
        		// present is read.
        		if(var.equalsIgnoreCase("MC_ECLIPSE_OPTIONS")){
        		   addStartupOptions(map.get(var), "environment variable");
        		}
        	}
        }catch (Exception ex){
        	MqLogger.getMqLogger().log(Level.WARNING, "Error getting environment variables", ex);
        }
        
        return startupOptions;
	}

	// the source names where the options came from and is only used for logging
	private void addStartupOptions(String options, String source){
    	if(options == null || options.length() == 0) return;
       	MqLogger.getMqLogger().log(Level.WARNING, "Acme MarvelClient Plugin found startup options via " + source + ": " + options);
        // options are separated by semicolons
    	StringTokenizer tokenizer = new StringTokenizer(options.toLowerCase(), ";");
    	while(tokenizer.hasMoreTokens()){
    		startupOptions.add(tokenizer.nextToken());
    	}
	}
	
	/**
	 * Increment the login event count.
	 */
	final synchronized void recordLoginEvent(){
		loginEvents++;
	}
	
	/**
	 * Increment the login completion count and remember the time of the completion.
	 */
	final synchronized void recordLoginCompletion(){
		loginCompletions++;
		lastLoginTime = System.currentTimeMillis();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	 @Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first so a running LoginListenerThread stops at its next check.
		instance = null;
		
		// do nothing if "disable" was passed in the startup options
		if(loadStartupOptions().contains("disable")){
			super.stop(context);
		     
			return;
		}
		
		try{
			marvelLogger.finest("MCP010M0784: Plugin stop() called.");
		}catch(Exception ex){
			//Logger might be null!
		}
		
		// Shut down the Notes thread
		try{
			// A null queueThread, because the listener never started, throws here and is absorbed.
			queueThread.shutdown();
		}catch(Exception ex){
			// this one isn't a big deal
		}
		
		try{
			TraceLogger.getInstance().closeLogFile();
		}catch(Exception ex){
			// that's ok, just close it
		}
		
		// Shut down the listeners
		try{
			SecurePlatform.getLoginContext().removeListener(loginListener);
		}catch(Exception ex){
			// this one isn't a big deal
		}
		
		try{
			Job.getJobManager().removeJobChangeListener(jobListener);
		}catch(Exception ex){
			// this listener isn't a big deal
		}
		
		try{
			PlatformUI.getWorkbench().removeWorkbenchListener(workbenchListener);
			PlatformUI.getWorkbench().removeWindowListener(windowListener);
		}catch(Exception ex){
			// this one isn't a big deal either
		}
		
		// SametimeListeners: remove buddy list listener
		if(sametimeListener != null){
        	try{
			   SametimeCommunityAction.getBuddyListMgr().removeBuddyListListener(sametimeListener);
        	}catch(Throwable e){
        		// ignored
        	}
        	
        	// SametimeListeners: remove community listener
        	try{
        		CommunityService communityService = (CommunityService) ServiceHub.getService(CommunityService.SERVICE_TYPE);
        		communityService.removeCommunityListener(sametimeListener);
        	}catch (Throwable e){
        		// ignored
        	}
        }
		
		try{
			 TraceLogger.getInstance().flushTraceLog();
		}catch(Exception ex){
			// this one isn't a big deal
		}
		
        // The superclass is stopped last, after every listener is detached.
        super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getInstance() {
		return instance;
	}
	
	public static BundleContext getBundleContext(){
		return bundleContext;
	}
	
	/**
	 * 
	 * @param key
	 * @return preference value of the plugin, or an empty string if it is not set
	 */
	public static String getStartupPreference(String key) {
		IPreferencesService ps = Platform.getPreferencesService();
		// Empty default with null lookup order: an unset key yields "", never null.
		return ps.getString("com.drarono.marvelclient", key, "", null);
	}
}
