package ru.weltelor.android.realty.ui.views;

/**
 * Интерфейс, сообщающий о том, что данное представление будет схлопываться в результате определённого взаимодействия с
 * пользователем.
 */
public interface Collapsible {
	/**
	 * Collapses the view; collapsing an already collapsed view leaves it as is.
	 */
	public void collapse();
}
