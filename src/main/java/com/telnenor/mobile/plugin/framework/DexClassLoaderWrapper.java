/*
 * Class loader for plugin dex files that resolves a native library by first looking for
 * lib<name>.so in libFolder, and falls back to DexClassLoader's own search only when that file is
 * absent.
 */
package com.telnenor.mobile.plugin.framework;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * 插件的类加载器：native库先从插件库目录中查找
 */
public class DexClassLoaderWrapper extends DexClassLoader {
    private String libFolder;

    public DexClassLoaderWrapper(String dexPath, String optimizedDirectory, String librarySearchPath,
                                 ClassLoader parent, String libFolder) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.libFolder = libFolder;
    }

    @Override
    public String findLibrary(String name) {
        // For example, findLibrary("common") checks libFolder/libcommon.so.
        File lib = new File(libFolder, "lib" + name + ".so");
        if (lib.exists()) {
            return lib.getAbsolutePath();
        }
        return super.findLibrary(name);
    }
}
