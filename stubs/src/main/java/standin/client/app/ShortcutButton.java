// Stand-in for a shortcut button of the client's masthead (the client cannot be had here).
package standin.client.app;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A button of the masthead and its checked entry in the View menu's shortcut-button menu: the button
 * is shown while the entry is checked.
 */
public class ShortcutButton extends Action {

	private final Button button;

	public ShortcutButton(String id, String text, boolean shown, Composite masthead) {
		super(text, AS_CHECK_BOX);
		setId(id);
		button = new Button(masthead, SWT.PUSH);
		button.setText(text.replace("&", ""));
		button.setLayoutData(new RowData());
		setChecked(shown);
		run();
	}

	@Override
	public void run() {
		button.setVisible(isChecked());
		((RowData) button.getLayoutData()).exclude = !isChecked();
		button.getShell().layout(true, true);
	}
}
