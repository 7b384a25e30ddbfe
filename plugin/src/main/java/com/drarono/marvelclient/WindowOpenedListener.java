package com.drarono.marvelclient;

import java.util.logging.Level;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;

//Listen to see when the workspace is completely loaded
final class WindowOpenedListener implements IWindowListener{
	
	private Thread workspaceReadyThread;
	private Activator activator;
	
	WindowOpenedListener(Activator activator, Thread workspaceReadyThread){
		this.activator = activator;
		this.workspaceReadyThread = workspaceReadyThread;
	}
	
	public final void windowActivated(IWorkbenchWindow window) {
	}

	public final void windowClosed(IWorkbenchWindow window) {
	}

	public final void windowDeactivated(IWorkbenchWindow window) {
	}

	/**
	 * Only the first opened window does anything. The thread leaves NEW once started, so later
	 * windows skip both the thread and the message listener start.
	 */
	public final void windowOpened(IWorkbenchWindow window) {
		// Set the workspace to ready after Eclipse has become fully accessible
		if(workspaceReadyThread != null && workspaceReadyThread.getState().equals(Thread.State.NEW)){
			// start the thread
			workspaceReadyThread.start();
			
			// start the message listener
			activator.startMessageListener("windowOpened");
			
			activator.marvelLogger.log(Level.FINE, "MCP010E0303: Sidebar state: " + WorkbenchSidebar.getSidebarState());
		}
	}
}
