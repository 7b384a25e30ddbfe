// Stand-in for the client's window parts (the client cannot be had here): the launcher, the masthead
// and the right-hand sidebar, each drawn in the window's trim.
package standin.client.app;

import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;

import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.ui.launcher.FindSControlContribution;
import com.ibm.rcp.ui.launcher.LauncherManager;
import com.ibm.rcp.ui.shelf.ShelfPage;
import com.ibm.workplace.noteswc.bookmarks.NotesBookmarkProvider;

import jakarta.annotation.PostConstruct;

public final class WindowTrim {

	static final String LAUNCHER = "standin.client.launcher";
	static final String MASTHEAD = "standin.client.masthead";
	static final String SIDEBAR = "standin.client.sidebar";

	/** Draws the part that the trim element names (its buttons come later: ClientWindowAdvisor). */
	@PostConstruct
	void create(Composite parent, MToolControl element, IWorkbenchWindow window) {
		switch (element.getElementId()) {
		case LAUNCHER -> {
			SToolBar bar = new SToolBar(parent, SWT.NONE);
			bar.setLayout(new RowLayout());
			SToolBarManager items = new SToolBarManager(bar);
			items.add(new GroupMarker("launcher"));
			items.add(new FindSControlContribution());
			Action catalog = new Action("Composite Apps") {
			};
			catalog.setId("com.ibm.rcp.portal.catalog.ui.perspectives.CatalogPerspective.Catalog");
			items.add(catalog);
			NotesBookmarkProvider.getBookmarks().forEach(items::add);
			new LauncherManager(window, items);
			NotesBookmarkProvider.updateBookmarkFolders(0);
		}
		case MASTHEAD -> new Composite(parent, SWT.NONE).setLayout(new RowLayout());
		default -> {
			Composite sidebar = new Composite(parent, SWT.BORDER);
			sidebar.setLayout(new GridLayout());
			new ShelfPage(window, sidebar);
		}
		}
	}
}
