package ru.weltelor.android.realty.ui.presenter;

/**
 * Model-View-Presenter Support
 *
 * <p>Presenters are used to mediate between a View and an underlying Model. An implementation must provide
 * a generic argument which represents a View interface.</p>
 *
 * <p>The public View interface must extend {@link PresenterView}.</p>
 */
public interface Presenter<T extends PresenterView> { }
