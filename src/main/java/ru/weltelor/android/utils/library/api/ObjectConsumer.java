/*
 * Callback that takes one object of any type from another component.
 */
package ru.weltelor.android.utils.library.api;

/**
 * Receives an object handed over by another component, for example the tag of a cancelled request.
 */
public interface ObjectConsumer {

    void accept(Object object);
}
