package com.drarono.marvelclient;

import java.util.logging.Level;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

// Set the workspaceReady flag to true once the workbench has finished starting.
final class WorkspaceReadyThread extends Thread{

	private Activator activator;
	
	WorkspaceReadyThread(Activator activator){
		this.activator = activator;
	}
	
	@Override
	public final void run() {
		try{
			
			// wait for start to complete before setting
			// workspaceReady = true;
			boolean starting = true;
			// The wait grows by 200 ms each round (200, 400, 600...), so three checks take 1200
			// ms. If the workbench is not of the internal class, the cast throws and the flag
			// stays false.
			int pause = 200, sum = 0;
			while(starting){
				Thread.sleep(pause);
				sum += pause;
				pause += 200;
				starting = ((Workbench)PlatformUI.getWorkbench()).isStarting();
			}
			activator.marvelLogger.log(Level.FINEST, "MCP010M0290: workspaceReady thread delay: " + sum);
			
			// set the workspace to ready
			EclipseRuntimeHolder.INSTANCE.setWorkspaceReady(true);
		}catch(Throwable e){
			activator.marvelLogger.log(Level.WARNING, "MCP010E0292: Error setting workspaceReady in thread", e);
		}
	}

}
