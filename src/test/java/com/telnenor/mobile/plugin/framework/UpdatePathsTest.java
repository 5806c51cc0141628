/*
 * Runs UpdateService.update against an in-process HTTP server that answers the deploy, file and
 * stat paths. It checks three cases: a download whose MD5 check fails, a plugin name with a
 * parent-directory step, and an answer listing no plugins. The JVM's http proxy properties point
 * plain http URL connections at this server, whose contexts match by path, so each test only sets
 * the deploy answer. Every test starts from a fresh temporary root holding
 * plugins/AdPlugin-1.0.apk with known bytes. runUpdate waits for the update's background thread
 * before the assertions inspect the folders, the download count and the stat messages.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** UpdateService's failure paths, against this test's own deploy and stat answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdatePathsTest {
    private static final byte[] OLD = "old AdPlugin".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    /**
     * volatile because the server's handler thread reads what the test thread wrote just before
     * runUpdate.
     */
    private static volatile String answer;
    /**
     * Counts /files/ requests made from handler threads; reset before each test.
     */
    private static final AtomicInteger downloads = new AtomicInteger();
    /**
     * Decoded stat messages; a copy-on-write list, since handlers add entries while the test reads
     * them.
     */
    private static final List<String> reports = new CopyOnWriteArrayList<String>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File plugins;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdkdeploy", exchange -> send(exchange, answer.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/", exchange -> {
            downloads.incrementAndGet();
            send(exchange, "new AdPlugin".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/wapebs.4.4", exchange -> {
            // The message is whatever follows the leading "msg=" in the raw query, URL-decoded.
            reports.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("msg=".length()), "utf-8"));
            send(exchange, new byte[0]);
        });
        server.start();
        // System properties are global, so from here on plain http requests in this JVM go to this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void installPlugin() throws Exception {
        // The counters are static and shared by every test, so they are cleared here; the
        // TemporaryFolder rule gives each test a new root.
        downloads.set(0);
        reports.clear();
        plugins = folder.newFolder("plugins");
        Files.write(new File(plugins, "AdPlugin-1.0.apk").toPath(), OLD);
    }

    @Test
    public void md5MismatchTwiceKeepsInstalledPluginsAndIsReported() throws Exception {
        answer = "{\"reqUrl\":\"r\",\"plugins\":[{\"name\":\"AdPlugin-1.1.apk\","
                + "\"url\":\"http://deploy.example/files/AdPlugin-1.1.apk\",\"md5\":\"00000000000000000000000000000000\"}]}";
        runUpdate();

        // Two downloads means the test expects exactly one more try after the first failed check.
        assertEquals(2, downloads.get());
        assertInstalledUnchanged();
        // list() gives null for a missing folder, so this also expects tmp to exist, and to be
        // left empty by the rejected downloads.
        assertEquals(0, new File(folder.getRoot(), "tmp").list().length);
        assertTrue(reports.toString(), reports.contains("check md5 failed pluginName = AdPlugin-1.1.apk"));
    }

    @Test
    public void pluginNameWithParentDirectoryStaysInsideItsFolders() throws Exception {
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest("new AdPlugin".getBytes(StandardCharsets.UTF_8));
        // This time the md5 is the real digest of the served bytes, written as 32 lowercase hex
        // digits with leading zeros kept, so only the "../" in the name is under test.
        answer = "{\"reqUrl\":\"r\",\"plugins\":[{\"name\":\"../AdPlugin-1.1.apk\",\"url\":\"http://deploy.example/files/AdPlugin-1.1.apk\","
                + "\"md5\":\"" + String.format("%032x", new java.math.BigInteger(1, md5)) + "\"}]}";
        runUpdate();

        // From the plugins folder, "../" would reach the root; the file must not land there.
        assertTrue(Arrays.toString(folder.getRoot().list()), !new File(folder.getRoot(), "AdPlugin-1.1.apk").exists());
        // The new file is instead expected in plugins under its bare name, in place of the 1.0
        // file.
        assertEquals(Collections.singletonList("AdPlugin-1.1.apk"), Arrays.asList(plugins.list()));
    }

    @Test
    public void answerWithoutPluginsChangesNothing() throws Exception {
        answer = "{\"reqUrl\":\"r\",\"plugins\":[]}";
        runUpdate();

        // With an empty list, no download, no stat report and no change to the installed file are
        // expected.
        assertEquals(0, downloads.get());
        assertInstalledUnchanged();
        assertEquals(Collections.emptyList(), reports);
    }

    private void assertInstalledUnchanged() throws Exception {
        // The byte check also matters, because a replacement under the same name would pass the
        // list check alone.
        assertEquals(Collections.singletonList("AdPlugin-1.0.apk"), Arrays.asList(plugins.list()));
        assertArrayEquals(OLD, Files.readAllBytes(new File(plugins, "AdPlugin-1.0.apk").toPath()));
    }

    /** Runs an update of the test's folder and waits for its background thread to end. */
    private void runUpdate() throws Exception {
        // A snapshot of the threads taken before the update, so only threads started by the update
        // are joined; unnamed threads get default names beginning with "Thread-".
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        new UpdateService(Collections.<String, Object>singletonMap("appKey", "test")).update(folder.getRoot());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Waits at most 30 s per thread; if a thread is still running after that, the
                // assertions run anyway.
                thread.join(30000);
            }
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // For HttpServer, -1 means no body, while a length of 0 would mean a chunked response.
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
