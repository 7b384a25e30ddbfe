package com.drarono.marvelclient;

import java.util.logging.Level;

import com.drarono.marvelclient.logging.TraceLogger;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;

final class WorkbenchShutdownListener implements IWorkbenchListener{

	private Activator activator;
	
	WorkbenchShutdownListener(Activator activator){
		this.activator = activator;
	}
	
	/**
	 * Clears the ready flag that WorkspaceReadyThread sets.
	 */
	public final void postShutdown(IWorkbench workbench) {
		// set "not ready"
		try{
			EclipseRuntimeHolder.INSTANCE.setWorkspaceReady(false);
		}catch(Exception e){
			// it's ok not to be ready if we can't mark it as such ;)
		}
	}

	/**
	 * Preferences are flushed first. A log file is then set at the default location when
	 * MC_PluginAlwaysSaveLog is true and none is configured. Always returns true, so errors never
	 * veto shutdown.
	 */
	public final boolean preShutdown(IWorkbench workbench, boolean forced) {
		try{
			// flush the preferences to disk
			activator.flushPreferencesAtShutdown();
        	
			// write the log file if configured to do so
			final boolean alwaysSave = NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginAlwaysSaveLog",false);
			if(alwaysSave){
				String logFileName = TraceLogger.getInstance().getLogFile();
				if(logFileName == null || logFileName.length() == 0){
					// create a log file at the default location
					try {
						TraceLogger.getInstance();
						logFileName = TraceLogger.getDefaultLogFile();
						TraceLogger.getInstance().setLogFile(logFileName);
					} catch (Exception e) {
						activator.rpcLogger.log(Level.WARNING, "MCP010E0725: Error creating error log at " + logFileName, e);
					}
				}
			}
		}catch(Throwable e){
			activator.marvelLogger.log(Level.WARNING, "MCP010E0268: Error running mqthread shutdown sequence", e);
		}
		// shutdown continues regardless
		return true; 
	}
}
