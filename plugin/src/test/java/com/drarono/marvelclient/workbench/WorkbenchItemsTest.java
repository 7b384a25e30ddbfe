package com.drarono.marvelclient.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.Test;
import org.xml.sax.InputSource;

/** How the masthead and launcher jobs find the client's items. */
public class WorkbenchItemsTest {

	/** setMastheadButtons: a button found by its id in nested menus (a menu itself never), toggled before it runs. */
	@Test
	public void shortcutButtonsInNestedMenus() {
		MenuManager menu = new MenuManager("Shortcut Buttons", "buttons");
		MenuManager more = new MenuManager("More", "more");
		Action mail = new Action("Mail", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				setText(isChecked() ? "shown" : "hidden");
			}
		};
		mail.setId("100");
		menu.add(more);
		more.add(mail);
		MenuItems items = new MenuItems();
		assertSame(mail, ((ActionContributionItem) items.findItemById(menu, "100")).getAction());
		assertNull(items.findItemById(menu, "more"));
		assertTrue(MenuItems.runToggleAction(mail, true));
		assertEquals("shown", mail.getText());
	}

	/** launcherItemHide: an item by its id, or by its class name when it has none; only a visible one counts as hidden. */
	@Test
	public void launcherItemsByIdOrClassName() {
		assertSame(LauncherItem.COMP_APPS, LauncherItem.fromLabel("composite APPS"));
		assertSame(BookmarkType.TODO, BookmarkType.fromName("ToDo"));
		IContributionItem search = new com.ibm.rcp.ui.launcher.FindSControlContribution();
		IContributionItem catalog = new ContributionItem("com.ibm.rcp.portal.catalog.ui.perspectives.CatalogPerspective.Catalog") {
		};
		IContributionItem[] items = { new GroupMarker("launcher"), catalog, search };
		assertTrue(LauncherItem.SEARCH.hideItems(items));
		assertFalse(search.isVisible());
		assertTrue(catalog.isVisible());
		assertFalse(LauncherItem.SEARCH.hideItems(items));
		assertTrue(LauncherItem.COMP_APPS.hideItems(items));
		assertFalse(catalog.isVisible());
	}

	/** getAllSidebarApps: a panel name with markup characters stays text in the answer. */
	@Test
	public void sidebarInfoIsWellFormed() throws Exception {
		SidebarPluginInfo info = new SidebarPluginInfo();
		info.setViewName("Mail & <Calendar>");
		assertEquals("Mail & <Calendar>", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(info.toXml()))).getElementsByTagName("viewName").item(0).getTextContent());
	}
}
