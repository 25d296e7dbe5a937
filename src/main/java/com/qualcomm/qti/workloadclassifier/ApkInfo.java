/*
 * Holds one app's data for the classifier: size and count features, three bitmask fields built
 * from the FLAG_ constants, and keyword maps whose values the wrapper treats as counts.
 * WLCInterpreterWrapper reads these public fields directly. It turns sizes, counts and flag bits
 * into a scaled feature vector, and it uses the map values for rule checks before and after the
 * model runs. The class has no methods, and the wrapper unboxes map values by key, so every preset
 * key must stay in its map.
 */
package com.qualcomm.qti.workloadclassifier;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ApkInfo {
    private static final String TAG = "WLC-ApkInfo";
    /**
     * Bits for permissionsFlag: 24 distinct powers of two from bit 0 to bit 23, so any set of them
     * can be OR-ed into one int.
     */
    public static final int
            FLAG_PERM_ACCOUNT_MANAGER = 0x00000001,
            FLAG_PERM_ADD_VOICEMAIL = 0x00000002,
            FLAG_PERM_ANSWER_PHONE_CALLS = 0x00000004,
            FLAG_PERM_BODY_SENSORS = 0x00000008,
            FLAG_PERM_CALL_PRIVILEGED = 0x00000010,
            FLAG_PERM_GET_ACCOUNTS = 0x00000020,
            FLAG_PERM_GET_ACCOUNTS_PRIVILEGED = 0x00000040,
            FLAG_PERM_GLOBAL_SEARCH = 0x00000080,
            FLAG_PERM_PACKAGE_USAGE_STATS = 0x00000100,
            FLAG_PERM_PROCESS_OUTGOING_CALLS = 0x00000200,
            FLAG_PERM_READ_CALENDAR = 0x00000400,
            FLAG_PERM_READ_CALL_LOG = 0x00000800,
            FLAG_PERM_READ_PHONE_NUMBERS = 0x00001000,
            FLAG_PERM_READ_SYNC_SETTINGS = 0x00002000,
            FLAG_PERM_READ_SYNC_STATS = 0x00004000,
            FLAG_PERM_READ_VOICEMAIL = 0x00008000,
            FLAG_PERM_SET_ALARM = 0x00010000,
            FLAG_PERM_SET_WALLPAPER = 0x00020000,
            FLAG_PERM_SET_WALLPAPER_HINTS = 0x00040000,
            FLAG_PERM_WRITE_CALENDAR = 0x00080000,
            FLAG_PERM_WRITE_CONTACTS = 0x00100000,
            FLAG_PERM_WRITE_SYNC_SETTINGS = 0x00200000,
            FLAG_PERM_READ_HISTORY_BOOKMARKS = 0x00400000,
            FLAG_PERM_WRITE_HISTORY_BOOKMARKS = 0x00800000;
    /**
     * Bits for featureFlag. The wrapper turns some of them into single 0/1 features and sums
     * others in groups: for example, multitouch plus gamepad gives a hardware sum of 2.
     */
    public static final int
            FLAG_GMS_GAME = 0x00000001,
            FLAG_IS_GAME = 0x0000000002,
            FLAG_GAME_SO = 0x0000000004,
            FLAG_LARGE_HEAP = 0x0000000004,
            FLAG_GLES_V2 = 0x0000000008,
            FLAG_MULTITOUCH = 0x0000000010,
            FLAG_ACCLMETER = 0x0000000020,
            FLAG_CAMERA = 0x0000000040,
            FLAG_BLUETOOTH = 0x0000000080,
            FLAG_GAMEPAD = 0x0000000100,
            FLAG_NFC = 0x0000000200,
            FLAG_STEP_COUNTER = 0x0000000400,
            FLAG_STEP_DETECTOR = 0x0000000800,
            FLAG_GLES_V3 = 0x0000001000;
    /**
     * Bits for libFlag. The wrapper's libFlagSum counts bits 0x1 through 0x2000, including the
     * unnamed 0x4. Bits 0x4000 and 0x8000 are left out of that sum and only feed the video-player
     * check.
     */
    public static final int
            FLAG_LIB_OPENAL = 0x00000001,
            FLAG_LIB_FMOD = 0x00000002,
            FLAG_LIB_GAME = 0x00000008,
            FLAG_LIB_UNITY = 0x00000010,
            FLAG_LIB_UE4 = 0x00000020,
            FLAG_LIB_MONO = 0x00000040,
            FLAG_LIB_GODOT = 0x00000080,
            FLAG_LIB_GDX = 0x00000100,
            FLAG_LIB_LOVE = 0x00000200,
            FLAG_LIB_CORONA = 0x00000400,
            FLAG_LIB_COCOS2DCPP = 0x00000800,
            FLAG_LIB_COCOS2DLUA = 0x00001000,
            FLAG_LIB_YOYO = 0x00002000,
            FLAG_LIB_NETFLIX = 0x00004000,
            FLAG_LIB_SYSOPTIMIZER = 0x00008000;
    // model features
    public float apkSize;
    /**
     * Counts and sizes are floats because the wrapper divides them directly into ratio features
     * such as assetSize / totalSize.
     */
    public float assetCount;
    public float resCount;
    public float libCount;
    public float assetSize;
    public float resSize;
    public float libSize;
    public int glesVersion;
    /**
     * The wrapper divides by activityCnt + 1, so zero activities still gives a finite ratio.
     */
    public int activityCnt;
    public int permissionsFlag;
    public int featureFlag;
    public int libFlag;
    // classification features
    public int appType;
    public String appName;
    public String packageName;
    /**
     * Divisor for three ratio features. With totalSize 0, float division yields NaN or infinity
     * rather than throwing.
     */
    public float totalSize;
    /**
     * Every key starts at 0 and keeps insertion order through LinkedHashMap. The wrapper only
     * tests values against 0, so any positive value counts as present.
     */
    HashMap <String, Integer> gameWordFile = new LinkedHashMap<String, Integer>(){{
        put("adventur", 0);
        put("puzzle", 0);
        put("racing",0);
        put("game", 0);
    }};
    HashMap <String, Integer> benchWordFile = new LinkedHashMap<String, Integer>(){{
        put("benchmark", 0);
        put("bench",0);
        put("mark", 0);
    }};
    HashMap <String, Integer> appWordFile = new LinkedHashMap<String, Integer>(){{
        put("dictionary", 0);
        put("gallery", 0);
        put("guide", 0);
        put("money",0);
        put("office",0);
        put("tip",0);
    }};
    HashMap <String, Integer> browserWordFile = new LinkedHashMap<String, Integer>(){{
        put("bookmark", 0);
        put("history",0);
        put("browser", 0);
        put("chrome", 0);
        put("chromium",0);
    }};
    /**
     * Same keywords as the matching File map, kept separately per source.
     */
    HashMap <String, Integer> gameWordActivity = new LinkedHashMap<String, Integer>(){{
        put("adventur", 0);
        put("puzzle", 0);
        put("racing",0);
        put("game", 0);
    }};
    /**
     * Only the "bench" entry here drives the benchmark prefilter.
     */
    HashMap <String, Integer> benchWordActivity = new LinkedHashMap<String, Integer>(){{
        put("benchmark", 0);
        put("bench",0);
        put("mark", 0);
    }};
    HashMap <String, Integer> appWordActivity = new LinkedHashMap<String, Integer>(){{
        put("dictionary", 0);
        put("gallery", 0);
        put("guide", 0);
        put("money",0);
        put("office",0);
        put("tip",0);
    }};
    /**
     * isBrowser reads one key from this map and adds it to the same key in browserWordFile.
     */
    HashMap <String, Integer> browserWordActivity = new LinkedHashMap<String, Integer>(){{
        put("bookmark", 0);
        put("history",0);
        put("browser", 0);
        put("chrome", 0);
        put("chromium",0);
    }};
    /**
     * isVideoPlayer reads all six keys. A nonzero "takevideo" blocks one branch of the rule, and
     * the other keys count toward a match.
     */
    HashMap <String, Integer> videoWordActivity = new LinkedHashMap<String, Integer>(){{
        put("videoplay", 0);
        put("shortvideo",0);
        put("videopreview", 0);
        put("videoselect", 0);
        put("takevideo",0);
        put("testplay",0);
    }};
    HashMap <String, Integer> fileTypeSize = new LinkedHashMap<String, Integer>(){{
        put("jpg", 0);
        put("png", 0);
        put("mp3",0);
        put("html",0);
        put("swf",0);
    }};

    /**
     * Static, so one flag is shared by every ApkInfo instance in the process.
     */
    public static boolean firstWrite = true;

}
