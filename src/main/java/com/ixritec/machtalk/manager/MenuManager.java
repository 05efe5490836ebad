/*
 * Finds, downloads and unpacks cookbook menus, caching each built MenuItem under its numeric menu
 * id. getMenu looks in the cache, then in the menu/<id> folder under StorageConfig.cloudWindowDir,
 * unzipping menu/<id>.zip first when that folder looks incomplete. It also rewrites a steps-style
 * cmd.json into an actsOpt command. loadMenu checks a local menu against an md5 etag and otherwise
 * calls downloadMenuZip, whose callback saves the file under menu, unzips it and reports a code 0
 * JSON or an error. Every public entry point except getInstance returns early while
 * AppGlobals.service is null.
 */
package com.ixritec.machtalk.manager;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.MenuItem;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.FileUtil;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {

    private static final String logTag = MenuManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static MenuManager instance = new MenuManager();

    /**
     * Cache of built menus, searched by title, which holds the menu id.
     */
    private List<MenuItem> menus = new ArrayList<>();

    /**
     * Returns the cached menu for menuId, or builds one from menu/<id>/cmd.json. Returns null when
     * the SDK is not ready, the id is null, empty or below 1, the command file is missing or
     * malformed, or a download had to be started.
     */
    public MenuItem getMenu(String menuId, boolean needDownload) {
        if (!isSdkInitialized()) {
            return null;
        }

        MenuItem menuItem = null;

        //try get menu from menu list first
        for (MenuItem menu : menus) {
            if (menu.getTitle().equals(menuId)) {
                menuItem = menu;
                break;
            }
        }

        //proc when menu not found
        if (menuItem == null && !TextUtils.isEmpty(menuId)) {
            // The id must be numeric, since parseInt throws NumberFormatException for text such as
            // "abc". "0" or a negative id gives a value below 0 here and is rejected.
            if (Integer.parseInt(menuId) - 1 < 0) {
                LogUtil.error(logTag, "menu id[" + menuId + "]not found");
                return null;
            }

            // A zip already present is unzipped again only when its folder holds fewer files than
            // the zip has entries. Unzip errors are only printed, and the cmd.json read below then
            // decides.
            if (FileUtil.fileExists("menu", menuId + ".zip")) {
                //proc zip file
                if (!isMenuUnzipped(menuId)) {
                    try {
                        unzipMenu(menuId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (needDownload) {
                LogUtil.error(logTag, "menu file [" + menuId + "] not found, need download");
                String downloadUrl;
                if (Integer.valueOf(menuId) > 1077) {
                    downloadUrl = "http://app.iot-vendor.example/cookbook/cmd/" + menuId;
                } else {
                    downloadUrl = "http://app.iot-vendor.example/cookbook/download/executeZip/" + menuId + ".zip";
                }
                loadMenu(downloadUrl, null, null, null);
                return null;
            }

            // Also reached with no zip and needDownload false, so an already unzipped folder still
            // serves.
            String CmdJsonStr = readCmdJson(menuId);
            if (CmdJsonStr == null) {
                LogUtil.error(logTag, "menu [" + menuId + "] not found");
                return null;
            }

            // Example of the rewrite: a step with auto "1", worktime "30" and opts [{dvid:"a",
            // value:"5"}] becomes {pause:"0", time:"30", opts:{a:"5"}} plus its startNotice as
            // notice. Any other auto value gives pause "1".
            if (CmdJsonStr.contains("actsType")) {
                try {
                    //convert the steps format into an actsOpt command
                    JSONObject object = new JSONObject(CmdJsonStr);
                    JSONObject acts = object.optJSONObject("acts");
                    // Without an acts object the file is treated as a bad menu and nothing is
                    // cached.
                    if (acts == null) {
                        LogUtil.error(logTag, "菜谱错误，请检查平台上配置的菜谱：" + CmdJsonStr);
                        return null;
                    }

                    JSONObject newJson = new JSONObject();
                    newJson.put("cmd", "actsOpt");
                    newJson.put("id", acts.optString("actsid"));
                    newJson.put("name", acts.optString("name"));
                    newJson.put("total", acts.optString("totalStep"));
                    JSONArray stepsArray = new JSONArray();
                    JSONArray jsArray = acts.optJSONArray("steps");
                    if (jsArray != null) {
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject jsObject = jsArray.getJSONObject(i);
                            JSONObject tmpJs = new JSONObject();
                            tmpJs.put("pause", "1".equals(jsObject.optString("auto")) ? "0" : "1");
                            tmpJs.put("notice", jsObject.optString("startNotice"));
                            tmpJs.put("time", jsObject.optString("worktime"));

                            JSONObject tmpOpt = new JSONObject();
                            JSONArray optsArray = jsObject.optJSONArray("opts");
                            if (optsArray != null) {
                                for (int j = 0; j < optsArray.length(); j++) {
                                    JSONObject opt = optsArray.getJSONObject(j);
                                    // Opts become a map from dvid to value, so a later opt with
                                    // the same dvid overwrites the earlier one.
                                    tmpOpt.put(opt.getString("dvid"), opt.getString("value"));
                                }
                                tmpJs.put("opts", tmpOpt);
                            }
                            stepsArray.put(tmpJs);
                        }
                    }
                    newJson.put("steps", stepsArray);

                    CmdJsonStr = newJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // The MenuItem fields carry command data: url holds the command JSON, iconUrl its
            // name, and type the parsed total.
            menuItem = new MenuItem();
            menuItem.setTitle(menuId);
            menuItem.setUrl(CmdJsonStr);

            try {
                JSONObject js = new JSONObject(CmdJsonStr);
                menuItem.setIconUrl(js.optString("name"));
                // A missing total makes optString give "", which parseInt rejects. The exception
                // is caught, so the menu is still cached with type left unset.
                menuItem.setType(Integer.parseInt(js.optString("total")));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

            addMenu(menuItem);
        }

        return menuItem;
    }

    private void addMenu(MenuItem menu) {
        menus.add(menu);
    }

    private void removeMenu(MenuItem menu) {
        menus.remove(menu);
    }

    public static MenuManager getInstance() {
        return instance;
    }

    /**
     * Compares the zip's entry count with the files FileUtil.countFiles finds in menu/<id>, and
     * equal or more files counts as unzipped. A missing zip, or one that cannot be read, gives
     * false. The zip is closed in finally on every path.
     */
    private static boolean isMenuUnzipped(String menuId) {
        String zipFileName = menuId + ".zip";

        File zipFile = new File(StorageConfig.cloudWindowDir + File.separator + "menu", zipFileName);
        if (!zipFile.exists()) {
            return false;
        }
        ZipFile zip = null;

        try {
            zip = new ZipFile(zipFile);
            int zipFileCounts = zip.size();
            long fileCounts = FileUtil.countFiles(
                    new File(StorageConfig.cloudWindowDir + File.separator + "menu", menuId), true);
            if (zipFileCounts <= fileCounts) {
                return true;
            }
        } catch (ZipException e) {
            LogUtil.error(logTag, "zip文件已损坏，或不是zip文件");
        } catch (IOException e) {
            LogUtil.error(logTag, "读取zip文件出错");
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogUtil.error(logTag, "菜谱文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
        return false;
    }

    /**
     * unzip menu zip file
     *
     * @param menuId menu id
     */
    private boolean unzipMenu(String menuId) throws Exception {
        // Accepts the id with or without ".zip": "1050.zip" and "1050" both give menuId "1050" and
        // zipFileName "1050.zip".
        String zipFileName = menuId;
        if (menuId.endsWith(".zip")) {
            menuId = menuId.substring(0, menuId.indexOf(".zip"));
        } else {
            zipFileName += ".zip";
        }

        File zipFile = new File(StorageConfig.cloudWindowDir + File.separator + "menu" + File.separator + zipFileName);
        if (!zipFile.exists()) {
            return false;
        }

        if (FileUtil.fileExists("menu", zipFileName)) {
            // Extracts into <id>_bak first, then swaps it in by deleting <id> and renaming. If
            // unzip throws, the existing folder is left as it was and the exception reaches the
            // caller.
            String destBackupPath = StorageConfig.cloudWindowDir + File.separator + "menu" + File.separator
                    + menuId + "_bak";
            FileUtil.unzip(StorageConfig.cloudWindowDir + File.separator + "menu" + File.separator
                    + zipFileName, destBackupPath);
            LogUtil.info(logTag, "解压完成。");

            FileUtil.deleteFile("menu", menuId);
            LogUtil.info(logTag, "删除原文件。");

            FileUtil.renameFile("menu", menuId + "_bak", menuId);
            LogUtil.info(logTag, "移动文件。");

            return true;
        }
        return false;
    }

    /**
     * Reads menu/<id>/cmd.json through FileUtil, and getMenu treats a null result as menu not
     * found.
     */
    private String readCmdJson(String menuIdStr) {
        return FileUtil.readFile("menu" + File.separator + menuIdStr,
                "cmd.json");
    }

    /**
     * download the menu zip unless the local copy of the given menu matches the given md5
     *
     * @param menuUrl      menu url
     * @param menuId       menu id
     * @param etag         md5 of the new menu zip
     * @param loadCallback call back
     */
    public void loadMenu(final String menuUrl, String menuId, String etag, final ICallback loadCallback) {
        // A null menuId skips the local lookup and always downloads. Otherwise getMenu is called
        // with needDownload false, which may unzip and cache the menu but never starts a download
        // itself.
        if (!isSdkInitialized()) {
            return;
        }

        MenuItem menu = null;
        if (menuId != null) {
            //get menu by menu id
            menu = getMenu(menuId, false);
        }

        if (menu != null) {
            //validate with the given etag, if not the same, re-download menu zip
            if (!checkMd5(menuId, etag)) {
                removeMenu(menu);
                downloadMenuZip(menuUrl, loadCallback);
            } else if (loadCallback != null) {
                loadCallback.onSuccess(
                        DataUtil.buildJson(
                                new String[]{"code"},
                                new Object[]{Integer.valueOf(0)}
                        )
                );
            }
        } else {
            downloadMenuZip(menuUrl, loadCallback);
        }
    }

    /**
     * download menu zip from the given url
     *
     * @param menuUrl publish URL for the menu
     */
    public void downloadMenuZip(final String menuUrl, final ICallback callback) {
        if (!isSdkInitialized()) {
            return;
        }

        LogUtil.info(logTag, "download menu zip, URL=" + menuUrl);

        // Runs when the HTTP GET finishes: the file is saved under the menu folder and unzipped by
        // its downloaded name, which unzipMenu accepts with its .zip suffix. An exception in
        // either step is reported as HTTP_RESPONSE_EXCEPTION.
        HttpCallback<FileDownload> downloadCallback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload download) {
                String fileName = download.getFileName();
                try {
                    saveDownload(download, "/menu", null);
                    unzipMenu(fileName);
                    if (callback != null) {
                        callback.onSuccess(
                                DataUtil.buildJson(
                                        new String[]{"code"},
                                        new Object[]{Integer.valueOf(0)}
                                )
                        );
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.error(logTag, "down menu zip error");
                    if (callback != null) {
                        callback.onFailed(ErrorCode.HTTP_RESPONSE_EXCEPTION);
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                LogUtil.error(logTag, "down menu zip error");
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        };
        HttpProxy.instance().get(menuUrl, null, downloadCallback);
    }

    /**
     * Writes the download stream to cloudWindowDir plus destPath. A null destPath appends the file
     * name directly to cloudWindowDir with no separator added, and a null file name throws
     * NullPointerException.
     */
    private void saveDownload(FileDownload download, String destPath, HttpCallback callback)
            throws IOException {
        InputStream inStream = download.getInputStream();

        String fileName = download.getFileName();
        long fileSize = download.getFileSize();
        if (null != fileName) {

            // The server-supplied name becomes part of a path, so anything that is not a bare file
            // name is refused before any file is opened.
            if (!isPlainFileName(fileName)) {
                inStream.close();
                throw new IOException("Invalid file name: " + fileName);
            }

            // FileUtil.fileExists is asked with a null folder; when it reports the name present,
            // the stream is closed and nothing is written.
            if (FileUtil.fileExists(null, fileName)) {
                LogUtil.info(logTag, "文件" + fileName + "存在" + "无需下载.");
                inStream.close();
                return;
            }

            String dir = StorageConfig.cloudWindowDir;
            String filePath = null;
            if (null == destPath) {
                filePath = dir + download.getFileName();
            } else {
                File dirPath = new File(dir + destPath);
                if (!dirPath.isDirectory()) {
                    if (!dirPath.mkdirs()) {
                        LogUtil.info(logTag, "Create folder failed!" + destPath);
                        throw new IOException("Create folder failed!" + destPath);
                    }
                }
                filePath = dir + destPath + File.separator + download.getFileName();
            }
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[512];
            int len = -1;
            long count = 0;
            int progress = 0;
            int oldProgress = 0;

            // A size of 0 is replaced by 10000, so the progress division below always has a
            // non-zero divisor.
            if (fileSize == 0) {
                fileSize = 10000;
            }
            try {
                while ((len = inStream.read(buffer)) != -1) {
                    count += len;
                    if (callback != null) {
                        // Progress is reported only after it rises by more than 5 points. With
                        // fileSize 10000, a count of 600 gives 6, which is reported, and the next
                        // report comes at 12 or above. downloadMenuZip passes a null callback, so
                        // it gets no progress.
                        progress = (int) (((float) count / fileSize) * 100);
                        if ((progress - oldProgress) > 5) {
                            oldProgress = progress;
                            callback.onProgress(progress);
                        }
                    }
                    fos.write(buffer, 0, len);
                }
            } finally {
                fos.close();
                inStream.close();
            }

        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Accepts only a non-empty single path segment: "1050.zip" passes, while "..", "menu/1050.zip"
     * and names containing a backslash fail. The final getName comparison rejects any name that
     * File would split further.
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }


    /**
     * True only when the md5 of menu/<id>.zip is non-null and equals etag exactly, so a null etag
     * or a differently cased string counts as different.
     */
    private boolean checkMd5(String menuId, String etag) {
        File zipFile = new File(StorageConfig.cloudWindowDir + File.separator + "menu"
                + File.separator + menuId + ".zip");
        String localMd5 = DataUtil.getFileMd5(zipFile);

        LogUtil.info(logTag, "menu md5:old=" + localMd5 + " new=" + etag);
        if (localMd5 != null && localMd5.equals(etag)) {
            LogUtil.info(logTag, "menu [" + menuId + "]MD5相同");
            return true;
        }

        LogUtil.info(logTag, "menu [" + menuId + "]MD5不相同");
        return false;
    }


    /**
     * Gate for the public entry points; a null AppGlobals.service means the SDK has not been set
     * up.
     */
    private boolean isSdkInitialized() {
        if (AppGlobals.service == null) {
            LogUtil.warn("未初始化物联sdk");
            return false;
        }

        return true;
    }
}
