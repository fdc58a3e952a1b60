/*
 * Callable that passes its ConnectionStarter to ConnectionStarter.start when called and returns
 * null, so starting a connection can be submitted as executor work.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class ConnectTask implements Callable {

    @Override
    public final Object call() {
        ConnectionStarter.start(connector);
        return null;
    }

    public final ConnectionStarter connector;

    public ConnectTask(final ConnectionStarter connectionStarter) {
        connector = connectionStarter;
    }
}
