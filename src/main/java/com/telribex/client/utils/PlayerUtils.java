/*
 * Static helpers covering several areas: screen size and aspect classification, per-user player
 * settings in SharedPreferences, resource lookup and view tweaks, and periodic cleanup of private
 * folders. Analytics and image calls are made through reflection, so a missing class or method
 * only logs an error. All settings go through getPreferences, which picks a preferences file from
 * the current box id, so each getter and setter uses the same per-user store. Folder cleanup keeps
 * one Timer per folder name in a lock-guarded map. startFolderCleanTimer empties the folder and
 * schedules stale-file deletion, and stopFolderCleanTimer cancels and removes that entry.
 */
package com.telribex.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerUtils {

    private static final Map emptyCache = new HashMap<>();
    /**
     * Guards each read and write of folderTimers, which both the start and stop methods touch.
     */
    private static final Object lock = new Object();
    /**
     * Maps the folder string exactly as passed to startFolderCleanTimer to its FolderTimer; keys
     * are not normalised, so two spellings of one path get separate entries.
     */
    private static final Map folderTimers = new HashMap<>();
    private static boolean initialized = false;

    /**
     * Pairs a cleanup Timer with its task so stopFolderCleanTimer can cancel both.
     */
    private static class FolderTimer {
        final Timer timer;
        final TimerTask task;

        private FolderTimer(Timer timer, TimerTask task) {
            this.timer = timer;
            this.task = task;
        }
    }

    /**
     * Fills DisplayMetrics through Display.getRealMetrics, looked up by reflection, giving the
     * full display size rather than the app window size. If the call fails, the error is logged
     * and the metrics object is returned unfilled. Returns null only for a null context.
     */
    private static final DisplayMetrics getRealDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics d = new DisplayMetrics();
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, d);
        } catch (Exception e) {
            Log.error("Utils", e.toString());
        }
        return d;
    }

    /**
     * Both this and getScreenHeight return -1 for a null context instead of throwing.
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return -1;
        }
        return getRealDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        if (context == null) {
            return -1;
        }
        return getRealDisplayMetrics(context).heightPixels;
    }

    /**
     * Snapshot of the per-user settings. Its defaults (mode 0, profile 0, mute false, navigation
     * true) match the individual getters, so an empty store reads the same both ways; sys_vol is
     * not included.
     */
    public static JSONObject getPlayerSettingsJson(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        JSONObject json = new JSONObject();
        try {
            json.put("mode", sharedPrefs.getInt("mode", 0));
            json.put("profile", sharedPrefs.getInt("profile", 0));
            json.put("mute", sharedPrefs.getBoolean("mute", false));
            json.put("navigation", sharedPrefs.getBoolean("navigation", true));
        } catch (JSONException e) {
            Log.error("Utils", e.toString());
        }
        return json;
    }

    public static int getProfile(Context context) {
        return getPreferences(context).getInt("profile", 0);
    }

    public static void setProfile(Context context, int profile) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("profile", profile);
        // commit writes synchronously, and every setter in this class follows the same edit, put,
        // commit pattern.
        editor.commit();
    }

    public static void setMode(Context context, int mode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("mode", mode);
        editor.commit();
    }

    public static void setNavigation(Context context, boolean navigation) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("navigation", navigation);
        editor.commit();
    }

    public static boolean isNavigationEnabled(Context context) {
        return getPreferences(context).getBoolean("navigation", true);
    }

    public static boolean getMute(Context context) {
        boolean mute = getPreferences(context).getBoolean("mute", false);
        Log.info("Utils", "getMuteSetting mute = " + mute);
        return mute;
    }

    public static void setMute(Context context, boolean mute) {
        Log.info("Utils", "saveMuteSetting mute = " + mute);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("mute", mute);
        editor.commit();
    }

    public static void setSysVol(Context context, int vol) {
        Log.info("Utils", "saveSysVol vol = " + vol);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("sys_vol", vol);
        editor.commit();
    }

    public static int getSysVol(Context context) {
        // Returns -1 when no system volume has been saved yet.
        return getPreferences(context).getInt("sys_vol", -1);
    }

    /**
     * Chooses the preferences file by user id, URL-encoded, so "a/b" gives "player_config_a%2Fb"
     * and "a b" gives "player_config_a+b". A null or empty id gives the shared file
     * "player_config_". If encoding throws, a non-empty id is used raw.
     */
    private static SharedPreferences getPreferences(Context context) {
        String userId = getUserId();
        try {
            if (TextUtils.isEmpty(userId)) {
                userId = "";
            } else {
                userId = URLEncoder.encode(userId, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            Log.error("Utils", e.toString());
            if (TextUtils.isEmpty(userId)) {
                userId = "";
            }
        }
        return context.getSharedPreferences("player_config_" + userId, 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: 10 dp
        // at density 2.75 is 27.5 + 0.5 = 28.0, giving 28.
        return (int) ((((float) dp) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Returns 0 for an empty name, the same value getIdentifier gives for a resource that does not
     * exist, so callers test one sentinel.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        if (TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    public static int getDefaultAvatarId(Context context) {
        return getResourceIdAny(context, "user_default_avatar");
    }

    /**
     * Invokes a static showCircleImage(Object, ImageView) on a class named after the app's own
     * package. If that class or method is absent, the exception is only logged and the image is
     * left unchanged.
     */
    public static void showCircleAvatar(String url, ImageView imageView) {
        try {
            Class.forName(AppContext.getContext().getPackageName() + ".utils.glide.GlideUtil").getMethod("showCircleImage", Object.class, ImageView.class).invoke(null, url, imageView);
        } catch (Exception e) {
            Log.error("Utils", e.toString());
        }
    }

    /**
     * A null view is a no-op; otherwise context must be non-null.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * After 500 ms, dispatches a synthetic pair of events at the view's bottom-right corner
     * (width, height), run through postDelayed on the view's thread.
     */
    public static void simulateTouch(EditText et) {
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                et.dispatchTouchEvent(PlayerUtils.obtainDownEvent(et));
                et.dispatchTouchEvent(PlayerUtils.obtainUpEvent(et));
            }
        }, 500);
    }

    /**
     * Each event gets its own uptime base, with event time 100 ms later; the action code passed (0
     * here, 1 in obtainUpEvent) is the only difference between the two.
     */
    private static MotionEvent obtainDownEvent(EditText et) {
        long downTime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(downTime, downTime + 100, 0, (float) et.getWidth(), (float) et.getHeight(), 0);
    }

    private static MotionEvent obtainUpEvent(EditText et) {
        long downTime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(downTime, downTime + 100, 1, (float) et.getWidth(), (float) et.getHeight(), 0);
    }

    /**
     * Empty events are dropped. A new instance is made on every call through the declared no-arg
     * constructor, with setAccessible so a non-public constructor also works; any reflection
     * failure is logged.
     */
    public static void trackEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        try {
            Class<?> cls = Class.forName("com.pkfun.boxcloud.utils.TrackViewUtils");
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object obj = constructor.newInstance();
            cls.getMethod("track", String.class).invoke(obj, event);
        } catch (Exception e) {
            Log.error("Utils", e.toString());
        }
    }

    /**
     * Both methods are looked up before either is invoked, so if one is missing neither call runs.
     * The page name is the activity's fully qualified class name, which reportPageEnd reports
     * again for the same activity.
     */
    public static void reportPageStart(Activity activity) {
        try {
            Class<?> cls = Class.forName("com.umeng.analytics.MobclickAgent");
            Method onPageStart = cls.getMethod("onPageStart", String.class);
            Method onResume = cls.getMethod("onResume", Context.class);
            onPageStart.invoke(null, activity.getClass().getName());
            onResume.invoke(null, activity);
        } catch (Exception e) {
            Log.error("Utils", e.toString());
        }
    }

    /**
     * Mirrors reportPageStart: page end is reported before pause, using the same name and the same
     * lookup-first behaviour.
     */
    public static void reportPageEnd(Activity activity) {
        try {
            Class<?> cls = Class.forName("com.umeng.analytics.MobclickAgent");
            Method onPageEnd = cls.getMethod("onPageEnd", String.class);
            Method onPause = cls.getMethod("onPause", Context.class);
            onPageEnd.invoke(null, activity.getClass().getName());
            onPause.invoke(null, activity);
        } catch (Exception e) {
            Log.error("Utils", e.toString());
        }
    }

    /**
     * Does nothing for a null window or decor view; otherwise it replaces the decor view's whole
     * system UI flag set with a fixed value.
     */
    public static void setImmersiveMode(Window window) {
        View decorView;
        if (window == null || (decorView = window.getDecorView()) == null) {
            return;
        }
        decorView.setSystemUiVisibility(5894);
    }

    /**
     * Tints are applied only from API 21; below that, only the enabled flag changes. Reassigning
     * disabledTint to enabledTint picks the tint for the current state. ImageView is tested first
     * and gets an image tint, TextView gets a background tint plus text colour, and any other view
     * gets a background tint.
     */
    public static void setViewEnabled(boolean enabled, View v) {
        v.setEnabled(enabled);
        ColorStateList enabledTint = ColorStateList.valueOf(-1);
        ColorStateList disabledTint = ColorStateList.valueOf(Color.parseColor("#66FFFFFF"));
        if (Build.VERSION.SDK_INT >= 21) {
            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                if (enabled) {
                    disabledTint = enabledTint;
                }
                iv.setImageTintList(disabledTint);
                return;
            } else if (v instanceof TextView) {
                v.setBackgroundTintList(enabled ? enabledTint : disabledTint);
                TextView tv = (TextView) v;
                if (enabled) {
                    disabledTint = enabledTint;
                }
                tv.setTextColor(disabledTint);
                return;
            } else {
                if (enabled) {
                    disabledTint = enabledTint;
                }
                v.setBackgroundTintList(disabledTint);
            }
        }
    }

    /**
     * The user id is the box id from PlayerConfigHelper; getPreferences uses it to select the
     * preferences file.
     */
    public static final String getUserId() {
        return PlayerConfigHelper.getBoxId();
    }

    /**
     * Saved in the current user's store, reached through the application context.
     */
    public static void saveRoomId(int roomId) {
        SharedPreferences.Editor editor = getPreferences(AppContext.getContext()).edit();
        editor.putInt("roomId", roomId);
        editor.commit();
    }

    /**
     * Falls back to type 1 when no application context is available.
     */
    public static int getAspectType() {
        Context context = AppContext.getContext();
        if (context != null) {
            return getAspect(getScreenWidth(context), getScreenHeight(context));
        }
        Log.info("Utils", " appContext is null , return default aspect");
        return 1;
    }

    /**
     * Ties go to the earlier branch, and orientation does not matter because the longer side is
     * divided by the shorter. For example, 2400x1080 gives 2.222 and type 3, 1920x1080 gives 1.778
     * and type 1, and 1600x1200 gives 1.333, nearest 1.3, and type 4.
     */
    public static int getAspect(int screenWidth, int screenHeight) {
        int aspect;
        float longer = (float) Math.max(screenWidth, screenHeight);
        float shorter = (float) Math.min(screenWidth, screenHeight);
        float scale = longer / shorter;
        Log.info("Utils", "getSupportAspect: screenWidth=" + screenWidth + ", screenHeight==" + screenHeight + ", scale==" + scale);
        // Nearest ratio wins: 3 = 20:9 (2.22), 2 = 18:9 (2.0), 1 = 16:9 (1.78), 4 = 1.3
        if (Math.abs(scale - 2.2222223f) <= Math.abs(scale - 2.0f) && Math.abs(scale - 2.2222223f) <= Math.abs(scale - 1.7777778f) && Math.abs(scale - 2.2222223f) <= Math.abs(scale - 1.3f)) {
            aspect = 3;
        } else if (Math.abs(scale - 2.0f) <= Math.abs(scale - 2.2222223f) && Math.abs(scale - 2.0f) <= Math.abs(scale - 1.7777778f) && Math.abs(scale - 2.0f) <= Math.abs(scale - 1.3f)) {
            aspect = 2;
        } else if ((Math.abs(scale - 1.7777778f) <= Math.abs(scale - 2.2222223f) && Math.abs(scale - 1.7777778f) <= Math.abs(scale - 2.0f) && Math.abs(scale - 1.7777778f) <= Math.abs(scale - 1.3f)) || !(Math.abs(scale - 1.3f) <= Math.abs(scale - 2.2222223f) && Math.abs(scale - 1.3f) <= Math.abs(scale - 2.0f) && Math.abs(scale - 1.3f) <= Math.abs(scale - 1.7777778f))) {
            aspect = 1;
        } else {
            aspect = 4;
        }
        Log.info("Utils", "getSupportAspect, aspect is = " + aspect);
        return aspect;
    }

    /**
     * Maps type 3, 2 and 4 to "20:9", "18:9" and "1:1", and any other type to "16:9".
     */
    public static String getAspectRatio() {
        int aspect = getAspectType();
        if (3 == aspect) {
            return "20:9";
        }
        if (2 == aspect) {
            return "18:9";
        }
        if (4 == aspect) {
            return "1:1";
        }
        return "16:9";
    }

    /**
     * Tries drawable first and falls back to mipmap only when no drawable of that name exists; 0
     * means neither was found.
     */
    public static int getResourceIdAny(Context context, String name) {
        int id = getResourceId(context, name, "drawable");
        if (id == 0) {
            return getResourceId(context, name, "mipmap");
        }
        return id;
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise reports that
     * network's availability.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo ni;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if ((ni = cm.getActiveNetworkInfo()) == null) {
            return false;
        }
        return ni.isAvailable();
    }

    public static void initPlayer() {
        PlayerFragment.initialize(true, false, true, false, false);
    }

    /**
     * Reads the second comma-separated field as an int, so "0,3" gives 3. Input with no comma, a
     * null string, or a field with a space such as "0, 3" throws inside the try and returns -1.
     */
    public static int parseLevel(String rotationLevel) {
        try {
            int level = Integer.valueOf(rotationLevel.split(",")[1]).intValue();
            Log.info("Utils", "level is " + level);
            return level;
        } catch (Exception e) {
            Log.error("Utils", e.toString());
            return -1;
        }
    }

    /**
     * Returns a copy in which token, userId and address are replaced by asterisks and aport by -1.
     * These keys are written even if the input lacked them, and the input bundle is not modified.
     * On any exception, the input is returned as is.
     */
    public static Bundle sanitizeBundle(Bundle bundle) {
        try {
            Bundle copyBundle = new Bundle();
            copyBundle.putAll(bundle);
            copyBundle.putString("token", "*************");
            copyBundle.putInt("aport", -1);
            copyBundle.putString("userId", "*************");
            copyBundle.putString("address", "********");
            return copyBundle;
        } catch (Exception e) {
            Log.error("Utils", e.toString());
            return bundle;
        }
    }

    /**
     * Counts as a tablet if the shorter side is at least 600 dp or the diagonal is at least 7
     * inches. For 1080x2400 at density 2.75 and 400 dpi on both axes, 1080/2.75 ≈ 393 dp and the
     * diagonal is √(2.7² + 6.0²) ≈ 6.58 in, so the result is false. Needs a non-null application
     * context.
     */
    public static boolean isPad() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) AppContext.getContext().getSystemService("window")).getDefaultDisplay().getRealMetrics(displayMetrics);
        Log.info("Utils", "Metrics: " + displayMetrics);
        boolean mIsPad = false;
        float screenWidth = ((float) Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)) / displayMetrics.density;
        double screenInches = Math.sqrt(Math.pow((double) (((float) displayMetrics.widthPixels) / displayMetrics.xdpi), 2.0d) + Math.pow((double) (((float) displayMetrics.heightPixels) / displayMetrics.ydpi), 2.0d));
        if (screenWidth >= 600.0f || screenInches >= 7.0d) {
            mIsPad = true;
        }
        Log.info("Utils", "isPad: " + mIsPad + ", screenInches:" + screenInches);
        return mIsPad;
    }

    /**
     * Produces {"funcName":"CA_AssistantShellCommand","params":{"jobId":…,"shellCmd":…,"data":…}}
     * as a string, or null if building the JSON throws. The full string is also written to the
     * platform log.
     */
    public static String buildRemoteAssistantCmd(long jobId, String shellCmd, String data) {
        JSONObject func = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.put("jobId", jobId);
            param.put("shellCmd", shellCmd);
            param.put("data", data);
            func.put("funcName", "CA_AssistantShellCommand");
            func.put("params", param);
        } catch (JSONException ex) {
            Log.error("Utils", "buildRemoteAssistantCmd error " + ex);
            return null;
        }
        android.util.Log.d("Utils", func.toString());
        return func.toString();
    }

    /**
     * Runs once per folder name; a repeat call while a timer exists is ignored. The folder is
     * resolved under the app's private data directory, created if missing and emptied right away.
     * Then every periodMs, starting one period from now, a Timer thread deletes its top-level
     * files older than 10 seconds. periodMs must be positive, or Timer.schedule throws.
     */
    public static void startFolderCleanTimer(Context context, String folder, long periodMs) {
        if (context == null || folder == null || folder.isEmpty()) {
            Log.error("Utils", "startFolderCleanTimer context/folder is null");
            return;
        }
        synchronized (lock) {
            if (!folderTimers.containsKey(folder)) {
                String folderPath = getPrivateFolderPath(context, folder);
                if (folderPath == null) {
                    Log.error("Utils", "startFolderCleanTimer folderPath is null");
                    return;
                }
                final File dir = new File(folderPath);
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.error("Utils", "Failed to mkdir: " + folderPath);
                    return;
                }
                // This initial clear also removes subfolders, which the periodic task never
                // touches.
                clearFolder(dir);
                final Timer timer = new Timer();
                TimerTask cleanTask = new TimerTask() {
                    @Override
                    public void run() {
                        PlayerUtils.deleteOldFiles(dir);
                    }
                };
                timer.schedule(cleanTask, periodMs, periodMs);
                folderTimers.put(folder, new FolderTimer(timer, cleanTask));
            }
        }
    }

    /**
     * Cancels the timer and task for that folder name and removes the entry; an unknown name does
     * nothing. A cleanup run already in progress is not interrupted.
     */
    public static void stopFolderCleanTimer(String folder) {
        if (folder == null || folder.isEmpty()) {
            Log.error("Utils", "folder is empty");
            return;
        }
        synchronized (lock) {
            Log.debug("Utils", "stopFolderCleanTimer for folder: " + folder);
            Iterator<Map.Entry<String, FolderTimer>> it = folderTimers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, FolderTimer> entry = it.next();
                if (entry.getKey().equals(folder)) {
                    FolderTimer timerInfo = entry.getValue();
                    Timer timer = timerInfo.timer;
                    TimerTask task = timerInfo.task;
                    try {
                        timer.cancel();
                        task.cancel();
                        Log.debug("Utils", "Stopped timer for folder: " + folder);
                    } catch (Exception e) {
                        Log.error("Utils", "Fail to stop timer");
                    }
                    // Removal goes through the iterator so the map can change during iteration,
                    // and it happens even if cancelling threw.
                    it.remove();
                }
            }
        }
    }

    /**
     * Resolves folder relative to the parent of getFilesDir, the app's data directory, and
     * canonicalises it; returns null on IOException.
     */
    private static String getPrivateFolderPath(Context context, String folder) {
        String folderPath = null;
        try {
            folderPath = new File(context.getFilesDir().getParentFile(), folder).getCanonicalPath();
        } catch (IOException ex) {
            Log.error("Utils", "getPrivateFolderPath error " + ex);
        }
        return folderPath;
    }

    /**
     * Empties dir but keeps it: files are deleted here, and each subdirectory is removed whole by
     * clearFolderRecursive. A failed file delete is logged and the loop continues.
     */
    private static void clearFolder(File dir) {
        if (!dir.isDirectory()) {
            Log.info("Utils", "clearFolder folder is not directory");
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                clearFolderRecursive(f);
            } else if (!f.delete()) {
                Log.error("Utils", "Failed to clear folder");
            }
        }
    }

    /**
     * Breadth-first walk that deletes files as it goes and pushes each listed folder on a stack.
     * Parents are pushed before their children, so popping deletes the deepest folders first, each
     * already empty. For a, a/b and a/b/c, the pushes are a, b, c and the deletion order is c, b,
     * a. A folder that cannot be listed is not pushed, so it stays and its parent's delete fails
     * and is logged.
     */
    private static void clearFolderRecursive(File dir) {
        if (!dir.isDirectory()) {
            Log.info("Utils", "clearFolder folder is not directory");
            return;
        }
        ArrayDeque<File> queue = new ArrayDeque<>();
        ArrayDeque<File> toDelete = new ArrayDeque<>();
        queue.add(dir);
        while (!queue.isEmpty()) {
            File currentFolder = queue.poll();
            if (currentFolder == null) {
                Log.error("Utils", "clearFolder->currentFolder is null");
            } else {
                File[] files = currentFolder.listFiles();
                if (files == null) {
                    continue;
                } else {
                    for (File f : files) {
                        if (f.isFile()) {
                            if (!f.delete()) {
                                Log.error("Utils", "Failed to delete file");
                            }
                        } else if (f.isDirectory()) {
                            queue.add(f);
                        }
                    }
                    toDelete.push(currentFolder);
                }
            }
        }
        while (!toDelete.isEmpty()) {
            File currentFolder = toDelete.pop();
            try {
                if (!currentFolder.delete()) {
                    Log.error("Utils", "Failed to delete: " + currentFolder.getCanonicalPath());
                }
            } catch (IOException ex) {
                Log.error("Utils", "clearFolder delete folder error: " + ex);
            }
        }
    }

    /**
     * Deletes only regular files directly in dir whose last-modified time is more than 10 seconds
     * ago; subfolders are ignored. With now at 100000 ms the threshold is 90000, so a file
     * modified at 95000 is kept and one at 80000 is deleted. Runs on the timer's thread.
     */
    private static void deleteOldFiles(File dir) {
        File[] files;
        try {
            if (!dir.exists() || !dir.isDirectory()) {
                Log.debug("Utils", "Folder is not exists: " + dir.getCanonicalPath());
                return;
            }
            long threshold = System.currentTimeMillis() - 10000;
            try {
                files = dir.listFiles();
            } catch (SecurityException e) {
                Log.error("Utils", "Has no permission: " + dir.getCanonicalPath(), e);
                return;
            }
            if (files == null) {
                Log.error("Utils", "Files is null: " + dir.getCanonicalPath());
                return;
            }
            for (File f : files) {
                if (f.isFile() && f.lastModified() < threshold) {
                    if (f.delete()) {
                        Log.debug("Utils", "Delete file: " + f.getName());
                    } else {
                        Log.error("Utils", "Failed to delete file: " + f.getCanonicalPath());
                    }
                }
            }
        } catch (IOException ex) {
            Log.error("Utils", "scanAndDeleteOldFiles error " + ex);
        }
    }
}
