/*
 * Checks native library handling in three ways. First, that init extracted the library variant for
 * this machine's CPU. Second, that UnZipAndCopySo copies every .so under one ABI folder of a
 * plugin archive. Third, how findLibraryDirectory maps CPU descriptions to ABI folder names.
 */
package com.telnenor.mobile.plugin.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 3: the example app's start extracts each plugin's native library for this CPU. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    @Test
    public void initExtractsTheLibraryOfThisCpu() throws Exception {
        String abi = FrameworkLoader.findLibraryDirectory(FrameworkLoader.getCpuArchitecture());
        // the example plugins hold armeabi and x86 only; any other directory falls back to armeabi
        String expected = abi.equals("x86") ? "x86" : "armeabi";
        // the file the plugins' class loader answers for the library, extracted where init ran
        File lib = new File(((DexClassLoaderWrapper) FrameworkLoader.getPluginClassLoader()).findLibrary("ad"));
        // Each bundled library's content names its ABI, so the bytes show which variant was
        // extracted; for example, "ad x86\n" on an x86 CPU.
        assertEquals("ad " + expected + "\n", new String(Files.readAllBytes(lib.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void everyLibraryOfThePluginIsExtracted() throws Exception {
        File dir = Files.createTempDirectory("so").toFile();
        File apk = new File(dir, "TwoLibs-1.0.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The archive is built on the spot with two entries under lib/armeabi, each holding
            // its own entry name as content.
            for (String name : new String[]{"lib/armeabi/liba.so", "lib/armeabi/libb.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The libs folder does not exist beforehand, so the test expects UnZipAndCopySo to create
        // it.
        FrameworkLoader.UnZipAndCopySo(apk.getPath(), dir + "/libs");
        // Sorting removes any dependence on the order in which File.list returns names.
        assertEquals(Arrays.asList("liba.so", "libb.so"), Arrays.asList(new File(dir, "libs").list()).stream().sorted().toList());
    }

    @Test
    public void findLibraryDirectoryMapsEachCpu() {
        // {"ARM", 7, "neon"} maps to armeabi-v7a and {"ARM", 6, null} to armeabi, INTEL to x86,
        // and a null first element falls back to armeabi.
        assertEquals("armeabi-v7a", FrameworkLoader.findLibraryDirectory(new Object[]{"ARM", 7, "neon"}));
        assertEquals("armeabi", FrameworkLoader.findLibraryDirectory(new Object[]{"ARM", 6, null}));
        assertEquals("x86", FrameworkLoader.findLibraryDirectory(new Object[]{"INTEL", 6, "atom"}));
        assertEquals("armeabi", FrameworkLoader.findLibraryDirectory(new Object[]{null, 25, null}));
    }
}
