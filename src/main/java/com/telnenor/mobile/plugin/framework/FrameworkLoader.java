/*
 * Copies plugin packages bundled in the app's assets into a private plugins directory, extracts
 * their native libraries for the detected CPU, and loads each plugin with a class loader whose
 * parent is the loader of the plugin before it. init does this work only on its first call,
 * guarded by an atomic flag; later calls just return the names already in the pool. It also builds
 * one AssetManager and one Resources that hold the host APK and every loaded plugin APK, plus a
 * version string naming each plugin. The static getters expose this shared state, so until init
 * has run they return null, or an empty string for the version. update hands the root directory to
 * UpdateService once init has set it.
 */
package com.telnenor.mobile.plugin.framework;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FrameworkLoader {
	/**
	 * Set at the start of the first init call and never cleared, so if that call throws, later
	 * calls only return whatever reached the pool.
	 */
	private static AtomicBoolean inited = new AtomicBoolean(false);
	/**
	 * Keyed by the first field of Utils.getPluginDesc for the file name; filled only by init.
	 */
	private static Map<String,PluginContext> pluginPool = new HashMap<String,PluginContext>();

    /**
     * Starts with the framework plugin's entry when such a file is seen, then gets one
     * "name:version," entry for each pooled plugin.
     */
    private static String PLUGIN_VERSION = "";
    private static String FRAMEWORK_PLUGIN_PREFIX = "FrameworkPlugin";
    private static String COMMON_PLUGIN_PREFIX = "CommonPlugin";
    /**
     * Subdirectory of the data dir that native libraries are extracted into; the same folder is
     * given to each plugin loader as its library path.
     */
    private static String PLUGIN_SO_DIR = "alimamalibs";

	/**
	 * Set by init to dataDir/mmplugins; update does nothing while it is null.
	 */
	private static File pluginRootDir = null;
	private static AssetManager pluginAssetManager = null;
    /**
     * After init, this holds the loader of the last plugin loaded, whose parent chain leads back
     * to the loader passed to init.
     */
    private static ClassLoader pluginClassLoader = null;
	private static Resources pluginResources = null;

    private static AtomicBoolean updated = new AtomicBoolean(false);

    /**
     * 加载插件
     */
    public static Set<String> init(ApplicationInfo baseAppInfo, AssetManager baseAssetManager,
                             String dataDir, Resources baseResource, String dir,ClassLoader parentClassLoader) throws Exception {

        if (!inited.compareAndSet(false, true)) {
            return buildLoadedPlugins();
        }

        pluginRootDir = new File(dataDir,"mmplugins");
        File pluginDir = new File(pluginRootDir,"plugins");

        pluginRootDir.mkdir();
        pluginDir.mkdir();

        String[] plugins = pluginDir.list();
        Set<String> scplugins = new HashSet<String>();
        if(plugins != null){
            for(String str : plugins){
                // An installed plugin is identified by its file name up to the first '-', so
                // "Foo-1.2.apk" gives "Foo"; an asset with the same prefix is skipped even if its
                // version differs.
                scplugins.add(str.split("-")[0]);
            }
        }

        ArrayList<String> pluginNames = new ArrayList<String>();
        //获取assets中的插件列表
        String[] pluginNamesFromAsset = baseAssetManager.list(dir);

        //复制插件目录中没有的插件
        for(String s : pluginNamesFromAsset){
            // Uses the last path segment of the asset name, cut at the first '-', so it matches
            // the keys built from the installed files.
            String[] t = s.split("\\/");
            String tt = t[t.length - 1].split("-")[0];

            if(scplugins.contains(tt)){
                continue;
            }

            // The whole asset is read into a buffer sized by available() and written under the
            // same name into the plugins directory.
            InputStream is = baseAssetManager.open(dir+"/"+s);
            byte[] temp = new byte[is.available()];
            is.read(temp);
            is.close();
            File plugin = new File(pluginDir,s);
            FileOutputStream fos = new FileOutputStream(plugin);
            fos.write(temp);
            fos.close();

            // Native libraries are extracted only for a plugin copied in this call, not for files
            // that were already installed.
            UnZipAndCopySo(plugin.getAbsolutePath(),dataDir + "/" + PLUGIN_SO_DIR);
        }
        //解析插件
        File pluginFiles[] = pluginDir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                // Accepts plugin files other than the framework plugin; a framework plugin file is
                // rejected, but its version overwrites PLUGIN_VERSION, so it heads the version
                // string even though this loop never loads it.
                if(Utils.isPluginFile(filename) && !Utils.getPluginDesc(filename)[0].equals(FRAMEWORK_PLUGIN_PREFIX)){
                    return true;
                }else if(Utils.isPluginFile(filename) && Utils.getPluginDesc(filename)[0].equals(FRAMEWORK_PLUGIN_PREFIX)){
                	String version = Utils.getPluginDesc(filename)[1];
                    PLUGIN_VERSION = FRAMEWORK_PLUGIN_PREFIX + ":" + version + ",";
                    return false;
                }else{
                    return false;
                }

            }

        });

        for(File plugin : pluginFiles){
            pluginNames.add(plugin.getAbsolutePath());
        }

        // pluginNames is never null here; the size check only skips sorting an empty list.
        if(pluginNames != null && pluginNames.size()>0){
            Collections.sort(pluginNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // The operands are swapped so names containing the common prefix sort first:
                    // for a common lhs and a non-common rhs, compare(false, true) is negative.
                    // Collections.sort is stable, so the other names keep their listing order.
                    return Boolean.compare(rhs.contains(COMMON_PLUGIN_PREFIX), lhs.contains(COMMON_PLUGIN_PREFIX));
                }
            });
        }

        //构造插件运行环境
        pluginClassLoader = parentClassLoader;
        // The asset manager is created and filled through reflection because addAssetPath is not
        // public API; the host APK is added first.
        pluginAssetManager = AssetManager.class.newInstance();
        
        pluginAssetManager.getClass().getMethod("addAssetPath", String.class).invoke(pluginAssetManager, baseAppInfo.sourceDir);
         
        // On API 21 and 22 only, a system WebView APK at a fixed path is added as well.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
        	pluginAssetManager.getClass().getMethod("addAssetPath", String.class).invoke(pluginAssetManager, "/system/app/WebViewGoogle/WebViewGoogle.apk");
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
			pluginAssetManager.getClass().getMethod("addAssetPath", String.class).invoke(pluginAssetManager, "/system/app/webview/webview.apk");
		}
            
        // Each plugin's loader gets the previous loader as parent, so a later plugin can resolve
        // classes from earlier ones; the sort above puts common plugins at the root of this chain.
        // Each APK is also added to the shared asset manager.
        for(String str : pluginNames){
            PluginContext pluginContext = loadAPK(baseAssetManager,str,pluginClassLoader,dataDir);
            pluginClassLoader  = pluginContext.getClassLoader();
            pluginPool.put(pluginContext.getName(), pluginContext);
            pluginAssetManager.getClass().getMethod("addAssetPath", String.class).invoke(pluginAssetManager, str);
        }
        // Built only after every asset path has been added, with the host's display metrics and
        // configuration.
        pluginResources = new Resources(pluginAssetManager, baseResource.getDisplayMetrics(), baseResource.getConfiguration());

        //collect loaded plugin
        for(PluginContext pContext : pluginPool.values()){
            // Follows HashMap iteration order, so the order of these entries is not defined.
            PLUGIN_VERSION += pContext.getName()+":"+pContext.getVersion()+",";
        }

        Log.i(FRAMEWORK_PLUGIN_PREFIX,"pluginVersion = "+ PLUGIN_VERSION);

        return buildLoadedPlugins();
    }
    //get cpu architecture
  	public static Object[] getCpuArchitecture(){
  		// Slot 0 holds "ARM" or "INTEL", slot 1 the ARM version or CPU family as an Integer, slot
  		// 2 "neon" or "atom". Slots stay null when no matching line is found, and the array is
  		// returned as filled so far when an exception ends the scan.
  		Object[] mArmArchitecture=null;
  		try{
  			// Read from /proc/cpuinfo
  			mArmArchitecture=new Object[3];
  			FileInputStream fstream=new FileInputStream("/proc/cpuinfo");
  			InputStreamReader ir=new InputStreamReader(fstream);
  			BufferedReader in=new BufferedReader(ir);
  			try {
  				String str="";
  				String key1="Processor";
  				String key2="Features";
  				String key3="model name";
  				String key4="cpu family";
  				while ((str=in.readLine()) != null ) {
  					String[] items = str.split(":");
  					// Only lines with exactly one colon are used, so a line whose value itself
  					// contains ':' is skipped.
  					if(items.length != 2)
  						continue;
  					String key=items[0].trim();
  					String value=items[1].trim();
  					// The "Processor" key is matched case-sensitively, the other keys ignoring
  					// case.
  					if(key.compareTo(key1)==0){
  						String value2="";
  						// For "ARMv7 Processor rev 3 (v7l)", index lands on '7' and the digits
  						// give 7. Without "ARMv", indexOf gives -1 so scanning starts at position
  						// 3; if no digit is found there, parseInt("") throws and the outer catch
  						// ends the scan.
  						int index=value.indexOf("ARMv")+4;
  						for(int i=index;i<value.length();i++){
  							String temp=""+value.charAt(i);
  							if(temp.matches("\\d"))
  								value2+=temp;
  							else
  								break;
  						}
  						mArmArchitecture[0]="ARM";
  						mArmArchitecture[1]=Integer.parseInt(value2);
  					}else if(key.compareToIgnoreCase(key2)==0){
  						if(value.contains("neon")){
  							mArmArchitecture[2]="neon";
  						}
  					}else if(key.compareToIgnoreCase(key3)==0){
  						// On x86, a "model name" line containing "Intel" sets slots 0 and 2, and a
  						// "cpu family" line such as "6" fills slot 1.
  						if(value.contains("Intel")){
  							mArmArchitecture[0]="INTEL";
  							mArmArchitecture[2]="atom";
  						}
  					}
  					
  					else if(key.compareToIgnoreCase(key4)==0){
  	                    mArmArchitecture[1]=Integer.parseInt(value);
  	                }
  				}
  			} finally {
  				in.close();
  				ir.close();
  				fstream.close();
  			}
  		}
  		catch(Exception e)
  		{
  			e.printStackTrace();
  		}
  		return mArmArchitecture;
  	}
  	
  	public static String findLibraryDirectory(Object[] cpuInfo) {
  		String cpuType = "";
		String armType = "";
		String libraryDirectory = "";

  		try {
	  		// Indexes 1 and 2 are read whenever the array is non-empty; a shorter array throws,
	  		// and the catch below leaves the result empty.
	  		if(cpuInfo != null && cpuInfo.length > 0) {
	  			if(cpuInfo[0] != null) {
	  				cpuType = cpuInfo[0].toString().toLowerCase();
	  			}
	  			if(cpuInfo[1] != null) {
	  				armType = cpuInfo[1].toString().toLowerCase();
	  			}
	  			if(cpuInfo[2] != null) {
	  				@SuppressWarnings("unused")
					String cpuFeature = cpuInfo[2].toString();
	  			}
	  		}

	  		// {"ARM", 7} gives "armeabi-v7a", {"ARM", 8} gives "armeabi", {"INTEL", 6} gives
	  		// "x86", and a null array gives "armeabi" because cpuType stays empty.
	  		if(cpuType.contains("arm")) {
	  			if("7".equals(armType)) {
	  				libraryDirectory = "armeabi-v7a";
	  			} else {
                    libraryDirectory = "armeabi";
	  			}
	  		} else if(cpuType.contains("intel")) {
	  			libraryDirectory = "x86";
	  		}else{
                libraryDirectory = "armeabi";
            }
  		} catch(Exception e) {

  		}

  		return libraryDirectory;
  	}
  	
  	
   public static void UnZipAndCopySo(String unzipfile, String  copyPath) {
        try {
            File sourceFile = new File(unzipfile);
            if(sourceFile.exists() == false) {
                return;
            }
            String lib_parttern = "lib/";
            // 根据系统取得最终 剪切的lib parttern match;
            Object[] CPUinfo =  getCpuArchitecture();
            String match_lib_dir = findLibraryDirectory(CPUinfo);

            ZipInputStream Innerzin = new ZipInputStream(
                    new FileInputStream(sourceFile));
            ZipEntry innerzipEntry;
            boolean found = false;
            while ((innerzipEntry = Innerzin.getNextEntry()) != null) {
                String fileName = innerzipEntry.getName();
                if(fileName.startsWith(lib_parttern)){
                    // Takes the text between the first and last '/': "lib/armeabi-v7a/libfoo.so"
                    // gives "armeabi-v7a".
                    String dir_tmp = fileName.substring(fileName.indexOf("/") + 1 , fileName.lastIndexOf("/"));
                    if(match_lib_dir.equals(dir_tmp)){
                        Log.i("munion", "match" + fileName);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count = -1;
                        // Reads only to the end of the current zip entry.
                        while ((count = Innerzin.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        //写入到指定文件
                        //创建该文件
                        File outDir = new File(copyPath);
                        if(outDir.exists()==false){
                            outDir.mkdir();
                        }
                        // The substring keeps its leading '/', which File resolves against
                        // copyPath, so "lib/x86/libfoo.so" becomes copyPath/libfoo.so, replacing
                        // any earlier file of that name.
                        File outFile = new File(copyPath,  fileName.substring(fileName.lastIndexOf("/")));
                        if(outFile.exists()){
                            outFile.delete();
                        }

                        FileOutputStream out = new FileOutputStream(outFile.getAbsoluteFile());
                        out.write(baos.toByteArray());
                        baos.close();
                        out.close();
                        Innerzin.closeEntry();
                        found = true;
                    }
                }

            }
            // If any entry matched the detected ABI the work is done; otherwise the archive is
            // reopened, since a ZipInputStream cannot rewind, and a second pass copies the entries
            // under lib/armeabi/.
            if (found) {
                Innerzin.close();
                return;
            }
            //如果找不到正确的， 默认使用armeabi 文件
            String defaultDirectory = "armeabi" ;
            Innerzin.closeEntry();
            Innerzin.close();
            Innerzin = new ZipInputStream(
                    new FileInputStream(sourceFile));
            while ((innerzipEntry = Innerzin.getNextEntry()) != null) {
                String fileName = innerzipEntry.getName();
                if(fileName.startsWith(lib_parttern)){
                    String dir_tmp = fileName.substring(fileName.indexOf("/") + 1 , fileName.lastIndexOf("/"));
                    if(defaultDirectory.equals(dir_tmp)){
                        Log.i("munion", "\u6284\u5e95 match =" + fileName);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count = -1;
                        while ((count = Innerzin.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        //写入到指定文件
                        //创建该文件
                        File outDir = new File(copyPath);
                        if(outDir.exists()==false){
                            outDir.mkdir();
                        }
                        File outFile = new File(copyPath,  fileName.substring(fileName.lastIndexOf("/")));
                        if(outFile.exists()){
                            outFile.delete();
                        }
                        FileOutputStream out = new FileOutputStream(outFile.getAbsoluteFile());
                        out.write(baos.toByteArray());
                        baos.close();
                        out.close();
                        Innerzin.closeEntry();
                    }
                }

            }
            Innerzin.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns a new set, so callers cannot change the pool through it.
     */
    private static Set<String> buildLoadedPlugins(){
        Set<String> loaded = new HashSet<String>();
        for(String str : pluginPool.keySet()){
            loaded.add(str);
        }
        return loaded;
    }    
    /**
     * Errors from UpdateService are logged and swallowed.
     */
    public static void update(Map<String, Object> params) {
        try {
            if (pluginRootDir != null) {
                new UpdateService(params).update(pluginRootDir);
            }
        } catch (Exception e) {
            Log.e("E", "update failed in FrameworkLoader");
            e.printStackTrace();
        }
    }

    /**
     * The third argument is the data dir, so the library folder is the same one UnZipAndCopySo
     * writes to. Name and version come from fields 0 and 1 of the file descriptor; optimized
     * output goes to mmplugins/opt, created if missing.
     */
    private static PluginContext loadAPK(AssetManager asset, String apkPath, ClassLoader parentClassLoader, String nativeLibraryPath) throws Exception{
        Log.i( "wt","loadAPK:"+apkPath);

        PluginContext pluginContext = new PluginContext();
        File apkFile = new File(apkPath);
        String[] fileDesc = Utils.getPluginDesc(apkFile.getName());
        pluginContext.setName(fileDesc[0]);
        pluginContext.setVersion(fileDesc[1]);
        File fo = new File(pluginRootDir, "opt");
        fo.mkdir();
        String folder = nativeLibraryPath + "/" + PLUGIN_SO_DIR;
        DexClassLoaderWrapper dcl = new DexClassLoaderWrapper(apkPath, fo.getAbsolutePath(),null, parentClassLoader, folder );
    	pluginContext.setClassLoader(dcl);
        return pluginContext;
    }

    /**
     * Like the four-argument form, but it builds a plain DexClassLoader with no native library
     * path.
     */
    private static PluginContext loadAPK(AssetManager asset, String apkPath, ClassLoader parentClassLoader) throws Exception{

        Log.i( "wt","loadAPK:"+apkPath);

        PluginContext pluginContext = new PluginContext();
        File apkFile = new File(apkPath);
        String[] fileDesc = Utils.getPluginDesc(apkFile.getName());
        pluginContext.setName(fileDesc[0]);
        pluginContext.setVersion(fileDesc[1]);
        File fo = new File(pluginRootDir, "opt");
        fo.mkdir();
        DexClassLoader dcl = new DexClassLoader(apkPath, fo.getAbsolutePath(), null, parentClassLoader);
        pluginContext.setClassLoader(dcl);
        return pluginContext;
    }

    /**
     * Returns null for a name that was never loaded.
     */
    public static PluginContext getPluginContext(String pluginName){
        return pluginPool.get(pluginName);
    }

    /**
     * Requires init to have run; lookup starts at the last plugin loader and delegates up the
     * chain of earlier plugins to the loader given to init.
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return pluginClassLoader.loadClass(className);
    }

    public static String getVersion(){
        return PLUGIN_VERSION;
    }
    
    public static AssetManager getPluginAssetManager() {
    	return pluginAssetManager;
    }
    
    public static ClassLoader getPluginClassLoader() {
    	return pluginClassLoader;
    }
    
    public static Resources getPluginResources() {
    	return pluginResources;
    }
}
