/*
 * Host application whose onCreate installs and loads the plugins bundled under the assets folder
 * "plugins", logs the loaded names and the combined version string, and then starts an update
 * request that carries appKey and that version. Any exception from init or update is only logged,
 * so it does not end onCreate.
 */
package com.telnenor.mobile.plugin.example;

import android.app.Application;
import android.util.Log;

import com.telnenor.mobile.plugin.framework.FrameworkLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 示例宿主应用：启动时加载 assets/plugins 中的插件，然后从部署服务器更新插件
 */
public class ExampleApplication extends Application {
    private static final String TAG = "ExampleApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The host class loader is passed in, and LoadPluginsTest checks that it becomes the
            // parent of the first plugin loader.
            Set<String> loaded = FrameworkLoader.init(getApplicationInfo(), getAssets(), getApplicationInfo().dataDir,
                    getResources(), "plugins", getClassLoader());
            Log.i(TAG, "loaded plugins = " + loaded);
            Log.i(TAG, "version = " + FrameworkLoader.getVersion());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appKey", "example");
            params.put("version", FrameworkLoader.getVersion());
            FrameworkLoader.update(params);
        } catch (Exception e) {
            Log.e(TAG, "init failed", e);
        }
    }
}
