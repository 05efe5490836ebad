/*
 * Sends log messages to logcat when debugEnabled is set and appends them to a text file when
 * fileLogEnabled is set; both switches are checked on each call. The file sits in logDir and is
 * named machtalkLog plus a yyyyMMdd date plus the process-name suffix, giving one file per day and
 * process, and writeToFile moves to a new file when the date changes. init stores the Context that
 * writeToFile uses for its permission check, so it must run before any message reaches the file
 * path. deleteExpiredLogs prunes files in StorageConfig.logDir by matching the same date strings.
 */
package com.ixritec.machtalk.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.List;

/**
 * 日志文件名包含日期和当前进程名称，不同进程写入不同的日志文件
 */
public class LogUtil {
    public static boolean debugEnabled = false;
    private static boolean fileLogEnabled = false;
    /**
     * This is the default directory. init replaces it only when the given logDirPath already
     * exists or mkdirs creates it.
     */
    private static String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MachTalk";
    /**
     * The file currently being written. It stays null until init or createLogFile names one, and
     * writeToFile replaces it when the date changes.
     */
    private static File logFile;

    private static String processName;
    private static Context context;

    /**
     * Both switches start off. This method sets them together, while setFileLogEnabled changes
     * only the file switch.
     */
    public static void setEnabled(boolean enabled) {
        debugEnabled = enabled;
        fileLogEnabled = enabled;
    }

    public static void setFileLogEnabled(boolean fileLogEnabled) {
        LogUtil.fileLogEnabled = fileLogEnabled;
    }

    public static void init(Context context, String logDirPath) {
        LogUtil.context = context;

        // Apart from storing the context, nothing happens unless file logging is already on, so
        // setEnabled or setFileLogEnabled must be called first. With a null logDirPath, or one
        // that mkdirs cannot create, logDir and logFile are left as they were, and the first write
        // builds the file through createLogFile.
        if (LogUtil.fileLogEnabled) {
            processName = getProcessName(context);

            if (logDirPath != null) {
                File path = new File(logDirPath);
                if (!path.exists()) {
                    Log.i("MachTalk", "Create log path:" + logDirPath);
                    if (path.mkdirs()) {
                        logDir = logDirPath;

                        String logFileName = "machtalkLog" + formatDate(Calendar.getInstance())
                                + processName + ".txt";
                        logFile = new File(logDir + File.separator + logFileName);
                        if (!logFile.exists()) {
                            Log.e("MachTalk", "Create log file:" + logFileName);
                            try {
                                logFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    logDir = logDirPath;

                    String logFileName = "machtalkLog" + formatDate(Calendar.getInstance())
                            + processName + ".txt";
                    logFile = new File(logDir + File.separator + logFileName);
                    if (!logFile.exists()) {
                        Log.e("MachTalk", "Create log file:" + logFileName);
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, true);
    }

    /**
     * Passing false for isShow2File keeps the message out of the file while still printing it to
     * logcat. A null message shows as "null" in logcat, but only the tag reaches the file. warn,
     * error and debug below follow the same pattern, each at its own logcat level.
     */
    public static void info(String tag, String msg, boolean isShow2File) {
        if (debugEnabled) {
            if (msg == null) {
                Log.i(tag, "null");
            } else {
                Log.i(tag, msg);
            }
        }
        if (fileLogEnabled && isShow2File) {
            writeToFile(tag, msg);
        }
    }

    public static void info(String msg) {
        info("MachTalk", msg);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, true);
    }

    public static void warn(String tag, String msg, boolean isShow2File) {
        if (debugEnabled) {
            if (msg == null) {
                Log.w(tag, "null");
            } else {
                Log.w(tag, msg);
            }
        }
        if (fileLogEnabled && isShow2File) {
            writeToFile(tag, msg);
        }
    }

    public static void warn(String msg) {
        warn("MachTalk", msg);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, true);
    }

    public static void error(String tag, String msg, boolean isShow2File) {
        if (debugEnabled) {
            if (msg == null) {
                Log.e(tag, "null");
            } else {
                Log.e(tag, msg);
            }
        }
        if (fileLogEnabled && isShow2File) {
            writeToFile(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, true);
    }

    public static void debug(String tag, String msg, boolean isShow2File) {
        if (debugEnabled) {
            if (msg == null) {
                Log.d(tag, "null");
            } else {
                Log.d(tag, msg);
            }
        }
        if (fileLogEnabled && isShow2File) {
            writeToFile(tag, msg);
        }
    }

    /**
     * Synchronized so that lines from different threads do not interleave and only one thread at a
     * time swaps logFile. Without WRITE_EXTERNAL_STORAGE it returns silently. context is the one
     * stored by init and must be non-null.
     */
    private static synchronized void writeToFile(String tag, String msg) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Calendar date = Calendar.getInstance();
        String logLine = formatLogLine(tag, msg, date);
        try {
            // When init did not name a file, one is created lazily on the first write.
            if (logFile == null) {
                createLogFile();
            }

            if (logFile == null) {
                Log.i("MachTalk", "createLogFile error");
                return;
            }
            // A file deleted since it was chosen is recreated under the same name, along with its
            // directory. The date check below runs only when the file still existed.
            if (!logFile.exists()) {
                File path = new File(logDir);
                if (!path.exists()) {
                    Log.d("MachTalk", "Create log path:" + logDir);
                    path.mkdirs();
                }
                logFile.createNewFile();
            } else {
                // processName is still null when init ran with file logging off, so it is looked
                // up here through AppGlobals.appContext.
                if (processName == null) {
                    processName = getProcessName(AppGlobals.appContext);
                }
                String dateStr = formatDate(date);
                String logFileName = "machtalkLog" + dateStr + processName + ".txt";
                // This is the day rollover. When the current file name lacks today's yyyyMMdd
                // string, a file for today replaces it, and this line and later ones go there.
                if (!logFile.getName().contains(dateStr)) {
                    Log.d("MachTalk", "Create log:" + logFileName);
                    logFile = new File(logDir + File.separator + logFileName);
                    logFile.createNewFile();
                }
            }
            // Opening in rw mode and seeking to the current length appends the line. The finally
            // block closes the file even when the write throws.
            RandomAccessFile log = new RandomAccessFile(logFile, "rw");
            try {
                log.seek(logFile.length());
                log.write(logLine.getBytes());
            } finally {
                log.close();
            }
        } catch (Exception e) {
            Log.i("MachTalk", logFile.toString());
            Log.e("MachTalk", "Error on writeLogToSD. Error msg:" + e.getMessage());
        }
    }

    private static String formatLogLine(String tag, String msg, Calendar calendar) {
        StringBuilder logSb = new StringBuilder();

        StringBuilder temp = new StringBuilder();
        // Calendar.MONTH is zero-based, hence the +1. Only minutes and seconds are zero-padded, so
        // 9 hours, 5 minutes, 3 seconds and 7 ms print as 9:05:03.7.
        temp.append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH) + 1)
                .append("-").append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                .append(calendar.get(Calendar.MINUTE) < 10 ? "0"
                        + calendar.get(Calendar.MINUTE) : calendar
                        .get(Calendar.MINUTE)).append(":")
                .append(calendar.get(Calendar.SECOND) < 10 ? "0"
                        + calendar.get(Calendar.SECOND) : calendar
                        .get(Calendar.SECOND)).append(".")
                .append(calendar.get(Calendar.MILLISECOND));
        // A null message writes only the timestamp and the tag. Every line ends with CR LF.
        if (msg == null) {
            logSb.append(temp).append(" ").append(tag).append("\r\n");
        } else {
            logSb.append(temp).append(" ").append(tag).append(" ").append(msg).append("\r\n");
        }
        return logSb.toString();
    }

    private static String formatDate(Calendar calendar) {
        StringBuilder sb = new StringBuilder();
        // Month and day are padded to two digits to form yyyyMMdd, so month 3 and day 7 add "0307"
        // after the year. Rollover and deleteExpiredLogs both match this string inside file names.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        sb.append(calendar.get(Calendar.YEAR)).append(month < 10 ? "0" + month : month)
                .append(day < 10 ? "0" + day : day);
        return sb.toString();
    }

    private static void createLogFile() {
        // Without mounted external storage, file logging is switched off for later calls, but this
        // call still tries to create the directory and the file.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e("MachTalk", "SD card is not avaiable/writeable right now.");
            fileLogEnabled = false;
        }

        File path = new File(logDir);
        if (!path.exists()) {
            Log.i("MachTalk", "Create log path:" + logDir);
            path.mkdirs();
        }

        if (processName == null) {
            processName = getProcessName(AppGlobals.appContext);
        }

        String logFileName = "machtalkLog" + formatDate(Calendar.getInstance()) + processName + ".txt";
        logFile = new File(logDir + File.separator + logFileName);
        if (!logFile.exists()) {
            Log.e("MachTalk", "Create log file:" + logFileName);
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 返回当前进程名中最后一个冒号之后的部分
    private static String getProcessName(Context context) {
        // Returns "" when there is no context or when no running process matches this pid, and the
        // file name then has no process part. A process named app:remote gives remote, and a name
        // without a colon is returned whole.
        if (context == null) {
            Log.e("MachTalk", "no context when init log");
            return "";
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
            if (appProcess.pid == pid) {
                String natureName = appProcess.processName;
                String[] natureNames = natureName.split(":");
                return natureNames[natureNames.length - 1];
            }
        }
        return "";
    }

    /**
     * 调度log文件，对于指定天之前的log文件删除
     * @param previous 保留的天数
     */
    public static void deleteExpiredLogs(int previous){
        // A count of zero or less deletes nothing.
        if(previous <= 0){
            return;
        }
        File[] files = null;
        // Scans StorageConfig.logDir, which may differ from the directory chosen by init. The
        // local variable hides the logDir field.
        File logDir = new File(StorageConfig.logDir);
        if(logDir.exists()){
            files = logDir.listFiles();
        }
        if(files == null){
            return;
        }

        String[] dateStrs  = new String[previous];
        long currentTimestamp = System.currentTimeMillis();
        long aDayMs = 24L * 60 * 60 * 1000;

        // Builds date strings for today and the previous - 1 days before it, so previous = 3 keeps
        // today, yesterday and the day before. i * aDayMs is computed as a long because aDayMs is
        // long.
        for(int i = 0;i < dateStrs.length; ++i){
            long timestamp =  currentTimestamp - i * aDayMs;
            dateStrs[i] = formatDate(timestamp);
        }

        // Every plain file whose name contains none of these strings is deleted, whatever else its
        // name says. Subdirectories are skipped.
        for(File logFile : files){
            if(logFile.isDirectory()){
                continue;
            }

            boolean isContains = false;
            for(String dateStr : dateStrs){
                if(logFile.getName().contains(dateStr)){
                    isContains = true;
                    break;
                }
            }

            if(!isContains){
                Log.i("MachTalk", "删除的log文件名称为：" + logFile.getName() + "----" + logFile.delete());
            }
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone, using the same yyyyMMdd form
     * as the file names.
     */
    public static String formatDate(long timestamp){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatDate(calendar);
    }
}
