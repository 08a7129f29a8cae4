/*
 * Callback notified with a request's URL when it is sent, answered, or fails.
 */
package com.garnelix.shoppingaio.provider;

public interface IServiceOperationListener {

    public void requested(final String url);

    public void responsed(final String url);

    public void failed(final String url);
}
