package com.drarono.marvelclient;

import java.util.logging.Level;

// Create a thread to monitor the creation of the login service.
// The RCP security Login Context bundle may not be active when 
// the bundle starts for the Marvel Client, so a thread is required 
// to monitor the activation of the Login Context bundle.
final class LoginListenerThread extends Thread{

	private long startTime;
	private Activator activator;
	
	LoginListenerThread(Activator activator, long startTime){
		this.activator  = activator;
		this.startTime = startTime;
	}
	
	@Override
	public final void run(){
		try {
			int retries = 0;
			do{
				// Sleeps before each try, so the first retry comes one second after start. At most
				// 301 attempts, about five minutes. The loop ends early on success or when the
				// plug-in has stopped.
				sleep(1000);
				// don't wait forever - plugin could have been stopped
			}while(!activator.addLoginListeners() && Activator.instance != null && retries++ < 300);
			activator.marvelLogger.log(Level.FINEST, "MCP010M0201: loginListenerThread delay: " + (System.currentTimeMillis() - startTime) + "; plugin = " + (Activator.instance != null) + "; count = " + retries);
			
			// When the plug-in stopped, the loop exits without counting that round, so it is not
			// reported as a timeout.
			if(retries >= 300){
				activator.rpcLogger.log(Level.FINEST, "MCP010M0202: loginListenerThread timed out");
				activator.marvelLogger.log(Level.FINEST, "MCP010M0202: loginListenerThread timed out");
			}
			
		} catch(Throwable e){
			activator.rpcLogger.log(Level.WARNING, "MCP010E0203: Error setting login listeners in thread", e);
			activator.marvelLogger.log(Level.WARNING, "MCP010E0203: Error setting login listeners in thread", e);
		}
	}
}
