// Stand-in for the client's workbench advisor (the client cannot be had here): loads the managed
// settings, registers the topology service, starts the plug-in before the first window opens and logs
// the user in, as the client does.
package standin.client.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.rcp.platform.personality.widgets.TabbedPerspectiveSwitcher;
import com.ibm.rcp.ui.launcher.SwitcherService;
import com.ibm.rcp.ui.shelf.IWorkbenchWindowWithShelfPages;
import com.ibm.rcp.ui.shelf.ShelfPage;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.topology.Navigation;
import com.ibm.rcp.topology.TopologyHandler;

final class ClientAdvisor extends WorkbenchAdvisor {

	static final String HOME_PERSPECTIVE = "com.ibm.workplace.noteswc.homepage.perspective";

	/** A window's sidebar: its right-hand shelf page. */
	private static final IAdapterFactory SHELF_PAGES = new IAdapterFactory() {
		@Override
		public <T> T getAdapter(Object window, Class<T> type) {
			ShelfPage[] pages = ShelfPage.getInstances((IWorkbenchWindow) window);
			IWorkbenchWindowWithShelfPages shelf = position -> "RIGHT".equals(position) && pages.length > 0 ? pages[0] : null;
			return type.cast(shelf);
		}

		@Override
		public Class<?>[] getAdapterList() {
			return new Class<?>[] { IWorkbenchWindowWithShelfPages.class };
		}
	};

	@Override
	public String getInitialWindowPerspectiveId() {
		return HOME_PERSPECTIVE;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ClientWindowAdvisor(configurer);
	}

	@Override
	public void preStartup() {
		FrameworkUtil.getBundle(ClientAdvisor.class).getBundleContext().registerService(SwitcherService.class.getName(),
				new TabbedPerspectiveSwitcher(), null);
		Platform.getAdapterManager().registerAdapters(SHELF_PAGES, IWorkbenchWindow.class);
		try {
			ManagedSettingsScope.load();
			registerTopology();
			Bundle plugin = Platform.getBundle("com.drarono.marvelclient");
			if (plugin != null)
				plugin.start(Bundle.START_TRANSIENT);
		} catch (Exception e) {
			Platform.getLog(ClientAdvisor.class).error("client services or plug-in did not start", e);
		}
		new Job("Login") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				com.ibm.rcp.security.auth.SecurePlatform.login();
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** The topology service: one navigation entry per perspective, its cache in the workspace's plug-in data. */
	private static void registerTopology() {
		List<Navigation> tree = new ArrayList<>();
		for (IPerspectiveDescriptor perspective : PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives())
			tree.add(new Navigation(perspective.getId(), perspective.getId()));
		File folder = new File(Platform.getInstanceLocation().getURL().getPath(), ".metadata/.plugins/com.ibm.rcp.topologyhandler");
		FrameworkUtil.getBundle(ClientAdvisor.class).getBundleContext().registerService(TopologyHandler.class.getName(),
				new TopologyHandler(folder, tree.toArray(new Navigation[0])), null);
	}
}
