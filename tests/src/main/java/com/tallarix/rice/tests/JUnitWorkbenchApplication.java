package com.tallarix.rice.tests;

import com.tallarix.rice.dashboardsuite.ApplicationWorkbenchAdvisor;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the real workbench with the product's advisor and, once the event loop runs,
 * executes the JUnit 4 tests on the UI thread, prints "N passed, N failed", closes the
 * workbench and returns a non-zero exit code on failure (or if the tests never ran).
 */
public class JUnitWorkbenchApplication implements IApplication {

    static final Class<?>[] TESTS = { DashBoardTest.class, FileAccessTest.class, WalkaboutTest.class,
            LayoutsTest.class, LayoutTreeTest.class, TouchWindowTest.class, TouchEditorTest.class };

    @Override
    public Object start(IApplicationContext context) {
        Display display = PlatformUI.createDisplay();
        TestingAdvisor advisor = new TestingAdvisor();
        try {
            PlatformUI.createAndRunWorkbench(display, advisor);
        } finally {
            display.dispose();
        }
        Result r = advisor.result;
        if (r == null) {
            System.out.println("tests did not run (workbench closed before startup finished)");
            System.out.println("0 passed, 1 failed");
            return Integer.valueOf(1);
        }
        int failed = r.getFailureCount();
        int passed = r.getRunCount() - failed;
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTestHeader());
            System.out.println(f.getTrace());
        }
        System.out.println(passed + " passed, " + failed + " failed"
                + (r.getIgnoreCount() > 0 ? ", " + r.getIgnoreCount() + " skipped" : ""));
        return failed == 0 && r.getRunCount() > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
    }

    @Override
    public void stop() {
        // nothing: the workbench is closed by the advisor once the tests have run
    }

    static final String TESTS_DONE = "com/tallarix/rice/tests/DONE";

    static final class TestingAdvisor extends ApplicationWorkbenchAdvisor {
        volatile Result result;

        @Override
        public void postStartup() {
            super.postStartup();
            final Display display = Display.getCurrent();
            final IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
            // 2) close on our marker event: the e4 workbench posted APP_STARTUP_COMPLETE (async) before
            //    postStartup; closing straight after the tests disposes the Display under its still-pending
            //    @UIEventTopic handlers ("SWTException: Device is disposed" in the log). Event Admin delivers
            //    posted events in order, so by the time the marker arrives those handlers have run.
            broker.subscribe(TESTS_DONE, event -> display.asyncExec(() -> PlatformUI.getWorkbench().close()));
            // 1) run the tests from the event loop, i.e. after the first window is open
            display.asyncExec(() -> {
                try {
                    result = new JUnitCore().run(TESTS);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    broker.post(TESTS_DONE, Boolean.TRUE);
                }
            });
        }
    }
}
