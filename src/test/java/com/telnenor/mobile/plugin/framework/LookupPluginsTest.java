/*
 * Checks the lookups available after the application's start has run init: getPluginContext by
 * plugin name, loadClass through the plugin loader chain, and native library lookup in the
 * alimamalibs folder.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.telnenor.mobile.plugin.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 2: callers look up what the example app's start loaded. */
@RunWith(RobolectricTestRunner.class)
public class LookupPluginsTest {

    @Test
    public void loadedPluginsClassesAndLibrariesAreFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        PluginContext ad = FrameworkLoader.getPluginContext("AdPlugin");
        assertEquals("AdPlugin", ad.getName());
        assertEquals("1.0", ad.getVersion());
        assertSame(FrameworkLoader.getPluginClassLoader(), ad.getClassLoader());
        // FrameworkPlugin is installed but gets no context, so it yields the same null as an
        // unknown name.
        assertNull(FrameworkLoader.getPluginContext("FrameworkPlugin"));
        assertNull(FrameworkLoader.getPluginContext("NoSuchPlugin"));

        // The very same Class object comes back for a host class, so loadClass reaches the host
        // loader through the chain.
        assertSame(ExampleApplication.class, FrameworkLoader.loadClass(ExampleApplication.class.getName()));
        try {
            FrameworkLoader.loadClass("com.telnenor.mobile.plugin.NoSuchClass");
            fail();
        } catch (ClassNotFoundException expected) {
        }

        DexClassLoaderWrapper loader = (DexClassLoaderWrapper) FrameworkLoader.getPluginClassLoader();
        // The library of CommonPlugin is answered from alimamalibs even though the loader belongs
        // to AdPlugin, since findLibrary checks that folder first.
        assertEquals(new File(app.getApplicationInfo().dataDir, "alimamalibs/libcommon.so").getAbsolutePath(),
                loader.findLibrary("common"));
        // An absent file falls through to DexClassLoader's own search, which is expected to give
        // null here.
        assertNull(loader.findLibrary("nosuch"));
    }
}
