package com.ZalreVio.DoubLinks;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/** Writes native-lib's stored files into the app's data directory, one field a line. */
public class Stored {
    public static void write(String name, String... fields) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(dir, name).toPath(), (String.join("\n", fields) + "\n").getBytes());
    }

    /** User, password, location, latency adjust, roaming algo, priorities and rates. */
    public static void account(String... fields) throws Exception {
        write("UPZ", fields);
    }

    /** Bytes used, next renewal date, balance, stop time in epoch seconds. */
    public static void history(String... fields) throws Exception {
        write("BytesHistory", fields);
    }
}
