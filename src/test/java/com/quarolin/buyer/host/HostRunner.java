package com.quarolin.buyer.host;

import com.quarolin.buyer.stub.StubApiServer;

import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the host's server in place before the app starts: the stand-in API server is
 * started once per JVM and the app's server setting ("quarolin.server") pointed at it before the
 * manifest's App is created. This package and the stand-in's are shared by every sandbox.
 */
public class HostRunner extends RobolectricTestRunner {
    private static StubApiServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized StubApiServer server() {
        if (server == null) {
            try {
                server = StubApiServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String base = server.baseUrl();
            System.setProperty("quarolin.server", base.substring(0, base.indexOf("/api/")));
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.quarolin.buyer.host")
                .doNotAcquirePackage("com.quarolin.buyer.stub")
                .build();
    }
}
