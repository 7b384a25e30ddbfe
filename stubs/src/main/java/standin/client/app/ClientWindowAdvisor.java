// Stand-in for the client's window advisor (the client cannot be had here): the window's menus, tabs,
// launcher, masthead and sidebar.
package standin.client.app;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.model.application.ui.SideValue;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.progress.UIJob;

import com.ibm.rcp.platform.personality.DefaultWorkbenchWindowAdvisor.ShowThumbnailsButtonAction;
import com.ibm.workplace.noteswc.NoteswcPlugin;

final class ClientWindowAdvisor extends WorkbenchWindowAdvisor {

	/** The perspectives open as tabs at start (plugin.xml), the first one active. */
	private static final String[] TABS = { ClientAdvisor.HOME_PERSPECTIVE, "com.ibm.rcp.gettingstarted.GettingstartPerspective",
			"standin.client.workspace", "standin.client.replication" };

	/** The masthead's buttons, and the View menu's shortcut-button menu with them, come this long after the window opened. */
	private static final long MASTHEAD_DELAY = 5000;

	private final MenuManager viewMenu = new MenuManager("&View", "com.ibm.rcp.ui.viewmenu");
	private IMenuManager menuBar;

	ClientWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public void preWindowOpen() {
		getWindowConfigurer().setTitle("Client stand-in");
		getWindowConfigurer().setShowPerspectiveBar(true);
		getWindowConfigurer().setShowCoolBar(true);
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TEXT_ON_PERSPECTIVE_BAR, true);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ActionBarAdvisor(configurer) {
			/** The View menu, and the Window menu: an entry per tab, "n description". */
			@Override
			protected void fillMenuBar(IMenuManager menus) {
				menuBar = menus;
				menuBar.add(viewMenu);
				MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
				for (int i = 0; i < TABS.length; i++) {
					IPerspectiveDescriptor tab = window().getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(TABS[i]);
					Action entry = new Action((i + 1) + " " + tab.getDescription()) {
						@Override
						public void run() {
							window().getActivePage().setPerspective(tab);
						}
					};
					entry.setId(tab.getId());
					windowMenu.add(entry);
				}
				menuBar.add(windowMenu);
			}
		};
	}

	@Override
	public void postWindowCreate() {
		addTrim(SideValue.TOP, WindowTrim.LAUNCHER);
		addTrim(SideValue.TOP, WindowTrim.MASTHEAD);
		addTrim(SideValue.RIGHT, WindowTrim.SIDEBAR);
	}

	@Override
	public void postWindowOpen() {
		for (int i = 1; i <= TABS.length; i++)
			window().getActivePage().setPerspective(window().getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(TABS[i % TABS.length]));
		new UIJob("Masthead") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				Composite masthead = (Composite) models().find(WindowTrim.MASTHEAD, window().getService(MWindow.class)).getWidget();
				MenuManager buttons = new MenuManager("Shortcut Buttons", "com.ibm.rcp.ui.ShowShortcutBtnMenu");
				buttons.add(new ShortcutButton("100", "Mail", true, masthead));
				buttons.add(new ShortcutButton("101", "Calendar", true, masthead));
				buttons.add(new ShortcutButton("102", "Contacts", true, masthead));
				buttons.add(new ShortcutButton("com.ibm.workplace.noteswc.views.NotesHomepage", "Home", true, masthead));
				buttons.add(new ShortcutButton("com.ibm.notes.client.workspaceshortcut",
						NoteswcPlugin.getResourceString("str.viewmenuitem.openworkspace.shortcutbtn"), false, masthead));
				buttons.add(new ShortcutButton("com.ibm.notes.client.discoverpageshortcut", "Discover", false, masthead));
				buttons.add(new ShowThumbnailsButtonAction(masthead));
				viewMenu.add(buttons);
				menuBar.update(true);
				return Status.OK_STATUS;
			}
		}.schedule(MASTHEAD_DELAY);
	}

	/** Puts a part of the client in the window's trim, once (the window's model is kept between runs). */
	private void addTrim(SideValue side, String id) {
		MTrimmedWindow model = (MTrimmedWindow) window().getService(MWindow.class);
		if (models().find(id, model) != null)
			return;
		MToolControl part = models().createModelElement(MToolControl.class);
		part.setElementId(id);
		part.setContributionURI("bundleclass://com.ibm.notes.client/" + WindowTrim.class.getName());
		if (side == SideValue.RIGHT)
			part.getTags().add("stretch");
		models().getTrim(model, side).getChildren().add(part);
	}

	private IWorkbenchWindow window() {
		return getWindowConfigurer().getWindow();
	}

	private EModelService models() {
		return window().getService(EModelService.class);
	}
}
