/*
 * Panel contract with visibility, hiding, and a listener that is told once the panel has been
 * hidden.
 */
package ru.weltelor.android.realty.ui.contract;

public interface PanelView {

	void setVisible(boolean visible);

	void bindPanelListener(PanelListener listener);

	void hide();

	void setPanelListener(PanelListener listener);
	void removePanelListener(PanelListener listener);

	public interface PanelListener {

		void onHidden();
	}
}
