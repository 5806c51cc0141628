/*
 * Plain holder for a loaded plugin's name, version and class loader, filled through setters.
 * Nothing validates these fields, so each one stays null until it is set.
 */
package com.telnenor.mobile.plugin.framework;

/**
 * 已加载插件的描述：名称、版本和类加载器
 */
public class PluginContext {
    private String name;
    private String version;
    private ClassLoader classLoader;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
