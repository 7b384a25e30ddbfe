// Stand-in for the client's "editing toolbar" check-box command (the client cannot be had here):
// each run flips the preference that shows the editing toolbar.
package standin.client.app;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public final class ToggleEditingToolbarHandler extends AbstractHandler {

	private static final String KEY = "TOGGLE_EDITING_TOOLBAR_ENABLEMENT";

	@Override
	public Object execute(ExecutionEvent event) {
		IEclipsePreferences toolbars = InstanceScope.INSTANCE.getNode("com.ibm.notes.client.toolbars");
		toolbars.putBoolean(KEY, !toolbars.getBoolean(KEY, false));
		return null;
	}
}
