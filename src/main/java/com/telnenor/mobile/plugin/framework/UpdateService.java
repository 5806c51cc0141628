/*
 * Updates plugin packages under baseDir from a remote JSON update response, on a background
 * thread. update starts a thread that runs _update. _update builds the request URL from the
 * constructor's map, fetches the response and parses it into UpdateResponse and UpdatePlugin
 * objects. It then copies the current plugins into snapshot, downloads each listed package into
 * tmp with an MD5 check, and replaces old plugins that match. Failures go to MMSTATE_HOST through
 * reportError, and the snapshot copy is what is written back when an old plugin can't be deleted.
 */
package com.telnenor.mobile.plugin.framework;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateService {
    public static final String HOST = "http://deploy.example/sdkdeploy";
    /**
     * reportError appends the URL-encoded message right after this value, so it must end with the
     * query key and "=".
     */
    public static final String MMSTATE_HOST = "http://stat.example/wapebs.4.4?msg=";
    // 以下是更新插件包的参数设定
    private Map<String, Object> updateParams = null;

    public UpdateService(Map<String, Object> updateParams) {
        this.updateParams = updateParams;
    }

    /**
     * Returns at once, and exceptions inside the worker are swallowed, so callers see failures
     * only through logs and reportError messages.
     */
    public void update(final File baseDir) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _update(baseDir);
                } catch (Exception e) {
                    // igonre
                }
            }
        }).start();
    }

    private void _update(File baseDir) throws Exception {
        File tmpDir = null;
        try {
            File pluginsDir = new File(baseDir, "plugins");
            if (updateParams != null && updateParams.size() > 0) {
                String updateHost = Utils.buildParams(updateParams);
                Log.i("FrameworkPlugin", "updateUrl = " + updateHost);
                String body = httpGetString(updateHost);
                UpdateResponse response = new UpdateResponse(body);

                // mkdir's result is ignored, so an existing snapshot directory is simply reused.
                File snapshotDir = new File(baseDir, "snapshot");
                snapshotDir.mkdir();

                // Emptying snapshot first means that, after the copy below, it holds only this
                // run's current plugins, and a rollback restores exactly those.
                File[] oldSnapshots = snapshotDir.listFiles();
                for (File file : oldSnapshots) {
                    file.delete(); // 删除原有的snapshot
                }

                // 将现有版本放入snapshot中
                File[] oldPlugins = pluginsDir.listFiles();
                // Each plugin is copied byte for byte under the same name, so a rollback can write
                // it back to the same path in plugins.
                for (File apk : oldPlugins) {
                    InputStream inStream = new FileInputStream(apk); //读入原文件
                    FileOutputStream fs = new FileOutputStream(new File(snapshotDir, apk.getName()));
                    byte[] buffer = new byte[1024];    
                    int byteread = 0; 
                    while ( (byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    inStream.close();
                    fs.close();
                }
                // tmp is emptied as well, so the later tmpDir.listFiles() sees only packages
                // downloaded in this run.
                tmpDir = new File(baseDir, "tmp");
                tmpDir.mkdir();

                File[] tmpFiles = tmpDir.listFiles();
                for (File file : tmpFiles) {
                    file.delete();
                }
                // 开始更新
                boolean updateSuccess = true;

                // 下载所有的文件到临时文件夹
                if (response.getPlugins() != null && response.getPlugins().size() > 0) {
                    for (int i = 0 ; i < response.getPlugins().size(); i++) {
                        UpdatePlugin plugin = response.getPlugins().get(i);
                        String url = plugin.getUrl();
                        Log.i("FrameworkPlugin", "begin download plugin url = " + url);
                        byte[] bytes = httpGet(url);
                        // A zero-length download ends the whole update without a report, and files
                        // already written to tmp stay until the next run empties it.
                        if (bytes.length <= 0) {
                            // 下载失败
                            return;
                        }
                        // Only the last path segment of the name is kept, so "a/b/x.apk" is
                        // written as tmp/x.apk.
                        String pname = new File(plugin.getName()).getName();
                        File f = new File(tmpDir, pname);
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(bytes);
                        fos.close();
                        // A mismatch leads to one retry that downloads the same URL again and
                        // overwrites the same tmp file before checking again.
                        if (!Utils.checkPluginMD5(plugin.getMd5(), f)) {
                            Log.i("FrameworkPlugin", "check md5 false");
                            // md5check失败，重试一次
                            String retryUrl = plugin.getUrl();
                            bytes = httpGet(retryUrl);
                            pname = new File(plugin.getName()).getName();
                            File retryFile = new File(tmpDir, pname);
                            FileOutputStream retryOut = new FileOutputStream(retryFile);
                            retryOut.write(bytes);
                            retryOut.close();

                            if (!Utils.checkPluginMD5(plugin.getMd5(), retryFile)) {
                                // 重试还是不行
                                Log.i("FrameworkPlugin", "check md5 false twice");
                                retryFile.delete();
                                updateSuccess = false;
                                reportError("check md5 failed pluginName = " + plugin.getName());
                                // break skips the remaining plugins; files already verified stay
                                // in tmp until the else branch below deletes them.
                                break;
                            } else {
                                Log.i("FrameworkPlugin", "check md5 succeed on twice");
                            }
                        } else {
                            Log.i("FrameworkPlugin", "check md5 succeed");
                        }
                    }
                }

                // 移动文件，移动出现问题回滚
                boolean deleteSuccess = true;
                // Listed after all downloads, so it contains only files written during this run.
                File[] downloadedFiles = tmpDir.listFiles();

                if (updateSuccess) {
                    // For each downloaded file, every old plugin whose Utils.getPluginDesc element
                    // 0 equals the downloaded file's element 0 is deleted, with one second delete
                    // attempt.
                    for (File tmp : downloadedFiles) {
                        for (File apk : oldPlugins) {
                            if (Utils.getPluginDesc(tmp.getName())[0].equals(Utils.getPluginDesc(apk.getName())[0])) {
                                if (!apk.delete()) {
                                    if (!apk.delete()) {
                                        // deleteSuccess is never reset inside the loop, so after
                                        // one failed delete every later downloaded file also goes
                                        // to the rollback branch.
                                        deleteSuccess = false;
                                    }
                                }
                            }
                        }
                        if (deleteSuccess) {
                            // renameTo moves the package into plugins under its own name; if it
                            // fails, the method returns and the remaining tmp files are not
                            // processed.
                            if (!tmp.renameTo(new File(pluginsDir, tmp.getName()))) {
                                reportError("renameto operation failed filename = " + tmp.getName());
                                return;
                            }
                        } else {
                            // The rollback copies every snapshot file back into plugins by name,
                            // overwriting same-named files; packages already moved under other
                            // names stay in place.
                            File[] snaps = snapshotDir.listFiles();
                            for (File snap : snaps) {
                                InputStream inStream = new FileInputStream(snap); //读入原文件
                                FileOutputStream fs = new FileOutputStream(new File(pluginsDir, snap.getName()));
                                byte[] buffer = new byte[1024];    
                                int byteread = 0; 
                                while ( (byteread = inStream.read(buffer)) != -1) {
                                    fs.write(buffer, 0, byteread);
                                }
                                inStream.close();
                                fs.close();
                            }
                            reportError("delete old plugin error roll back");
                        }
                        Log.i("FrameworkPlugin", "update plugin succeed");
                    }
                } else {
                    reportError("update plugin failed");
                    for (File f : downloadedFiles) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // tmpDir is set only after the snapshot copy finishes, so an exception before that
            // point leaves tmp untouched.
            if (tmpDir != null) {
                // 清除临时文件夹的缓存
                File[] tmpFiles = tmpDir.listFiles();
                for (int i = 0; i < tmpFiles.length; i++) {
                    tmpFiles[i].delete();
                }
            }
            Log.w("E", "update plugin error" + e);
            e.printStackTrace();
            // Only the stack frames, joined by spaces, are reported; the exception's message is
            // not part of the string sent.
            StackTraceElement[] sts = e.getStackTrace();
            StringBuffer s = new StringBuffer();
            for (StackTraceElement st : sts) {
                s.append(st.toString() + " ");
            }
            Log.w("E", "error stack = " + s.toString());
            reportError(s.toString());
        }
    }

    private void reportError(String msg) {
        try{
            // The message is URL-encoded as UTF-8 so spaces and '=' in it don't break the query;
            // any failure here is printed, not thrown.
            String url = MMSTATE_HOST + URLEncoder.encode(msg, "utf-8");
            httpGetNoResponse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is always decoded as UTF-8, whatever the response headers say.
     */
    private String httpGetString(String requestUrl) throws Exception {
        byte[] bytes = httpGet(requestUrl);
        return new String(bytes, "utf-8"); 
    }


    /**
     * getResponseCode is the call that makes the request go out; the body is never read, and
     * errors are only logged.
     */
    private void httpGetNoResponse(String requestUrl) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only a read timeout of 5000 ms is set; the connect step uses the connection's
            // default timeout.
            connection.setReadTimeout(5000);
            connection.getResponseCode();
        } catch (Exception e) {
            Log.e("E", "", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    /**
     * Reads the whole body into memory in 10 KB chunks. Any exception, including the one
     * getInputStream throws for status 400 or above, is logged and null is returned instead of
     * being rethrown.
     */
    private byte[] httpGet(String requestUrl) throws Exception {
        HttpURLConnection connection = null;
        boolean readerOpened = false;
        InputStreamReader inputStreamReader = null;
        InputStream is = null;
        byte[] result = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            is = connection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[10240];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.e("E", "", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }


            if (readerOpened) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Parsed form of the update response: a request URL and the ordered list of plugins to
     * download.
     */
    public static class UpdateResponse {
        private List<UpdatePlugin> plugins;
        private String reqUrl;

        public UpdateResponse(String json) {
            parseJson(json);
        }

        /**
         * Leaves plugins null until setPlugins or parseJson assigns a list.
         */
        public UpdateResponse() {
        }

        public List<UpdatePlugin> getPlugins() {
            return plugins;
        }

        public void setPlugins(List<UpdatePlugin> plugins) {
            this.plugins = plugins;
        }

        public String getReqUrl() {
            return reqUrl;
        }

        public void setReqUrl(String reqUrl) {
            this.reqUrl = reqUrl;
        }

        /**
         * Null or empty input leaves plugins unchanged. Malformed JSON becomes a RuntimeException,
         * which _update's catch reports. A missing or empty "plugins" array yields an empty list,
         * and optString gives "" for any missing field.
         */
        public void parseJson(String json) {
            try {
                if (!TextUtils.isEmpty(json)) {
                    List<UpdatePlugin> list = new ArrayList<UpdateService.UpdatePlugin>();
                    JSONObject jo = new JSONObject(json);
                    // reqUrl is stored but not read by _update.
                    this.setReqUrl(jo.optString("reqUrl"));
                    JSONArray ja = jo.optJSONArray("plugins");
                    if (ja != null && ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            UpdatePlugin plugin = new UpdatePlugin();
                            plugin.setMd5(ja.getJSONObject(i).optString("md5"));
                            plugin.setUrl(ja.getJSONObject(i).optString("url"));
                            plugin.setName(ja.getJSONObject(i).optString("name"));
                            list.add(plugin);
                        }
                    }
                    plugins = list;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One downloadable package: its URL, the expected MD5 that Utils.checkPluginMD5 compares
     * against, and a name whose last path segment becomes the file name.
     */
    public static class UpdatePlugin {
        private String url;

        private String md5;

        private String name;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }
}
