/*
 * Checks that init keeps a plugin already present in the plugins folder. The test copies the
 * bundled AdPlugin-1.0.apk in under the name AdPlugin-0.9.apk before init runs, then expects the
 * folder to hold that file with no 1.0 copy added, and AdPlugin to report version 0.9.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** A plugin already installed, at any version, is kept over the one in the assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstalledPluginTest {

    @Test
    public void initKeepsAnInstalledPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        File plugins = new File(info.dataDir, "mmplugins/plugins");
        plugins.mkdirs();
        InputStream in = app.getAssets().open("plugins/AdPlugin-1.0.apk");
        // The bytes are those of the 1.0 asset, so the expected 0.9 ties the version to the file
        // name, not to the content.
        Files.copy(in, new File(plugins, "AdPlugin-0.9.apk").toPath());
        in.close();

        FrameworkLoader.init(info, app.getAssets(), info.dataDir, app.getResources(), "plugins", app.getClassLoader());

        assertEquals(LoadPluginsTest.set("AdPlugin-0.9.apk", "CommonPlugin-1.0.apk", "FrameworkPlugin-1.0.apk"),
                LoadPluginsTest.set(plugins.list()));
        assertEquals("0.9", FrameworkLoader.getPluginContext("AdPlugin").getVersion());
    }
}
