// Stand-in for the views of the client's sidebar panels (the client cannot be had here): an empty view.
package standin.client.app;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public final class EmptyView extends ViewPart {

	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}
}
