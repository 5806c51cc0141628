package com.telnenor.mobile.plugin.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the example app under Robolectric (its Android host here), waits for the update that its onCreate
 * started and prints the plugins folder. Run it with: mvn -q test -Dtest=ExampleRun (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(30000); // UpdateService's background thread
            }
        }
        File plugins = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "mmplugins/plugins");
        String[] names = plugins.list();
        Arrays.sort(names);
        System.out.println("plugins folder: " + Arrays.toString(names));
    }
}
