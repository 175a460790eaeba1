/*
 * The program's start: runs the host stand-in (the client app and the rest of the phone) under
 * Robolectric and reads its commands from standard input.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws Exception {
        Host host = new Host(System.out);
        try {
            host.console(new BufferedReader(new InputStreamReader(System.in)));
        } finally {
            host.close();
        }
    }
}
