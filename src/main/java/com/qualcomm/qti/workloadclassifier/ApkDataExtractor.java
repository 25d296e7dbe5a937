/*
 * Classifies installed Android apps by inspecting their packages, and reports the results as
 * vendor performance hints. ScanAllApps (which can split the work across threads) and ScanApp pass
 * each package to queryApkInfo. That method collects manifest flags, permissions, features,
 * keyword counts over activity, package and archive file names, and archive sizes into an ApkInfo,
 * then asks the interpreter wrapper for a type. Games get engine bits added, the type is sent with
 * sendApkInfo, and initADEDb seeds a database weight that GetAppWeight refreshes from storage
 * usage on a launch-count schedule. Weighting only happens once the owner assigns mWLCdb and
 * mStorageStatsManager.
 */
package com.qualcomm.qti.workloadclassifier;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.qualcomm.qti.Performance;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ApkDataExtractor {
    private static final String TAG = "WLC-DataExtractor";
    /**
     * Every property read and hint goes through this handle, and each use is guarded by a null
     * check.
     */
    private Performance mPerfBoost = null;
    /**
     * Supplies the workload type for a filled ApkInfo through classifyWorkload and, on request,
     * pins the scanning thread through setAffinity.
     */
    private WLCInterpreterWrapper mWLCInterpreterWrapper;
    /**
     * Not assigned in this class; GetAppWeight returns before any storage query while it is null.
     */
    StorageStatsManager mStorageStatsManager;
    /**
     * Set by ScanAllApps before any worker thread starts; scannerFunc threads then only read it by
     * index, each over its own range.
     */
    List<ApplicationInfo> mPackageList;
    PackageManager mPkgMgr;
    /**
     * Per-package record of launch count, initial weight and total weight; each public entry point
     * returns early when it is null.
     */
    WLCDBHelper mWLCdb;
    /**
     * Classifier result for a game; only this exact value gets engine attributes and the game
     * weight rules.
     */
    static final int GAME = 2;
    private int VENDOR_HINT_WORKLOAD_TYPE = 0x1044;
    private int VENDOR_HINT_WORKLOAD_HEAVY = 0x1045;
    /**
     * Read once from a system property in the constructor; when false, updateGameAttrs leaves the
     * type unchanged.
     */
    private boolean mEngineInfoSupport = false;

    /**
     * Upper bound on the scanning thread count that ScanAllApps reads from a property.
     */
    final int mMaxNoThread;

    /**
     * The thread cap is fixed at 8 here, and the engine-info property is read once, so later
     * property changes need a new instance.
     */
    public ApkDataExtractor() {
        mMaxNoThread = 8;
        mPerfBoost = new Performance();
        if (mPerfBoost != null) {
            mEngineInfoSupport = Boolean.parseBoolean(mPerfBoost.perfGetProp("ro.vendor.qti.wlc_enable_engine_info", "false"));
        }
        mWLCInterpreterWrapper = new WLCInterpreterWrapper();
    }

    /**
     * Adds, for each keyword already in wordList, the number of non-overlapping hits across all
     * tokens. For example, key "game" with tokens ["libgame","so"] adds 1, because only "libgame"
     * contains it.
     */
    private void wordCount(String[] s, HashMap<String, Integer> wordList) {
        String word;
        int len_substring, len_string;
        int count = 0;

        // put below only replaces values of keys that already exist, so the map is not
        // structurally changed while its key set is iterated.
        Set<String> keyRepo = wordList.keySet();
        for (Iterator<String> repo = keyRepo.iterator(); repo.hasNext(); ) {
            word = repo.next();
            len_substring = word.length();

            for (String str : s) {
                len_string = str.length();
                // A token shorter than the keyword cannot contain it, so it is skipped without a
                // search.
                if (len_string >= len_substring) {
                    count += wordCount(word, str);
                }
            }
            // Keys with no hits keep their value, and count is cleared so the next keyword starts
            // from zero.
            if (count > 0) {
                wordList.put(word, wordList.get(word) + count);
            }
            count = 0;
        }
    }

    /**
     * Counts non-overlapping occurrences of needle in haystack, for example "aa" in "aaaa" gives
     * 2. The loop ends when indexOf returns -1 or when fewer than needleLen characters remain.
     */
    private int wordCount(String needle, String haystack) {
        int count = 0;
        int lIdx = 0;
        int haystackLen = haystack.length();
        int needleLen = needle.length();

        while (lIdx >= 0 && ((haystackLen - lIdx) >= needleLen)) {
            lIdx = haystack.indexOf(needle, lIdx);
            if (lIdx != -1) {
                count++;
                // Jumping past the whole match makes hits non-overlapping and moves the search
                // forward.
                lIdx += needleLen;
            }
        }
        return count;
    }

    /**
     * The array is sized from countTokens before any token is consumed, so its length equals the
     * number of tokens; an empty string gives an empty array.
     */
    private String[] strTokenizerToArr(StringTokenizer tokenizedStr) {
        String[] strArr = new String[tokenizedStr.countTokens()];
        int index = 0;

        while (tokenizedStr.hasMoreTokens() && (index < strArr.length)) {
            strArr[index++] = tokenizedStr.nextToken();
        }
        return strArr;
    }

    /**
     * Sets feature bits from the ApplicationInfo category, flags and metadata keys; it only ORs
     * bits in, so earlier bits are never cleared.
     */
    private void checkApplicationFlag(ApplicationInfo ainf,
            ApkInfo appInfo) {

        // ApplicationInfo.category exists only from API 26, the first level above N_MR1, so it is
        // read only there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (ainf.category == ApplicationInfo.CATEGORY_GAME) {
                appInfo.featureFlag |= ApkInfo.FLAG_IS_GAME;
            }
        }
        // ApplicationInfo.FLAG_IS_GAME sets the same bit as the game category, so either source
        // marks the app.
        if ((ainf.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME) {
            appInfo.featureFlag |= ApkInfo.FLAG_IS_GAME;
        }
        if ((ainf.flags & ApplicationInfo.FLAG_LARGE_HEAP) == ApplicationInfo.FLAG_LARGE_HEAP) {
            appInfo.featureFlag |= ApkInfo.FLAG_LARGE_HEAP;
        }
        // metaData is only present when the list was fetched with GET_META_DATA, which
        // getInstalledApps uses; the first key containing the games prefix sets the flag and ends
        // the loop.
        Bundle b = ainf.metaData;
        if (ainf.metaData != null) {
            for (String key : b.keySet()) {
                if ((key.contains("com.google.android.gms.games"))) {
                    appInfo.featureFlag |= ApkInfo.FLAG_GMS_GAME;
                    break;
                }
            }
        }
    }

    /**
     * Measures an entry by reading it to the end in 1024-byte chunks and summing the counts; any
     * read exception gives -1, which processApkFiles treats as a failed scan.
     */
    private int getFileSize(InputStream is) {
        byte buf[] = new byte[1024];
        int r = 0;
        int s = 0;

        do {
            try {
                r = is.read(buf, 0, 1024);
            } catch (Exception e) {
                Log.e(TAG, "Unzip error");
                return -1;
            }

            // A negative count from read marks end of stream; a zero count just loops again.
            if (r < 0) break;
            s += r;
        } while (true);
        return s;
    }

    /**
     * Maps each requested permission with an exact string match to one bit of permissionsFlag.
     * Unlisted permissions are ignored, repeated ones are harmless because bits are ORed, and a
     * null array leaves the flags unchanged.
     */
    private void getApkPermissions(String[] reqPermission, ApkInfo appInfo) {
        String requestPerm;

        if (reqPermission != null) {
            for (int j = 0; j < reqPermission.length; j++) {
                requestPerm = reqPermission[j];
                switch (requestPerm) {
                    case "android.permission.ACCOUNT_MANAGER":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_ACCOUNT_MANAGER;
                        break;
                    case "com.android.voicemail.permission.ADD_VOICEMAIL":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_ADD_VOICEMAIL;
                        break;
                    case "android.permission.ANSWER_PHONE_CALLS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_ANSWER_PHONE_CALLS;
                        break;
                    case "android.permission.BODY_SENSORS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_BODY_SENSORS;
                        break;
                    case "android.permission.CALL_PRIVILEGED":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_CALL_PRIVILEGED;
                        break;
                    case "android.permission.GET_ACCOUNTS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_GET_ACCOUNTS;
                        break;
                    case "android.permission.GET_ACCOUNTS_PRIVILEGED":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_GET_ACCOUNTS_PRIVILEGED;
                        break;
                    case "android.permission.GLOBAL_SEARCH":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_GLOBAL_SEARCH;
                        break;
                    case "android.permission.PACKAGE_USAGE_STATS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_PACKAGE_USAGE_STATS;
                        break;
                    case "android.permission.PROCESS_OUTGOING_CALLS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_PROCESS_OUTGOING_CALLS;
                        break;
                    case "android.permission.READ_CALENDAR":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_CALENDAR;
                        break;
                    case "android.permission.READ_CALL_LOG":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_CALL_LOG;
                        break;
                    case "android.permission.READ_PHONE_NUMBERS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_PHONE_NUMBERS;
                        break;
                    case "android.permission.READ_SYNC_SETTINGS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_SYNC_SETTINGS;
                        break;
                    case "android.permission.READ_SYNC_STATS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_SYNC_STATS;
                        break;
                    case "com.android.voicemail.permission.READ_VOICEMAIL":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_VOICEMAIL;
                        break;
                    case "com.android.alarm.permission.SET_ALARM":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_SET_ALARM;
                        break;
                    case "android.permission.SET_WALLPAPER":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_SET_WALLPAPER;
                        break;
                    case "android.permission.SET_WALLPAPER_HINTS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_SET_WALLPAPER_HINTS;
                        break;
                    case "android.permission.WRITE_CALENDAR":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_WRITE_CALENDAR;
                        break;
                    case "android.permission.WRITE_CONTACTS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_WRITE_CONTACTS;
                        break;
                    case "android.permission.WRITE_SYNC_SETTINGS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_WRITE_SYNC_SETTINGS;
                        break;
                    case "com.android.browser.permission.READ_HISTORY_BOOKMARKS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_READ_HISTORY_BOOKMARKS;
                        break;
                    case "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS":
                        appInfo.permissionsFlag |= ApkInfo.FLAG_PERM_WRITE_HISTORY_BOOKMARKS;
                        break;
                }
            }
        }
    }

    /**
     * Turns the manifest feature list into featureFlag bits and records the GLES major version;
     * null or empty arrays change nothing.
     */
    private void getApkFeatures(FeatureInfo[] reqFeat, ApkInfo appInfo)
    {
        FeatureInfo fInfo;
        if (reqFeat != null) {
            if (reqFeat.length > 0) {
                for ( int j = 0; j < reqFeat.length; j++ ) {
                    fInfo = reqFeat[j];
                    // The nameless FeatureInfo entry carries the OpenGL ES requirement rather than
                    // a named hardware feature.
                    if (fInfo.name == null) {
                        // reqGlEsVersion keeps the major version in its upper 16 bits, so
                        // 0x00030000 becomes 3 and sets FLAG_GLES_V3; other majors are stored with
                        // no flag, and a later nameless entry overwrites the value.
                        appInfo.glesVersion = fInfo.reqGlEsVersion >> 16;
                        switch (appInfo.glesVersion) {
                            case 2: appInfo.featureFlag |= ApkInfo.FLAG_GLES_V2;
                                break;
                            case 3: appInfo.featureFlag |= ApkInfo.FLAG_GLES_V3;
                                break;
                        }
                    } else {
                        switch (fInfo.name) {
                            case "android.hardware.sensor.accelerometer":
                                appInfo.featureFlag |= ApkInfo.FLAG_ACCLMETER;
                                break;
                            case "android.hardware.touchscreen.multitouch":
                                appInfo.featureFlag |= ApkInfo.FLAG_MULTITOUCH;
                                break;
                            case "android.hardware.camera":
                                appInfo.featureFlag |= ApkInfo.FLAG_CAMERA;
                                break;
                            case "android.hardware.bluetooth":
                                appInfo.featureFlag |= ApkInfo.FLAG_BLUETOOTH;
                                break;
                            case "android.hardware.gamepad":
                                appInfo.featureFlag |= ApkInfo.FLAG_GAMEPAD;
                                break;
                            case "android.hardware.nfc":
                                appInfo.featureFlag |= ApkInfo.FLAG_NFC;
                                break;
                            case "android.hardware.sensor.stepcounter":
                                appInfo.featureFlag |= ApkInfo.FLAG_STEP_COUNTER;
                                break;
                            case "android.hardware.sensor.stepdetector":
                                appInfo.featureFlag |= ApkInfo.FLAG_STEP_DETECTOR;
                                break;
                        }
                    }
                }
           }
        }
    }

    /* All lib/ assets/ res/ r/ files will be considered for parsing */
    private int processApkFiles(ApplicationInfo aInfo, ApkInfo appInfo) {
        // Walks every archive entry once, summing total, lib, asset and res sizes and counts,
        // adding per-extension sizes and keyword hits from file names. Returns 0 on success and -1
        // on any failure, in which case the size fields of appInfo are not written.
        long assetCount = 0;
        long assetSize = 0;
        long resCount = 0;
        long resSize = 0;
        long libCount = 0;
        long libSize = 0;
        long totalSize = 0;

        // try-with-resources closes the archive on both the normal and the exception path.
        try (ZipFile zipIS = new ZipFile(aInfo.publicSourceDir)) {
            for (Enumeration<? extends ZipEntry> entries = zipIS.entries();
                                        entries.hasMoreElements();) {
                long fileSize;
                String fType;

                ZipEntry zEntry = entries.nextElement();
                fileSize = zEntry.getSize();
                // Prefixing the source path lets the ".apk/lib/" style checks below match the
                // archive's top-level folders, and lowercasing makes every match case-insensitive.
                String fName = (aInfo.publicSourceDir + File.separator + zEntry.getName()).toLowerCase();
                // getSize() is -1 when the size is unknown, and such entries are measured by
                // reading their stream. An entry whose read fails ends the scan with -1.
                if (fileSize > 0) {
                    totalSize += fileSize;
                } else {
                    fileSize = getFileSize(zipIS.getInputStream(zEntry));
                    if (fileSize == -1) {
                        return -1;
                    }
                    totalSize += fileSize;
                }
                // Text after the last dot; a name with no dot gives the whole path, since
                // lastIndexOf returns -1 and the substring starts at 0.
                fType = fName.substring(fName.lastIndexOf(".") + 1);
                // Only extensions already present as keys in fileTypeSize are counted; sizes are
                // added as int.
                for (String f: appInfo.fileTypeSize.keySet()) {
                    if (f.equals(fType)) {
                        appInfo.fileTypeSize.put(f, appInfo.fileTypeSize.get(f) + (int)fileSize);
                    }
                }
                // Bare file name after the last slash, for example "lib/arm64-v8a/libunity.so"
                // gives "libunity.so", which tokenizes to ["libunity","so"].
                String fileName = fName.substring(fName.lastIndexOf("/") + 1);
                /* Update the file list categorically and list of tokens */
                StringTokenizer fileNameTok = new StringTokenizer(fileName, "._");
                String[] fileNameTokArr = strTokenizerToArr(fileNameTok);
                /* No and Size of Library in the apk */
                if (fName.contains(".apk" + File.separator + "lib" + File.separator)) {
                    wordCount(fileNameTokArr, appInfo.gameWordFile);
                    wordCount(fileNameTokArr, appInfo.appWordFile);
                    wordCount(fileNameTokArr, appInfo.benchWordFile);
                    wordCount(fileNameTokArr, appInfo.browserWordFile);
                    libCount++;
                    libSize += fileSize;
                    // Engine and library detection matches the whole lowercased file name exactly,
                    // so a renamed or versioned library sets no bit.
                    switch (fileName) {
                        case "libopenal.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_OPENAL;
                            break;
                        }
                        case "libfmod.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_FMOD;
                            break;
                        }
                        case "game.so": {
                            appInfo.libFlag |= (1 << 2);
                            break;
                        }
                        case "libgame.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_GAME;
                            break;
                        }
                        case "libunity.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_UNITY;
                            break;
                        }
                        case "libue4.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_UE4;
                            break;
                        }
                        case "libmono.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_MONO;
                            break;
                        }
                        case "libgodot_android.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_GODOT;
                            break;
                        }
                        case "libgdx.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_GDX;
                            break;
                        }
                        case "liblove.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_LOVE;
                            break;
                        }
                        case "libcorona.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_CORONA;
                            break;
                        }
                        case "libcocos2dcpp.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_COCOS2DCPP;
                            break;
                        }
                        case "libcocos2dlua.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_COCOS2DLUA;
                            break;
                        }
                        case "libyoyo.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_YOYO;
                            break;
                        }
                        case "libnetflixss_jni.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_NETFLIX;
                            break;
                        }
                        case "libsysoptimizer.so": {
                            appInfo.libFlag |= ApkInfo.FLAG_LIB_SYSOPTIMIZER;
                            break;
                        }
                     }
                }
                /* AssetAPK Count */
                /* ASSET Size */
                if (fName.contains(".apk" + File.separator + "assets" + File.separator)){
                    wordCount(fileNameTokArr, appInfo.gameWordFile);
                    wordCount(fileNameTokArr, appInfo.appWordFile);
                    wordCount(fileNameTokArr, appInfo.benchWordFile);
                    wordCount(fileNameTokArr, appInfo.browserWordFile);
                    assetCount++;
                    assetSize += fileSize;
                }
                /* res/drawable */
                /* RES/Layout Size */
               if (fName.contains(".apk" + File.separator + "res" + File.separator) || fName.contains(".apk" + File.separator + "r" + File.separator)){
                    wordCount(fileNameTokArr, appInfo.gameWordFile);
                    wordCount(fileNameTokArr, appInfo.appWordFile);
                    wordCount(fileNameTokArr, appInfo.benchWordFile);
                    wordCount(fileNameTokArr, appInfo.browserWordFile);
                    resCount++;
                    resSize += fileSize;
                }
            }
        } catch (Exception e) {
            // Any exception, including a bad archive path, ends the scan with -1, and the word
            // counts gathered so far stay in appInfo.
            e.printStackTrace();
            return -1;
        }

        /* Fill the updates into the apkInfo Object */
        // Byte totals are stored in MiB: 5,242,880 bytes gives 5.0.
        appInfo.totalSize = (float)totalSize/HeavyGame.SCALING_FACTOR;
        appInfo.assetCount = assetCount;
        appInfo.assetSize = (float)assetSize/HeavyGame.SCALING_FACTOR;
        appInfo.resCount = resCount;
        appInfo.resSize = (float)resSize/HeavyGame.SCALING_FACTOR;
        appInfo.libCount = libCount;
        appInfo.libSize = (float)libSize/HeavyGame.SCALING_FACTOR;
        return 0;
    }

    /**
     * Fills appInfo from the package manager and the archive, then classifies it. Returns 0 when
     * the package cannot be looked up or its files cannot be processed, otherwise whatever
     * classifyWorkload returns.
     */
    private int queryApkInfo(PackageManager pm, ApplicationInfo aInfo, ApkInfo appInfo) {
        PackageInfo pInfo = null;
        String pkgname = aInfo.packageName;

        try {
            // GET_PERMISSIONS and GET_CONFIGURATIONS are what fill requestedPermissions and
            // reqFeatures, which are read below.
            pInfo = pm.getPackageInfo(aInfo.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS
                    | PackageManager.GET_CONFIGURATIONS);
        /* Get all required details */
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager.NameNotFoundException " + e);
            e.printStackTrace();
            // 0 is the shared "undecided" result; callers send no type hint for it.
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected Exception " + e);
            return 0;
        }

        /* Update all the necessary Information from the package */
        appInfo.appName = new String((String) aInfo.loadLabel(pm));

        checkApplicationFlag(aInfo, appInfo);
        File file = new File(aInfo.publicSourceDir);
        // Size of the archive file in MiB; File.length gives 0 for a missing file.
        appInfo.apkSize = (float)file.length()/HeavyGame.SCALING_FACTOR;
        // activityCnt is only set when activities exist, so the loop below runs zero times for a
        // package without them.
        if (pInfo.activities != null)
            appInfo.activityCnt = pInfo.activities.length;
        int i;
        String actName = null;
        StringTokenizer actNameTok = null;
        /* Look for activity name intents to get the application type */
        for (i = 0; i < appInfo.activityCnt; i++) {
            // Activity names and the package name feed the *WordActivity maps, while archive file
            // names feed the *WordFile maps.
            actName = pInfo.activities[i].name.toLowerCase();
            actNameTok = new StringTokenizer(actName, "._");
            String[] actNameTokArr = strTokenizerToArr(actNameTok);
            wordCount(actNameTokArr, appInfo.gameWordActivity);
            wordCount(actNameTokArr, appInfo.appWordActivity);
            wordCount(actNameTokArr, appInfo.benchWordActivity);
            wordCount(actNameTokArr, appInfo.browserWordActivity);
            wordCount(actNameTokArr, appInfo.videoWordActivity);
        }

        /* Check package permissions */
        getApkPermissions(pInfo.requestedPermissions, appInfo);
        /* Check app features as mentioned in the AndroidManifest */
        getApkFeatures(pInfo.reqFeatures, appInfo);
        /* Perform Token parsing on Package name to look for key words */
        String pkgnameLwrCase = pkgname.toLowerCase();
        // For example "com.example.racinggame" splits into ["com","example","racinggame"], and
        // "game" then scores one hit.
        StringTokenizer pkgnameLwrCaseTok = new StringTokenizer(pkgnameLwrCase, "._");
        /* Scan the package name tokens for App specific keywords */
        String[] pkgnameLwrCaseTokArr = strTokenizerToArr(pkgnameLwrCaseTok);
        wordCount(pkgnameLwrCaseTokArr, appInfo.gameWordActivity);
        wordCount(pkgnameLwrCaseTokArr, appInfo.appWordActivity);
        wordCount(pkgnameLwrCaseTokArr, appInfo.benchWordActivity);
        wordCount(pkgnameLwrCaseTokArr, appInfo.browserWordActivity);
        wordCount(pkgnameLwrCaseTokArr, appInfo.videoWordActivity);

        // Archive processing must finish before classification, because it fills the size and lib
        // fields the classifier reads.
        if (processApkFiles(aInfo, appInfo) == -1) {
            return 0;
        }
        return (mWLCInterpreterWrapper.classifyWorkload(appInfo));
    }

    /**
     * Sends the type hint for a package. REMOVE_APP sends only appType, ADD_APP also sets bit
     * 0x1000000, so ADD_APP with type 2 sends 0x1000002, and other actions send appType alone.
     */
    private void sendApkInfo(String pkgname, int appType, int action) {
        int final_type = 0;
        switch (action) {
            case WLCService.WLCServiceAction.REMOVE_APP:
                break;
            /* Mark the hint as a run action */
            case WLCService.WLCServiceAction.ADD_APP: final_type |= 0x1000000;
                break;
        }

        final_type |= appType;
        if (mPerfBoost != null) {
            mPerfBoost.perfHint(VENDOR_HINT_WORKLOAD_TYPE, pkgname, -1, final_type);
        }
    }

    /**
     * For games on devices with engine info enabled, adds one engine bit from the library flags;
     * Unity wins when both Unity and UE4 libraries are present.
     */
    private int updateGameAttrs(int appType, ApkInfo appInfo) {
        if (!mEngineInfoSupport) {
            return appType;
        }
        /* get game attr */
        if ((appInfo.libFlag & ApkInfo.FLAG_LIB_UNITY) != 0) {
            // A game (2) with libunity.so becomes 2 | 64 = 66.
            appType |= GameAttr.UNITY_ENGINE_ATR;
        } else if ((appInfo.libFlag & ApkInfo.FLAG_LIB_UE4) != 0) {
            appType |= GameAttr.UE_ENGINE_ATR;
        }

        return appType;
    }

    /**
     * Only the exact GAME value gets attributes; a value that already has other bits set falls to
     * default and is returned unchanged.
     */
    private int updateApkAttrs(int appType, ApkInfo appInfo) {
        switch (appType) {
            case GAME: appType = updateGameAttrs(appType, appInfo);
                break;
            default:
                break;
        }
        return appType;
    }

    /* Installed apps through the package service's binder when LocalPM can reach it */
    private List<ApplicationInfo> getInstalledApps(PackageManager pkgMgr) {
        // Prefers the list from LocalPM for the current user, and uses the PackageManager list
        // only when no instance is available; both ask for metadata.
        LocalPM localPM = LocalPM.getInstance();
        if (localPM != null) {
            return localPM.getInstalledApps(PackageManager.GET_META_DATA, UserHandle.myUserId());
        }
        return pkgMgr.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    /* Scan only one apk */
    public int ScanApp(PackageManager pkgMgr, String pkgname, int action) {
        // Scans one package. REMOVE_APP sends a zero-type hint and clears its database row without
        // any lookup. Otherwise the first matching package is classified, hinted when decided, and
        // seeded in the database. Returns -1 only when no installed package has that name.
        int rc, appTyp;
        List<ApplicationInfo> packageList = getInstalledApps(pkgMgr);
        ApkInfo appInfo = new ApkInfo();
        boolean found = false;

        // The installed list is already fetched before this check, even though the removal path
        // does not use it.
        if (action == WLCService.WLCServiceAction.REMOVE_APP) {
            sendApkInfo(pkgname, 0, action);
            /* clean an entry from the db */
            clearHeavyGameDb(pkgname);
            return 0;
        }

        for (ApplicationInfo aInfo : packageList) {
            if (aInfo.packageName.equals(pkgname)) {
                found = true;
                appInfo.packageName = new String (aInfo.packageName);
                rc = queryApkInfo(pkgMgr, aInfo, appInfo);
                appTyp = rc;
                // An undecided package still gets a database row, seeded with type 0 so it is
                // weighted as a non-game.
                if (rc == 0) {
                    Log.e(TAG, "Failed to decide the app type for " + pkgname);
                } else {
                    rc = updateApkAttrs(rc, appInfo);
                    sendApkInfo(aInfo.packageName, rc, action);
                }
                initADEDb(aInfo.packageName, appInfo, pkgMgr, appTyp);
                break;
            }
        }

        if (!found) {
            Log.e(TAG, "no application exists with this name : " + pkgname);
            return -1;
        }

        return 0;
    }

    /**
     * Classifies packages at indices start up to, but not including, min(end, maxSize) of
     * mPackageList. Each scanning thread calls it on its own range, so the ranges must not
     * overlap.
     */
    public void scannerFunc(int start, int end, int maxSize) {
        int rc = 0;
        int appTyp = 0;
        ApplicationInfo aInfo;

        if (end > maxSize) {
            end = maxSize;
        }

        for (int i = start; i < end; i++) {
            aInfo = mPackageList.get(i);
            // Packages without a launcher entry are skipped entirely: no hint and no database row.
            Intent launchIntent = mPkgMgr.getLaunchIntentForPackage(aInfo.packageName);
            if (launchIntent == null)
               continue;
            ApkInfo appInfo = new ApkInfo();
            rc = queryApkInfo(mPkgMgr, aInfo, appInfo);
            appTyp = rc;
            // Negative results are treated like 0 here, while ScanApp only checks for 0.
            if (rc <= 0) {
                Log.e(TAG, "Cound't decide the app type for " + aInfo.packageName);
            } else {
                rc = updateApkAttrs(rc, appInfo);
                sendApkInfo(aInfo.packageName, rc, WLCService.WLCServiceAction.ADD_APP);
            }
            // Every launchable package gets a row, typed with the raw classifier result before
            // engine bits are added.
            initADEDb(aInfo.packageName, appInfo, mPkgMgr, appTyp);
        }
    }

    /**
     * Runnable that scans one fixed index range on a worker thread.
     */
    private class Scanner implements Runnable {
        int mStart;
        int mEnd;
        int mMaxSize;

        public Scanner(int start, int end, int maxSize) {
            mStart = start;
            mEnd = end;
            mMaxSize = maxSize;
        }

        @Override
        public void run() {
            // A range ending past the list is dropped instead of clipped; the ranges built in
            // ScanAllApps never end past size.
            if (mEnd > mMaxSize)
                return;
            scannerFunc(mStart, mEnd, mMaxSize);
        }
    }

    /* Scan all apks */
    public void ScanAllApps(PackageManager pkgMgr) {
        // Scans every installed package, optionally pinning the thread and splitting the list
        // across up to mMaxNoThread threads. Returns only after all threads have joined.
        boolean setAffinity = false;
        int noOfThread = 1;

        mPkgMgr = pkgMgr;
        if (mPerfBoost != null) {
            // Thread count from the property is clamped to 1..mMaxNoThread, so 0 becomes 1 and 20
            // becomes 8.
            setAffinity = Boolean.parseBoolean(mPerfBoost.perfGetProp("ro.vendor.qti.set_wlc_affinity", "false"));
            noOfThread = Integer.parseInt(mPerfBoost.perfGetProp("ro.vendor.qti.set_wlc_thread_count", "1"));
            noOfThread = (noOfThread > 0) ? noOfThread : 1;
            noOfThread = (noOfThread <= mMaxNoThread) ? noOfThread : mMaxNoThread;
        }

        if (setAffinity) {
            int rc = mWLCInterpreterWrapper.setAffinity();
            if (rc < 0) {
                Log.e(TAG, "Affining thread to little failed");
            }
        }

        // The list is stored in the field before any thread starts, so workers see it fully built.
        mPackageList = getInstalledApps(pkgMgr);
        int size = mPackageList.size();
        // With no more packages than threads, batches would be empty or single, so the scan runs
        // on one thread.
        if (size <= noOfThread) {
            noOfThread = 1;
        }

        /* Use a single thread when only one is configured or the package list is small */
        if (noOfThread == 1) {
            scannerFunc(0, size, size);
        } else {
            // One fewer worker than the thread count, because the calling thread scans the last
            // batch itself.
            Thread[] thrd = new Thread[noOfThread - 1];
            // For example, 10 packages and 3 threads give batchSize 3: workers scan 0..2 and 3..5,
            // and the caller scans 6..9, taking the remainder.
            int batchSize = size / noOfThread;
            int prevIdx = 0;
            int nextIdx = 0;

            for (int i = 0; i < (noOfThread - 1); i++) {
                nextIdx = prevIdx + batchSize;
                thrd[i] = new Thread(new Scanner(prevIdx, nextIdx, size));
                thrd[i].setName("wlc_thread_" + i);
                thrd[i].start();
                prevIdx = nextIdx;
            }

            Thread.currentThread().setName("wlc_thread_p");
            // The caller's batch starts where the last worker stops and runs to size, so no index
            // is skipped or scanned twice.
            scannerFunc(prevIdx, size, size);

            //Join all the threads
            for (Thread t : thrd) {
                // A failed join is only logged; the loop goes on to the remaining threads.
                try {
                    t.join();
                } catch (Exception e) {
                    Log.e(TAG, "Error joining thread" + t.getName());
                }
            }
        }
    }

    /* Base modeling weights */
    public class HeavyGame {
        /**
         * Game weight bands: a weight above MID_WEIGHT is very heavy, and one from LOW_WEIGHT to
         * MID_WEIGHT is medium.
         */
        static final double MID_WEIGHT = 6.0;
        static final double LOW_WEIGHT= 1.0;
        /**
         * Storage and lib divisors: sizes are in MiB, so every 500 MiB of storage adds STWEIGHT,
         * and every 10 libs or 50 MiB of libs adds LIBWEIGHT.
         */
        static final int LCNORMALISE = 10;
        static final int LSNORMALISE = 50;
        static final int STNORMALISE = 500;
        /**
         * Bytes per MiB; every byte total is divided by this before weighting.
         */
        static final int SCALING_FACTOR = 1024 * 1024;
        static final int STWEIGHT = 1;
        static final double LIBWEIGHT = 0.2;
        /**
         * Launch counts above LAUNCH_TH and below LAUNCH_PERIODICITY only increment the counter,
         * and reaching the period restarts the cycle.
         */
        static final int LAUNCH_PERIODICITY = 50;
        static final int LIGHT = 0;
        static final int MEDIUM = 1;
        static final int VERYHEAVY = 2;
        static final int FIRST_LAUNCH = 0;
        static final int LAUNCH_TH = 3;
    }

    /* App buckets */
    public class AppClassifier {
        /**
         * App heaviness buckets; only buckets above APP_WEIGHT_LIGHT produce a hint.
         */
        static final int APP_WEIGHT_LIGHT = 0;
        static final int APP_WEIGHT_MOD = 1;
        static final int APP_WEIGHT_HEAVY = 2;
        static final int APP_WEIGHT_VERY_HEAVY = 3;
        /**
         * Raw MiB thresholds for non-game weights: 10 for moderate, 100 for heavy, 300 for very
         * heavy.
         */
        static final int APP_MOD_WEIGHT_TH_SUBSEQ_LAUNCH = 10;
        static final int APP_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH = 100;
        static final int APP_VERY_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH = 300;
        /**
         * Initial lib-only weight above which a first launch is rated moderate.
         */
        static final double APP_LIGHT_WEIGHT_TH_INIT_WEIGHT = 0.2;
    }

    public class GameAttr {
        static final int ATTR_BIT_WIDTH = 6;
        /**
         * Engine attributes occupy bits 6 to 11: 63 << 6 = 0xFC0, above the low bits used for the
         * app type.
         */
        static final int MAX_ENGINE_ATR = (((1 << ATTR_BIT_WIDTH) - 1) << ATTR_BIT_WIDTH);
        static final int UNKNOWN_ENGINE_ATR = 0;
        static final int UNITY_ENGINE_ATR = (1 << 6);
        static final int UE_ENGINE_ATR = (1 << 7);
    }

    /**
     * Maps a game weight to a heaviness level: 7.0 gives VERYHEAVY, 3.0 gives MEDIUM, and 0.5
     * stays 0.
     */
    private int computeWeightForGame(double weight) {
        int type = 0;

        if (weight > HeavyGame.MID_WEIGHT) {
            type = HeavyGame.VERYHEAVY;
        } else if (weight >= HeavyGame.LOW_WEIGHT && weight <= HeavyGame.MID_WEIGHT) {
            type = HeavyGame.MEDIUM;
        }

        return type;
    }

    /**
     * Maps a non-game weight to a bucket; later threshold checks override the first-launch rule.
     */
    private int computeWeightForApps(double launch, double weight, double initWeight) {
        int type = AppClassifier.APP_WEIGHT_LIGHT;

        // Launch 0 with an initial weight of 0.4 is moderate even when the total weight is small.
        if (launch == HeavyGame.FIRST_LAUNCH && initWeight > AppClassifier.APP_LIGHT_WEIGHT_TH_INIT_WEIGHT) {
            type = AppClassifier.APP_WEIGHT_MOD;
        }
        // A weight below 10 keeps the first-launch result, so launch 0, initWeight 0.4 and weight
        // 5 give moderate, while weight 150 gives heavy.
        if (weight >= AppClassifier.APP_MOD_WEIGHT_TH_SUBSEQ_LAUNCH && weight < AppClassifier.APP_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH) {
            type = AppClassifier.APP_WEIGHT_MOD;
        } else if (weight >= AppClassifier.APP_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH && weight < AppClassifier.APP_VERY_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH) {
            type = AppClassifier.APP_WEIGHT_HEAVY;
        } else if (weight >= AppClassifier.APP_VERY_HEAVY_WEIGHT_TH_SUBSEQ_LAUNCH) {
            type = AppClassifier.APP_WEIGHT_VERY_HEAVY;
        }
        return type;
    }

    /**
     * Chooses the game or app bucket rules by app_typ, then sends the heavy-workload hint with the
     * bucket as its level.
     */
    public void sendWeightInfo(String pkg, double weight, int app_typ, double launch, double initWeight) {
        int type = AppClassifier.APP_WEIGHT_LIGHT;

        if (app_typ == GAME) {
            type = computeWeightForGame(weight);
        } else {
            type = computeWeightForApps(launch, weight, initWeight);
        }

        // Light results send nothing, so a package that later becomes light gets no new hint.
        if (mPerfBoost != null && type > AppClassifier.APP_WEIGHT_LIGHT) {
            mPerfBoost.perfHint(VENDOR_HINT_WORKLOAD_HEAVY, pkg, type, 0);
        }
    }

    /**
     * Returns false for a game that is already above MID_WEIGHT or at its first launch. In the
     * first-launch case it also moves the stored count to 1, keeping totalWeight, so the next call
     * can compute.
     */
    private boolean shouldCompute(String pkg_name, int app_typ, double launch, double totalWeight) {
        if (app_typ == GAME) {
            if (totalWeight > HeavyGame.MID_WEIGHT || launch == HeavyGame.FIRST_LAUNCH) {
                if (launch == HeavyGame.FIRST_LAUNCH) {
                    /* Update count */
                    mWLCdb.updateData(pkg_name, launch + 1, totalWeight);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Adds current storage usage to the stored initial weight, sends a heaviness hint and stores
     * the new count and weight. Counts 0 to 3 compute, 4 to 49 only increment, and 50 restarts at
     * 0, so recomputing happens in bursts every 50 calls.
     */
    public void GetAppWeight(PackageManager pkgManager, String pkg_name, int app_typ) {
        double initWeight;
        double count;
        double totalWeight;
        double tAppBytes;
        double tDataBytes;
        double tCacheBytes;
        if (mWLCdb == null)
            return;

        ArrayList<Double> values = mWLCdb.getData(pkg_name);
        // A missing row or any negative stored value stops the update without writing.
        if (values.isEmpty() || !values.isEmpty() && (values.get(0) < 0 || values.get(1) < 0 || values.get(2) < 0)) {
            return;
        }
        initWeight = values.get(1);
        count = values.get(0);
        totalWeight = values.get(2);

        // Games stop here on their first call and once their weight passes MID_WEIGHT, after which
        // their count no longer advances.
        if (!shouldCompute(pkg_name, app_typ, count, totalWeight)) {
            return;
        }

        if (count > HeavyGame.LAUNCH_TH && count < HeavyGame.LAUNCH_PERIODICITY) {
            mWLCdb.updateData(pkg_name, count + 1, totalWeight);
            return;
        }

        // Resetting to FIRST_LAUNCH lets the first-launch rule in computeWeightForApps apply again
        // and stores a count of 1 afterward.
        if (count >= HeavyGame.LAUNCH_PERIODICITY) {
            count = HeavyGame.FIRST_LAUNCH;
        }

        try {
            PackageInfo pkg = pkgManager.getPackageInfo(pkg_name, PackageManager.GET_SIGNATURES);
            if (pkg == null) {
                Log.e(TAG, "Pkg is null in GetAppWeight for " + pkg_name);
                return;
            }

            if (mStorageStatsManager == null) {
                return;
            }
            // Storage totals are per uid and volume, so packages sharing a uid share these
            // numbers.
            StorageStats storageStats = mStorageStatsManager.queryStatsForUid(pkg.applicationInfo.storageUuid,
                    pkg.applicationInfo.uid);
            if (storageStats == null) {
                return;
            }
            // long divided by int truncates to whole MiB before the double conversion, so 5.5 MiB
            // counts as 5.
            tAppBytes = storageStats.getAppBytes() / HeavyGame.SCALING_FACTOR;
            tDataBytes = storageStats.getDataBytes() / HeavyGame.SCALING_FACTOR;
            tCacheBytes = storageStats.getCacheBytes() / HeavyGame.SCALING_FACTOR;
            // Lib terms are passed as 0 here because initWeight, seeded by initADEDb, already
            // holds the lib-based part.
            double weight = safeAdd(initWeight, calculateWeight(tAppBytes, tDataBytes, tCacheBytes, 0, 0, app_typ));
            // The hint uses the count before it is incremented, so a reset cycle is judged as a
            // first launch.
            sendWeightInfo(pkg_name, weight, app_typ, count, initWeight);
            count += 1;
            mWLCdb.updateData(pkg_name, count, weight);
        } catch (Exception e) {
            Log.e(TAG, "Exception found for " + pkg_name + ", exception: " + e);
        }
    }

    /**
     * Removes the package's row if present; a missing row or a null database does nothing.
     */
    public void clearHeavyGameDb(String pkgname) {
        if (mWLCdb == null) {
            return;
        }
        if (mWLCdb.containsData(pkgname)) {
            mWLCdb.deleteData(pkgname);
        }
    }

    /**
     * Adds two doubles, returning 0.0 instead of a sum above Double.MAX_VALUE when val2 is
     * positive; when val2 is not positive, a val1 below Double.MIN_VALUE minus val2 also gives
     * 0.0.
     */
    public double safeAdd(double val1, double val2) {
        if (val2 > 0) {
            if (val1 > (Double.MAX_VALUE - val2)) {
                return 0.0;
            }
        } else {
            if (val1 < (Double.MIN_VALUE - val2)) {
                return 0.0;
            }
        }
        return (val1 + val2);
    }

    /**
     * Routes to the game or app formula; all sizes are expected in MiB.
     */
    public double calculateWeight(double tAppBytes, double tDataBytes, double tCacheBytes,
            double libsize, double libcount, int app_typ) {
        if (app_typ == GAME) {
            return calculateGameWeight(tAppBytes, tDataBytes, tCacheBytes, libsize, libcount);
        }
        return calculateAppWeight(tAppBytes, tDataBytes, tCacheBytes, libsize, libcount);
    }

    /* Data bucket denodes user created data and dataWeight is derived from that */
    public double calculateGameWeight(double tAppBytes, double tDataBytes, double tCacheBytes,
            double libsize, double libcount) {
        double dataWeight;
        double totBytes;

        // Data bytes count twice: once alone and once inside the total. For example, data 1200,
        // app 800 and cache 0 give 2 + 4 = 6; 25 libs and 120 MiB of libs add 0.4 + 0.4, for 6.8
        // in all.
        totBytes = safeAdd(tAppBytes, (safeAdd(tDataBytes, tCacheBytes)));
        dataWeight = safeAdd(Math.floor(tDataBytes / HeavyGame.STNORMALISE) * HeavyGame.STWEIGHT,
                       safeAdd(Math.floor(totBytes / HeavyGame.STNORMALISE) * HeavyGame.STWEIGHT,
                       (safeAdd(Math.floor(libcount / HeavyGame.LCNORMALISE) * HeavyGame.LIBWEIGHT,
                            Math.floor(libsize / HeavyGame.LSNORMALISE) * HeavyGame.LIBWEIGHT))));
        return dataWeight;
    }

    public double calculateAppWeight(double tAppBytes, double tDataBytes, double tCacheBytes,
            double libsize, double libcount) {
        double weight = 0;
        double totBytes;

        // Non-game weight is the raw MiB total plus the floored lib terms, so 150 MiB of storage
        // with small libs lands in the heavy bucket.
        totBytes = safeAdd(tAppBytes, (safeAdd(tDataBytes, tCacheBytes)));
        weight = safeAdd(totBytes, (safeAdd(Math.floor(libcount / HeavyGame.LCNORMALISE) * HeavyGame.LIBWEIGHT,
                Math.floor(libsize / HeavyGame.LSNORMALISE) * HeavyGame.LIBWEIGHT)));
        return weight;
    }

    /**
     * Seeds the package's row with count 0, a lib-only weight and total 0, then runs a first
     * GetAppWeight pass at once. Called for each scanned package, including undecided ones.
     */
    public void initADEDb(String pkgname, ApkInfo appInfo, PackageManager pkgMgr, int app_typ) {
        if (appInfo == null) {
            Log.e(TAG, "appInfo found null");
            return;
        }

        double libsize =  appInfo.libSize;
        double libcount = appInfo.libCount;
        double weight;
        double count = HeavyGame.FIRST_LAUNCH;
        double totalWeight = HeavyGame.FIRST_LAUNCH;

        // Storage is zero here, so only the libs count: 12 libs and 60 MiB of libs give
        // floor(1.2)*0.2 twice, an initial weight of 0.4.
        weight = calculateWeight(0, 0, 0, libsize, libcount, app_typ);

        if (mWLCdb != null) {
            mWLCdb.insertData(pkgname, count, weight, totalWeight);
        }

        // This first call sees count 0, so games only advance the count, while apps compute a
        // weight and may already get a moderate hint.
        GetAppWeight(pkgMgr, pkgname, app_typ);
    }
}
