/*
 * Runs a steps file under Robolectric as a single JUnit test. It reads the steps path from a
 * system property, starts a Host on the activity named by another property, runs the steps, and
 * always stops the host. On any exception or error it prints the failure and each cause, with
 * their frames cut off at the test runner, and then rethrows so the test fails.
 */
package com.rennorel.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.file.Paths;

/**
 * The JUnit entry of `bash run.sh steps.txt`: -Dhost.steps=<file> [-Dhost.activity=<class>] [-Dhost.cwd=<dir>].
 * Not named *Test, so a plain `mvn test` leaves it out. The Application starts lazily, inside Host.start, once
 * the host has written the app's debug settings. A failing step or a crash ends the run with its trace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostRun {

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("host.steps");
        // A missing or empty property fails before any host is made, so there is nothing to stop.
        if (steps == null || steps.isEmpty()) {
            throw new IllegalArgumentException("pass -Dhost.steps=<steps file>");
        }
        Host host = new Host(System.out);
        try {
            host.start(System.getProperty("host.activity"));
            host.run(Paths.get(steps));
        } catch (Exception | Error e) {
            System.out.println("[host] stopped: " + e);
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t != e) {
                    System.out.println("caused by: " + t);
                }
                for (StackTraceElement frame : t.getStackTrace()) {
                    if (frame.getClassName().startsWith("org.junit.") || frame.getClassName().startsWith("jdk.internal.")) {
                        break; // the rest is the test runner
                    }
                    System.out.println("    at " + frame);
                }
            }
            throw e;
        } finally {
            // This runs even when start threw, so stop can be reached with a host that is only
            // partly started.
            host.stop();
        }
    }
}
