/*
 * Finds the workbench's right-hand shelf page (the sidebar), reports its display mode as text and
 * schedules a refresh of it, and also formats an XmlResponse into a message XML string. A refresh
 * goes updateSidebar, then Display.asyncExec, then SidebarUpdater.run, then getSidebarPage, then
 * getActiveWindow. Each lookup logs a warning and returns null, or a fallback string, rather than
 * throwing, so callers must check for null. The formatter is independent of the sidebar code and
 * shares no state with it.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.ui.shelf.IWorkbenchWindowWithShelfPages;
import com.ibm.rcp.ui.shelf.ShelfPage;

import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.drarono.marvelclient.parsers.ActionRequestParser;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.ResultFormatter;
import com.drarono.rpc.mqrequest.XmlResponse;

public class WorkbenchSidebar implements ResultFormatter
{
    /**
     * Returns null when no window is found or the lookup throws.
     */
    public static IWorkbenchPage getActivePage() 
	{
		try
		{
			IWorkbenchWindow w = getActiveWindow();
			if (w == null) return null;
			
			return w.getActivePage();
        }
		catch(Exception e) 
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0034: Error getting active page", e);
			return null;
		} 
	}

	public static IWorkbenchWindow getActiveWindow()
	{
		try
		{
			if (!PlatformUI.isWorkbenchRunning())
			{
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0048: Workspace not ready.");
				return null;
			}
			
			IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			
			if (activeWindow == null)
			{
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0054: Workspace window not available.");
				return null;
			}
			
			// Check each window for shelf pages
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			// The first window with at least one shelf page is preferred over the active window,
			// and a window whose shelf lookup throws is skipped. Even so, a null active window has
			// already returned null above.
			for (IWorkbenchWindow window: windows)
			{
				if (window == null) continue;
				
				try
				{
					ShelfPage[] pages = ShelfPage.getInstances(window);
					if (pages != null && pages.length > 0)
					{
						return window;
					}
				}
				catch (Exception e) {}
			}
		
			// Used only when no window has shelf pages.
			return activeWindow;
        }
		catch(Exception e) 
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0074: Error getting active window", e);
			return null;
		} 
	}
	
	public static ShelfPage getSidebarPage()
	{
		IWorkbenchWindow activeWindow = getActiveWindow();
		try
		{
			if (activeWindow == null) return null;
			
			// The window has to be adapted to the shelf interface through the platform adapter
			// manager, and null means it cannot provide one.
			IWorkbenchWindowWithShelfPages window = Platform.getAdapterManager().getAdapter(activeWindow, IWorkbenchWindowWithShelfPages.class);
			if (window == null)
			{
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0094: Active window has no shelf.");
				return null;
			}
			
			// "RIGHT" selects the right-hand shelf page, which the rest of this class treats as
			// the sidebar.
			return window.getShelfPage("RIGHT"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0104: Error getting sidebar reference");
			return null;
		}
	}
	
	public static void updateSidebar()
	{
		Display display = Display.getDefault();
		if (display == null)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0126: Default display not available for sidebar update.");
			return;
		}
		
		// asyncExec queues the refresh for the UI thread and returns at once, so the update has
		// not happened yet when this method returns.
		display.asyncExec(new SidebarUpdater());
	}
	
	public static String getSidebarState()
	{
		try
		{
			ShelfPage page = getSidebarPage();
			if (page == null) return "sidebar not found"; //$NON-NLS-1$
			
			// The code maps mode 1 to collapsed, 3 to expanded and 2 to icons only, and any other
			// value is reported with its number, for example "unknown sidebar state: 7".
			if (page.getMode() == 1) return "closed no icons (collapsed)"; //$NON-NLS-1$
			if (page.getMode() == 3) return "expanded"; //$NON-NLS-1$
			if (page.getMode() == 2) return "icons only (thin)"; //$NON-NLS-1$
			return "unknown sidebar state: " + page.getMode(); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0156: Error getting sidebar state", e);
			return "sidebar not found"; //$NON-NLS-1$
		}
	}

	@Override
	public String format(XmlResponse response)
	{
		// A null response becomes an empty one with error code 4100, which the check below keeps
		// instead of overwriting it with 2.
		if (response == null) {response = new XmlResponse(); response.setErrorCode(4100); } //$NON-NLS-1$
		ActionRequest req = response.getRequest();
		if (req == null)
		{
			req = new ActionRequest();
			// A missing request is replaced by a default ActionRequest, so the header still has
			// values to print.
			if (response.getErrorCode() != 4100) response.setErrorCode(2);
		}
		
		if (req.isDebug())
		{
			response.appendElement("debugOutput", response.getExtra()); //$NON-NLS-1$
		}
		
		// A nonzero request status wins over the response's code. For example, status 0 with
		// response code 2 gives errorCode 2, and status 5 gives 5 whatever the response says.
		int errcode = req.getStatus();
		if (errcode == 0) errcode = response.getErrorCode();
		
		if (errcode != 0)
			MqLogger.getInternalLogger().log(Level.FINE, "MCP122E0058: Message ID " + req.getActionId() + " had error " + errcode + "; " + response.getErrorMessage());   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		

		StringBuffer result = new StringBuffer();
		
		result.append("<message>\n");    //$NON-NLS-1$

		result.append("<head>\n"); //$NON-NLS-1$
		result.append("<ID>").append(req.getActionId()).append("</ID>\n");  //$NON-NLS-1$//$NON-NLS-2$
		result.append("<protocol_version>1</protocol_version>\n"); //$NON-NLS-1$
		// The sequence is the request's value plus one, so a request with sequence 4 is answered
		// with 5.
		result.append("<sequence>").append(1 + req.getSequence()).append("</sequence>\n");  //$NON-NLS-1$//$NON-NLS-2$
		result.append("<type>").append(req.getActionType()).append("</type>\n");  //$NON-NLS-1$//$NON-NLS-2$
		result.append("<type_version>").append(req.getActionVersion()).append("</type_version>\n");  //$NON-NLS-1$//$NON-NLS-2$
		result.append("<errorCode>").append(errcode).append("</errorCode>\n");  //$NON-NLS-1$//$NON-NLS-2$
		boolean rerun = false;
		// more_messages is true only when the request is an ActionRequestParser whose getRerun is
		// true.
		if (req instanceof ActionRequestParser)
			rerun = ((ActionRequestParser) req).getRerun();
		
		result.append("<more_messages>").append(rerun).append("</more_messages>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result.append("</head>\n"); //$NON-NLS-1$

		result.append("<body>"); //$NON-NLS-1$
		// The body is appended as-is, with no escaping, so it must already be well-formed XML.
		result.append(response.getXmlBody());
		result.append("</body>\n"); //$NON-NLS-1$
		
		result.append("</message>\n"); //$NON-NLS-1$
		
		return result.toString();
	}
}
