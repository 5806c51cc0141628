/*
 * Runs without calling init first, so it relies on the application's onCreate having run init
 * under Robolectric. It then checks the result: the installed plugin files, the extracted .so
 * files, the version string, the class loader chain and the merged plugin assets. Finally, it
 * checks that a second init keeps the same state instead of loading again.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job 1: the example app's onCreate loads the plugins bundled in its assets. */
@RunWith(RobolectricTestRunner.class)
public class LoadPluginsTest {

    @Test
    public void initInstallsAndLoadsBundledPluginsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();

        // FrameworkPlugin is installed next to the other two, although later lookups give it no
        // plugin context.
        assertEquals(set("AdPlugin-1.0.apk", "CommonPlugin-1.0.apk", "FrameworkPlugin-1.0.apk"),
                set(new File(info.dataDir, "mmplugins/plugins").list()));
        assertEquals(set("libad.so", "libcommon.so"), set(new File(info.dataDir, "alimamalibs").list()));

        String version = FrameworkLoader.getVersion();
        assertTrue(version, version.startsWith("FrameworkPlugin:1.0,"));
        assertTrue(version, version.contains("CommonPlugin:1.0,") && version.contains("AdPlugin:1.0,"));
        // Equal length rules out extra entries: each of the three name:version, pairs appears
        // once, and only the order of the last two is left open.
        assertEquals(version, "FrameworkPlugin:1.0,CommonPlugin:1.0,AdPlugin:1.0,".length(), version.length());

        // CommonPlugin first, then AdPlugin as its child
        ClassLoader common = FrameworkLoader.getPluginContext("CommonPlugin").getClassLoader();
        ClassLoader ad = FrameworkLoader.getPluginContext("AdPlugin").getClassLoader();
        // Through parent delegation, AdPlugin's loader sees CommonPlugin's and the host's classes,
        // but CommonPlugin's loader cannot see AdPlugin's.
        assertSame(app.getClassLoader(), common.getParent());
        assertSame(common, ad.getParent());
        // The loader handed out for lookups is the last one in the chain, so it reaches both
        // plugins and the host.
        assertSame(ad, FrameworkLoader.getPluginClassLoader());

        // both plugins' assets are in the one AssetManager behind the plugin Resources
        assertSame(FrameworkLoader.getPluginAssetManager(), FrameworkLoader.getPluginResources().getAssets());
        // open throws when the asset is missing, so each of these lines is only an existence
        // check.
        FrameworkLoader.getPluginResources().getAssets().open("ad.txt").close();
        FrameworkLoader.getPluginResources().getAssets().open("common.txt").close();

        Set<String> again = FrameworkLoader.init(info, app.getAssets(), info.dataDir, app.getResources(), "plugins",
                app.getClassLoader());
        // A second init still names only the two loaded plugins.
        assertEquals(set("AdPlugin", "CommonPlugin"), again);
        // The same loader instance and version show the first load was kept, not replaced.
        assertSame(ad, FrameworkLoader.getPluginClassLoader());
        assertEquals(version, FrameworkLoader.getVersion());
    }

    /**
     * Order-free comparison of names, shared with other tests; a folder that is missing makes
     * list() give null, and Arrays.asList then throws NullPointerException.
     */
    static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }
}
