/*
 * Checks the update that the example application's onCreate starts. A separate JVM serves the
 * example/updates folder on the deploy paths, and the proxy properties send the update's requests
 * there. Both are set up in @BeforeClass, before Robolectric creates the application for the test.
 * The test waits for AdPlugin-1.1.apk to appear and then checks three things: that it replaced 1.0
 * in the plugins folder, that its bytes match the served file, and that the bundled 1.0 file was
 * kept under snapshot.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Job 4: the example app's onCreate updates its plugins from the deploy server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static Process deployServer;

    @BeforeClass
    public static void startDeployServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        // Binding port 0 finds a free port, which is released so the child process can bind it.
        free.close();
        // Launched in the java launcher's single-file source mode; both paths are relative to the
        // working directory, which must be the project root.
        deployServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DeployServer.java",
                String.valueOf(port), "example/updates").inheritIO().start();
        // Polls up to 300 times at 100 ms, about 30 s, until a TCP connect succeeds, which shows
        // the server is listening.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception notYet) {
                assertTrue("the stand-in did not start", i < 300);
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopDeployServer() {
        deployServer.destroy();
    }

    @Test
    public void updateReplacesThePluginWithItsNewVersion() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "mmplugins");
        File updated = new File(root, "plugins/AdPlugin-1.1.apk");
        // Waits for the file to appear rather than for the update's thread, using the same 30 s
        // limit.
        for (int i = 0; !updated.exists(); i++) {
            assertTrue("no update after 30 s", i < 300);
            Thread.sleep(100);
        }
        assertEquals(LoadPluginsTest.set("AdPlugin-1.1.apk", "CommonPlugin-1.0.apk", "FrameworkPlugin-1.0.apk"),
                LoadPluginsTest.set(new File(root, "plugins").list()));
        assertArrayEquals(Files.readAllBytes(new File("example/updates/AdPlugin-1.1.apk").toPath()),
                Files.readAllBytes(updated.toPath()));
        // The replaced version is expected under snapshot with the bundled asset's exact bytes.
        assertArrayEquals(Files.readAllBytes(new File("example/assets/plugins/AdPlugin-1.0.apk").toPath()),
                Files.readAllBytes(new File(root, "snapshot/AdPlugin-1.0.apk").toPath()));
    }
}
