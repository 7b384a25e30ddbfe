package com.drarono.marvelclient.workbench;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

import com.drarono.rpc.logging.MqLogger;

/**
 * Hooks into the Eclipse theme subsystem inside Notes Client by replacing the
 * current theme with this wrapper, so that selected bookmark / launcher icons
 * can be bypassed.
 *
 */
public final class ThemeWrapper implements IPropertyChangeListener, ITheme {
	/**
	 * are we listening to the theme manager?
	 */
	private boolean listening = false;

	/**
	 * have our bookmark / launcher icons been loaded yet?
	 */
	private volatile boolean iconsLoaded = false;

	/**
	 * the Theme object to which we delegate
	 */
	private ITheme delegate = null;

	/**
	 * the icons we have to get rid of
	 */
	private Set bypassedIcons = Collections.synchronizedSet(new HashSet());

	/**
	 * singleton
	 */
	private ThemeWrapper() {
	} // private constructor

	/**
	 * instance
	 */
	private static ThemeWrapper instance;

	/**
	 * @return the singleton instance
	 */
	public static synchronized ThemeWrapper getInstance() {
		if (instance == null)
			instance = new ThemeWrapper();
		return instance;
	}

	/**
	 * Stops listening to the theme manager.
	 */
	public final synchronized void stopListening() {
		if (listening) {
			try {
				IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
				themeManager.removePropertyChangeListener(this);
				listening = false;
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0090: error removing listener", e);
			}
		}
	}

	/**
	 * Hooks into the theme on first call, afterwards schedules a bookmark update
	 * if needed.
	 */
	public final synchronized void refresh(boolean isHideMarvel) {
		if (listening) {
			// After hooking in, a bookmark refresh is scheduled only when hiding or when bookmark
			// icons were fetched since the last refresh.
			if (isHideMarvel || iconsLoaded) {
				UIJob updateJob = new BookmarkUpdateJob(this, "mc theme refresh job 1");
				updateJob.setSystem(true);
				updateJob.schedule();
			}
			// Cleared so that the next getString for a bookmark key marks the icons as loaded
			// again.
			iconsLoaded = false;
		} else {
			try {
				// On the first call this hooks into the theme and schedules the full launcher
				// update instead of the bookmark-only one.
				applyCurrentTheme();
				UIJob updateJob = new LauncherUpdateJob(this, "mc theme refresh job 2");
				updateJob.setSystem(true);
				updateJob.schedule();
				listening = true;
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0140: error running update job", e);
			}
		}
	}

	/**
	 * hooks into the current theme
	 */
	private synchronized void applyCurrentTheme() {
		IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
		if (!listening) {
			themeManager.addPropertyChangeListener(this);
			listening = true;
		}
		ITheme currentTheme = themeManager.getCurrentTheme();
		// the first time the currentTheme is ThemeWrapper, but let's check for
		// the next possibile time
		if (currentTheme == this)
			return;

		// All other theme methods forward to this real theme.
		delegate = currentTheme;
		try {
			// replace the current theme with this
			final Class themeManagerClass = themeManager.getClass();
			// Sets the theme manager's private "currentTheme" field to this wrapper, so theme
			// lookups go through getString. The field's previous accessibility is restored
			// afterwards. On failure delegate is already set, but the manager keeps its own theme.
			final Field currentThemeField = themeManagerClass.getDeclaredField("currentTheme");
			final boolean wasAccessible = currentThemeField.isAccessible();
			currentThemeField.setAccessible(true);
			currentThemeField.set(themeManager, this);
			currentThemeField.setAccessible(wasAccessible);
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0180: error getting current theme", t);
		}
	}

	/**
	 * @param bookmarkType
	 * @return true if the icons were newly added to the bypassed ones
	 */
	public final boolean bypass(BookmarkType bookmarkType) {
		try {
			// Only the small id is checked; the large id is always added and removed together with
			// it, so the pair stays in step.
			if (bypassedIcons.contains(bookmarkType.getSmallIconId())) {
				// sure, we've already got it
				return false;
			} else {
				// add the icon to be bypassed
				bypassedIcons.add(bookmarkType.getSmallIconId());
				bypassedIcons.add(bookmarkType.getLargeIconId());

				return true;
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0190: error adding icon", e);
		}
		return false;
	}

	/**
	 * @param bookmarkType
	 * @return true if the icons were removed from the bypassed ones
	 */
	public final boolean allow(BookmarkType bookmarkType) {
		try {
			if (bypassedIcons.contains(bookmarkType.getSmallIconId())) {
				// ok, it's there
				bypassedIcons.remove(bookmarkType.getSmallIconId());
				bypassedIcons.remove(bookmarkType.getLargeIconId());

				return true;
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0210: error removing icon", e);
		}
		return false;
	}

	/**
	 * @param event
	 */
	public final void propertyChange(PropertyChangeEvent event) {
		// Appending "" turns a null property into "null", so the comparison cannot throw. A theme
		// change means the manager holds a new theme, which must be wrapped again.
		if ("CHANGE_CURRENT_THEME".equals(event.getProperty() + "")) {
			applyCurrentTheme();
		}
	}

	/**
	 * @param key
	 * @see org.eclipse.ui.themes.ITheme#getString(java.lang.String)
	 */
	public final String getString(String key) {
		// Before the first hook there is no delegate, so every key reads as null.
		if (delegate == null)
			return null;

		// so you've gone and fetched the bookmark icons
		if (!iconsLoaded) {
			for (BookmarkType bookmark: BookmarkType.values()) {
				if (bookmark.matches(key)) {
					iconsLoaded = true;
					break;
				}
			}
		}
		// Returning null for a bypassed key hides that icon; keys are a bookmark id plus "16x16"
		// or "32x32".
		if (bypassedIcons.contains(key)) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP180M0250: bypassing icon for " + key);
			return null;
		} else {
			return delegate.getString(key);
		}
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#dispose()
	 */
	public final void dispose() {
		if (delegate != null)
			delegate.dispose();
	}

	/**
	 * @param listener
	 * @see org.eclipse.ui.themes.ITheme#addPropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
	 */
	public final void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (delegate != null)
			delegate.addPropertyChangeListener(listener);
	}

	/**
	 * @param listener
	 * @see org.eclipse.ui.themes.ITheme#removePropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
	 */
	public final void removePropertyChangeListener(IPropertyChangeListener listener) {
		if (delegate != null)
			delegate.removePropertyChangeListener(listener);
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#getColorRegistry()
	 */
	public final ColorRegistry getColorRegistry() {
		if (delegate != null)
			return delegate.getColorRegistry();
		else
			return null;
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#getFontRegistry()
	 */
	public final FontRegistry getFontRegistry() {
		if (delegate != null)
			return delegate.getFontRegistry();
		else
			return null;
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#getId()
	 */
	public final String getId() {
		if (delegate != null)
			return delegate.getId();
		else
			return "no.theme";
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#getLabel()
	 */
	public final String getLabel() {
		if (delegate != null)
			return delegate.getLabel();
		else
			return "no theme";
	}

	/**
	 * @see org.eclipse.ui.themes.ITheme#keySet()
	 */
	public final Set keySet() {
		if (delegate != null)
			return delegate.keySet();
		else
			return null;
	}

	/**
	 * @param key
	 * @see org.eclipse.ui.themes.ITheme#getBoolean(java.lang.String)
	 */
	public final boolean getBoolean(String key) {
		if (delegate != null)
			return delegate.getBoolean(key);
		else
			return false;
	}

	/**
	 * @param key
	 * @see org.eclipse.ui.themes.ITheme#getInt(java.lang.String)
	 */
	public final int getInt(String key) {
		if (delegate != null)
			return delegate.getInt(key);
		else
			return 0;
	}
}
