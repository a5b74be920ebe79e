/*
 * Base for service classes that send their requests through a replaceable ApiClient. As an
 * ObjectConsumer it turns any object it is handed into a cancel of the requests tagged with it.
 */
package ru.weltelor.android.utils.library.api;

/**
 * Base of the service facades: holds the client that runs the requests and cancels them by tag.
 */
public abstract class BaseApi implements ObjectConsumer {
    /**
     * Subclasses run their requests through this field; setClient replaces it for calls made
     * afterwards.
     */
    protected ApiClient client;


    public BaseApi(final ApiClient client) {
        this.client = client;
    }


    public final ApiClient getClient() {
        return client;
    }


    public final void setClient(final ApiClient client) {
        this.client = client;
    }


    /**
     * Cancels the running requests that carry the given tag.
     */
    public final void cancel(final Object tag) {
        client.cancel(tag);
    }


    /**
     * The object handed over is the tag of a cancelled task, so its request is cancelled too.
     */
    @Override
    public final void accept(final Object tag) {
        // Any object is treated as a tag; when no running call carries it, nothing happens.
        cancel(tag);
    }
}
