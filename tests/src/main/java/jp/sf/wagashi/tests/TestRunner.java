/*
 * Runs the three test classes inside the IDE when the system property wagashi.test.results names a
 * file, and turns the outcome into the process exit code. earlyStartup schedules a job that waits
 * for the early startup jobs and then queues runTests on the UI thread. runTests writes a summary,
 * records the failure count in a system property and closes the workbench; stop reads that count
 * at shutdown. Without the property no tests run and the exit code is left alone.
 */
package jp.sf.wagashi.tests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Runs the tests inside the IDE when -Dwagashi.test.results=FILE is given: once the other
 * startup extensions have run, in the UI thread; prints "N passed, N failed", writes it to FILE
 * and closes the workbench. As the bundle's activator, it turns failures into the exit code.
 */
public class TestRunner implements IStartup, BundleActivator {

    /**
     * Read once when the class loads, so the property must be given at launch.
     */
    private static final String RESULTS = System.getProperty("wagashi.test.results");

    public void earlyStartup() {
        if (RESULTS == null) {
            return;
        }
        Job.create("wagashi tests", monitor -> {
            try {
                // Waits for all jobs of the "earlyStartup" family, so other startup extensions
                // such as LinePainterStartup have registered before any test opens an editor.
                Job.getJobManager().join("earlyStartup", null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The tests touch widgets, so they are queued onto the UI thread rather than run in
            // this job.
            Display.getDefault().asyncExec(TestRunner::runTests);
        }).schedule();
    }

    private static void runTests() {
        StringBuilder sb = new StringBuilder();
        // Starts at 1 so that a crash before JUnit returns a result still counts as a failure.
        int failed = 1;
        try {
            Result r = new JUnitCore().run(PluginsTest.class, EditorMarksTest.class, PreferencePageTest.class);
            failed = r.getFailureCount();
            for (Failure f : r.getFailures()) {
                sb.append("FAILED ").append(f.getTestHeader()).append('\n').append(f.getTrace()).append('\n');
            }
            // Example: with 7 tests run and 2 failed, the line reads "5 passed, 2 failed".
            sb.append(r.getRunCount() - failed).append(" passed, ").append(failed).append(" failed\n");
        } catch (Throwable t) {
            sb.append("runner crashed: ").append(t).append('\n');
        }
        System.out.print(sb);
        try {
            Files.writeString(Path.of(RESULTS), sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stop runs later, at bundle shutdown, and reads the count from this property.
        System.setProperty("wagashi.test.failed", Integer.toString(failed));
        PlatformUI.getWorkbench().close();
    }

    public void start(BundleContext context) {
    }

    /**
     * Runs at shutdown, after the IDE application returned 0: any failure, or no run at all,
     * makes the launcher exit with 1.
     */
    public void stop(BundleContext context) {
        // If runTests never ran, the property is null, which does not equal "0", so the exit code
        // becomes 1 as well.
        if (RESULTS != null && !"0".equals(System.getProperty("wagashi.test.failed"))) {
            System.setProperty("eclipse.exitcode", "1");
        }
    }
}
