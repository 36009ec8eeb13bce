package com.privonix.touch.android;

import com.privonix.touch.android.stubserver.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * Runs a test under Robolectric against the stand-in server of stubs/server: starts it once per JVM
 * with stubs/data/sample.json, before the app is created, points the app's base URLs at it
 * through the system properties that the app reads, and brings its state back to that data before
 * each test. The server's classes, the Gson of its state and this runner stay outside Robolectric's
 * sandbox, so tests see the same running server through {@link #server()}.
 */
public class StubServerRunner extends RobolectricTestRunner {

    private static StubServer server;

    public StubServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Starting the server here sets the URL properties before any app instance is created for
        // a test.
        server();
    }

    /**
     * Synchronized so that only one server ever starts; it is kept for the whole JVM and never
     * stopped here.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(Paths.get("stubs/data/sample.json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("touch.apiUrl", server.apiUrl());
            // Chat is served from the same base URL as the API.
            System.setProperty("touch.chatUrl", server.apiUrl());
            System.setProperty("touch.pictureUrl", server.pictureUrl());
            System.setProperty("touch.socketUrl", server.socketUrl());
        }
        return server;
    }

    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        Statement test = super.methodBlock(method);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Wrapping the method block puts the reset before the test's @Before methods as
                // well as its body.
                server().state().reset();
                test.evaluate();
            }
        };
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Left to the sandbox, these classes would load again as separate copies, with their own
        // empty server field and Gson types that do not match the state's objects.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.privonix.touch.android.stubserver")
                .doNotAcquirePackage("com.google.gson")
                .doNotAcquireClass(StubServerRunner.class)
                .build();
    }
}
