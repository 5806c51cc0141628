/*
 * Plain JUnit tests of Utils that need no Android runtime: buildParams' URL encoding in map order,
 * and parsing of plugin file names versus stray files.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class UtilsTest {

    @Test
    public void buildParamsEncodesKeysAndValues() throws Exception {
        // LinkedHashMap fixes the parameter order the expected URL depends on; URLEncoder turns a
        // space into +, & into %26, : into %3A and , into %2C.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("appKey", "a b&c");
        params.put("version", "FrameworkPlugin:1.0,");
        assertEquals(UpdateService.HOST + "?appKey=a+b%26c&version=FrameworkPlugin%3A1.0%2C", Utils.buildParams(params));
    }

    @Test
    public void pluginFileNamesAndStrayFiles() {
        assertTrue(Utils.isPluginFile("AdPlugin-1.0.apk"));
        assertArrayEquals(new String[]{"AdPlugin", "1.0"}, Utils.getPluginDesc("AdPlugin-1.0.apk"));
        // a stray file in the plugins folder must not stop init or an update
        assertFalse(Utils.isPluginFile("notes.txt"));
        assertEquals("notes.txt", Utils.getPluginDesc("notes.txt")[0]);
    }
}
