package org.galvirio.ccs.subsystem.teststand;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.Subsystem;

/**
 * What the ts7 shell prints on standard output, for the tests.
 */
final class Printed {

    /** Runs a shell line and gives all it prints, its result last, as the shell does. */
    static String by(Subsystem ts7, String line) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so every printed line is already in buf when it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            String result = ts7.execute(line);
            if (result != null) {
                // The result is printed last, as the shell does; a null result prints nothing.
                System.out.println(result);
            }
        } finally {
            // Restored in finally, so a throwing command still leaves System.out as it was.
            System.setOut(old);
        }
        return buf.toString();
    }

    /** One monitor pass: the reading printed for each channel, by channel name. */
    static Map<String, String> readings(Subsystem ts7) {
        Map<String, String> values = new HashMap<>();
        for (String l : by(ts7, "monitor").split("\\R")) {
            int i = l.indexOf(" = ");
            // i > 0 skips lines without " = " and lines that start with it; the split is at the
            // first " = ".
            if (i > 0) {
                values.put(l.substring(0, i), l.substring(i + 3));
            }
        }
        return values;
    }
}
