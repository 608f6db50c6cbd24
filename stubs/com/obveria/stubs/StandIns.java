/*
 * Starts the stand-ins before each Robolectric run's application: the auth and control servers
 * (once per process, on the ports in the settings stub.auth.port and stub.control.port, any free
 * port when unset) and the AndroidKeyStore provider, and points the app's settings ezhik.auth.url
 * and ezhik.control.url at the servers. Listed in META-INF/services as a Robolectric plugin.
 */
package com.obveria.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class StandIns implements TestEnvironmentLifecyclePlugin {
    private static AuthServer auth;
    private static ControlServer control;

    @Override
    public void onSetupApplicationState() {
        start();
    }

    public static synchronized void start() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        if (auth != null) return;
        try {
            auth = new AuthServer(Integer.getInteger("stub.auth.port", 0));
            control = new ControlServer(Integer.getInteger("stub.control.port", 0), auth);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        System.setProperty("ezhik.auth.url", auth.url());
        System.setProperty("ezhik.control.url", control.url());
    }

    public static AuthServer auth() {
        return auth;
    }

    public static ControlServer control() {
        return control;
    }
}
