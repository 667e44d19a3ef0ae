/*
 * Gathers static helpers that read app, device, OS and carrier details, check connectivity, read
 * raw resources, zip or delete files in the app files directory, read the kernel version, and
 * choose between old and new APIs for removing layout listeners and measuring the screen. The
 * methods share no mutable state. The one static field is computed once, when the class loads.
 * Both file helpers resolve names against getFilesDirPath and give up early when it returns null.
 * Many lookups catch their failures and return an empty string, false or null, but zipFiles can
 * still throw IOException.
 */
package jp.co.renbezo.jml.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Some useful Android Library
 */
public final class AndroidUtil {
    /**
     * Kinds of network a caller can name when asking for connectivity.
     */
    public enum NetworkType {
        NETWORK_3G,
        NETWORK_WIFI,
        NETWORK_ALL
    }

    /**
     * Computed once at class load by readKernelVersion; holds an empty string when /proc/version
     * cannot be read or parsed.
     */
    private final static String kernelVersion = readKernelVersion();

    /**
     * application version name を取得する。
     *
     * @return application にセットされている version name
     */
    public static String getAppVersionName(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            // Looks up this app's own package; if the lookup fails, the empty string from
            // initialization is returned.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return versionName;
    }

    public static boolean isNetworkConnected(Context context, NetworkType networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return connectivityManager.getActiveNetworkInfo() == null ? false : connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * read from local resource
     */
    public static String readRawResource(Context context, int rawResourceId) {
        String htmlText = "";
        InputStream inStream;
        inStream = context.getResources().openRawResource(rawResourceId);
        BufferedReader reader = null;
        try {
            // Decodes the resource as UTF-8 and rebuilds it line by line, so every line, including
            // the last, ends in a single newline: the text a, CRLF, b comes back as a, LF, b, LF.
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
            StringBuilder result = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                result.append(str).append("\n");
            }
            // Assigned only after the whole stream is read, so an IOException part-way through
            // leaves the result empty rather than partial.
            htmlText = result.toString();
        } catch (IOException e) {
            Log.e("getResourceHtml", e.toString());
        } finally {
            // Closing the reader also closes the resource stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return htmlText;
    }

    /**
     * 端末モデル名称の取得
     */
    public static String getDeviceModel() {
        // Falls back to an empty string so callers do not receive null for the model.
        String model = "";
        if (Build.MODEL != null) {
            model = Build.MODEL;
        }
        return model;
    }

    /**
     * OS バージョンの取得
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SDK バージョンの取得
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * キャリア名称の取得
     */
    public static String getCarrierName(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String carrier = tm.getNetworkOperatorName();
        // An unavailable operator name becomes an empty string.
        if (carrier == null) {
            carrier = "";
        }
        return carrier;
    }

    /**
     * ファイル格納ディレクトリ取得
     */
    public static String getFilesDirPath(Context context) {
        File file = context.getFilesDir();
        // Appends a slash so callers can build a path by plain concatenation, for example base +
        // "out.zip"; null when the files directory is unavailable.
        return file == null ? null : file.getPath() + "/";
    }

    /**
     * 対象リストの存在するファイルを指定されたzipファイルに圧縮
     */
    public static boolean zipFiles(Context context, List<String> fileNameList, String zipFileName)
            throws IOException {
        // Names in fileNameList and zipFileName are relative to the files directory, and each
        // entry takes its name from the list. Returns false when there is no files directory, when
        // removing an old archive throws SecurityException, when the archive cannot be created, or
        // when finishing the archive fails.
        String baseDir = AndroidUtil.getFilesDirPath(context);
        // Without a files directory there is nothing to resolve the names against.
        if (baseDir == null) {
            return false;
        }
        String zipFilePath = baseDir + zipFileName;
        File file = new File(zipFilePath);
        try {
            // An old archive of the same name is removed first; the delete result is not checked,
            // and FileOutputStream below truncates any file still there.
            if (file.isFile()) {
                file.delete();
            }
        } catch (SecurityException e) {
            Log.e("AndroidUtil", e.toString());
            return false;
        }

        ZipOutputStream out = null;
        // One 10 KB buffer is reused for every source file.
        byte data[] = new byte[1024 * 10];
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
            // Entries are compressed with DEFLATE.
            out.setMethod(ZipOutputStream.DEFLATED);
            for (String fileName : fileNameList) {
                String srcFileName = baseDir + fileName;
                BufferedInputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(new File(srcFileName)),
                            1024 * 10);
                    // The entry is added only after its source opens, so a missing source leaves
                    // no empty entry in the archive.
                    out.putNextEntry(new ZipEntry(fileName));
                    int count;
                    // An IOException while copying is not caught here; it leaves the method after
                    // the finally blocks close the source and the archive.
                    while ((count = inputStream.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } catch (FileNotFoundException e) {
                    // A missing source file is logged and skipped, and the archive is still built
                    // from the rest of the list.
                    Log.e("AndroidUtil", e.toString());
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e("AndroidUtil", e.toString());
                    }
                }

            }
        } catch (FileNotFoundException e) {
            // Reached when the archive file itself cannot be created.
            Log.e("AndroidUtil", e.toString());
            return false;
        } finally {
            if (out != null) {
                try {
                    // finish writes the zip's trailing directory before the stream is closed; an
                    // IOException here makes the method return false.
                    out.finish();
                    out.close();
                } catch (IOException e) {
                    Log.e("AndroidUtil", e.toString());
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ファイル削除
     */
    public static void deleteFile(Context context, String file) {
        String baseDir = AndroidUtil.getFilesDirPath(context);
        if (baseDir == null) {
            return;
        }

        String filePath = baseDir + file;
        File oldFile = new File(filePath);
        // A missing file is a silent no-op; a SecurityException on delete is logged, not thrown.
        if (oldFile.exists()) {
            try {
                if (oldFile.delete()) {
                    DebugLog.logVerbose("AndroidUtil", "used file removed.");
                }
            } catch (SecurityException e) {
                Log.e("AndroidUtil", e.toString());
            }
        }
    }

    /**
     * アプリケーションのデバッグフラグを確認
     */
    public static boolean isAppDebuggable(final Context context) {
        boolean ret;
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo appInfo;
        try {
            // Flags 0 suffice because only ApplicationInfo.flags is read.
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
        // Masks the debuggable bit out of the flags; an unknown package was already reported as
        // not debuggable.
        ret = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        return ret;
    }

    /**
     * ランチャーでのインストール済みアプリケーションのバージョン情報名称を取得
     *
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return バージョン名
     */
    public static String getLauncherVersionName(final Context context, final String packageName) {
        String ret = "";
        // Lists every activity that can appear in the launcher, then scans for one that belongs to
        // packageName.
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo info : infoList) {
            final ActivityInfo actInfo = info.activityInfo;
            // The first match decides the result; a package with no launcher activity yields an
            // empty string.
            if (actInfo.packageName.equals(packageName)) {
                try {
                    final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(actInfo.packageName, PackageManager.GET_ACTIVITIES);
                    ret = packageInfo.versionName;
                    break;
                } catch (final PackageManager.NameNotFoundException e) {
                    DebugLog.logError("getPackageInfo", "exception : " + e.getMessage());
                    // Either branch ends the scan, so a lookup failure also returns the empty
                    // string.
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * カーネルバージョンを取得
     */
    private static String readKernelVersion() {
        String procVersionStr;
        try {
            // Only the first line of /proc/version is read.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"));
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }
            // The whole line must match; groups 1 to 4 are kept and joined into three lines.
            final String PROC_VERSION_REGEX_NOT_OLD =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #1234 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX_NOT_OLD);

            Matcher m = p.matcher(procVersionStr);
            // A line that does not fit the pattern is logged and produces an empty string.
            if (!m.matches()) {
                DebugLog.logError("AndroidUtil", "Regex did not match on /proc/version: " + procVersionStr);
                return "";
            } else if (m.groupCount() < 4) {
                DebugLog.logError("AndroidUtil", "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "";
            } else {
                // Result layout: group 1, newline, group 2, a space, group 3, newline, group 4;
                // for example 2.6.22-omap1, then the builder text and #1234, then the date.
                return (new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ").append(m.group(3))
                        .append("\n").append(m.group(4))).toString();
            }
        } catch (IOException e) {
            // A read failure also yields an empty string, so the static field gets a value even
            // when the file is unreadable.
            DebugLog.logError("AndroidUtil", "IO Exception when getting kernel version for Device Info screen");

            return "";
        }
    }

    private static Cursor queryContentResolver(Context context, Uri uri,
                                               String[] projection, String selection, String[] selectionArgs,
                                               String sortOrder) {
        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                // Returns null when there is no resolver or when the provider rejects the query
                // with UnsupportedOperationException; a non-null cursor must be closed by the
                // caller.
                cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (UnsupportedOperationException e) {
        }
        return cursor;
    }

    public static boolean isExternalVolumeReady(Context context) {
        // Asks the media scanner URI which volume it is working on.
        Cursor cursor = queryContentResolver(context, MediaStore.getMediaScannerUri(), new String[]{"volume"}, null, null, null);
        boolean externalVolumeReady = false;
        if (cursor != null) {
            // Ready only when there is exactly one row and its first column equals external; zero
            // rows, several rows or another volume name give false.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                externalVolumeReady = "external".equals(cursor.getString(0));
            }
            // Closed whether or not a row was read.
            cursor.close();
        }
        return externalVolumeReady;
    }

    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(final ViewTreeObserver observer, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only the deprecated removal method exists, so it is used there.
        if (getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            removeLayoutListenerCompat(observer, listener);
        }
    }

    /**
     * Kept in its own method so that the API 16 call is reached only on API 16 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void removeLayoutListenerCompat(final ViewTreeObserver observer, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    public static Point getScreenSize(final Context context) {
        // Below API 13 Display.getSize is unavailable, so width and height are read one by one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return getScreenSizeLegacy(context);
        } else {
            return getScreenSizeModern(context);
        }
    }

    @SuppressWarnings("deprecation")
    private static Point getScreenSizeLegacy(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Point ret = new Point();
        ret.x = display.getWidth();
        ret.y = display.getHeight();
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getScreenSizeModern(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point ret = new Point();
        // getSize fills the given Point in place.
        display.getSize(ret);
        return ret;
    }
}
