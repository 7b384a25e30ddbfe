// Stand-in for the client's workbench advisor (the client cannot be had here): starts the plug-in
// before the first window opens and logs the user in, as the client does.
package standin.client.app;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;

final class ClientAdvisor extends WorkbenchAdvisor {

	static final String HOME_PERSPECTIVE = "com.ibm.workplace.noteswc.homepage.perspective";

	@Override
	public String getInitialWindowPerspectiveId() {
		return HOME_PERSPECTIVE;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public void preWindowOpen() {
				getWindowConfigurer().setTitle("Client stand-in");
				getWindowConfigurer().setShowPerspectiveBar(true);
			}
		};
	}

	@Override
	public void preStartup() {
		try {
			Bundle plugin = Platform.getBundle("com.drarono.marvelclient");
			if (plugin != null)
				plugin.start(Bundle.START_TRANSIENT);
		} catch (Exception e) {
			Platform.getLog(ClientAdvisor.class).error("plug-in did not start", e);
		}
		new Job("Login") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				com.ibm.rcp.security.auth.SecurePlatform.login();
				return Status.OK_STATUS;
			}
		}.schedule();
	}
}
