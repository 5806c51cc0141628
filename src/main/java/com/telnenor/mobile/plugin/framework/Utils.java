/*
 * Static helpers for the plugin framework: parsing plugin file names of the form Name-version.apk,
 * building the update request URL from a parameter map, and comparing a file's MD5 digest with a
 * hex string.
 */
package com.telnenor.mobile.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

public class Utils {
    private static final String PLUGIN_SUFFIX = ".apk";

    /**
     * 插件文件名形如 Name-version.apk
     */
    public static boolean isPluginFile(String fileName) {
        // The whole name must match, with at least one non-dash character before the first dash,
        // so "AdPlugin-1.0.apk" passes while "notes.txt" and "-1.0.apk" do not.
        return fileName.matches("[^-]+-.+\\.apk");
    }

    /**
     * 返回 {Name, version}；不是插件的文件返回 {文件名, ""}
     */
    public static String[] getPluginDesc(String fileName) {
        int dash = fileName.indexOf('-');
        if (dash < 0) {
            return new String[]{fileName, ""};
        }
        // The version is everything after the first dash, so "Ad-Plugin-1.0.apk" gives {"Ad",
        // "Plugin-1.0"}.
        String version = fileName.substring(dash + 1);
        if (version.endsWith(PLUGIN_SUFFIX)) {
            version = version.substring(0, version.length() - PLUGIN_SUFFIX.length());
        }
        return new String[]{fileName.substring(0, dash), version};
    }

    /**
     * 更新请求的URL：HOST?key=value&key=value
     */
    public static String buildParams(Map<String, Object> params) throws Exception {
        StringBuilder sb = new StringBuilder(UpdateService.HOST).append("?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // An ampersand is added unless the last character is still the '?'; an empty map
            // therefore yields HOST followed by a lone '?'.
            if (sb.charAt(sb.length() - 1) != '?') {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=")
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
        }
        return sb.toString();
    }

    public static boolean checkPluginMD5(String md5, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and every byte
            // gives two digits.
            hex.append(String.format("%02x", b));
        }
        // Case is ignored, so an uppercase digest also matches; a null md5 gives false.
        return hex.toString().equalsIgnoreCase(md5);
    }
}
