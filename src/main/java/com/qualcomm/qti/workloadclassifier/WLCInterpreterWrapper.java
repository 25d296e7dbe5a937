/*
 * Classifies an app into a WorkloadType code from its ApkInfo by combining keyword rules with a
 * native model reached through JNI. classifyWorkload first applies prefilters: benchmark keywords
 * force APP and browser keywords force BROWSER. Otherwise it builds a 22-value scaled feature
 * vector and passes it to the native interpreter. It then replaces any non-GAME result with VIDEO
 * when the video-player rule matches. The constructor creates a native model and an interpreter
 * over it, and close() hands both handles to native deletion and zeroes them, so classification
 * belongs between construction and close.
 */
package com.qualcomm.qti.workloadclassifier;

import android.util.Log;

// Expose the classifier via JNI
public class WLCInterpreterWrapper implements AutoCloseable {
  /**
   * UNKNOWN from prefilterWorkload means no rule fired and the model decides.
   */
  static class WorkloadType {
    static final int
        UNKNOWN = 0,
        APP = 1,
        GAME = 2,
        BROWSER = 3,
        VIDEO = 5;
  }

  /**
   * One divisor per feature, in the order preprocessFeatures fills feats; its length must equal
   * NUM_FEATURES. The nine flag-derived features at the end use divisors of 3 or 1.
   */
  private static final float[] INPUT_SCALING_FACTORS = {
    4308.229f, 1892f, 57109f, 4287.57f, 0.99520475f, 478.77765f,
    19764f, 88.05f, 0.99349016f, 473.99948f, 872f, 564.94495f, 0.96120644f,
    3f, 3f, 1f, 1f, 1f, 1f, 1f, 1f, 1f
  };

  /**
   * preprocessFeatures writes exactly this many values, so adding a feature means changing this
   * count and the scaling table together.
   */
  private static final int NUM_FEATURES = 22;
  private static final String TAG = "WLC-InterpreterWrapper";
  private long mModelHandle;
  private long mInterpreterHandle;

  static {
      // A failed load is only logged. The class still loads, and the first native call then throws
      // UnsatisfiedLinkError.
      try {
          System.loadLibrary("qti_workloadclassifiermodel");
      }catch(UnsatisfiedLinkError e){
          Log.e(TAG, "Error in loading " + e);
      }
  }

  /** Create an instance of the classifier */
  public WLCInterpreterWrapper() {
    mModelHandle = nativeCreateModel();
    // The interpreter is built over the model handle, so the model has to be created first.
    mInterpreterHandle = nativeCreateInterpreter(mModelHandle);
  }

  @Override
  public void close() {
    nativeDeleteInterpreter(mModelHandle, mInterpreterHandle);
    // After close, the fields hold 0, and a later classifyWorkload would pass 0 to native code.
    mModelHandle = 0;
    mInterpreterHandle = 0;
  }

  public int classifyWorkload(ApkInfo ai) {
      int prefiltered = prefilterWorkload(ai);
      // A prefilter hit returns without building features or calling the model.
      if (prefiltered != WorkloadType.UNKNOWN) return prefiltered;
      float[] modelInput = preprocessFeatures(ai);
      int ret = nativeClassifyWorkload(mInterpreterHandle, modelInput);
      // GAME from the model is never overridden. Any other result, including UNKNOWN, becomes
      // VIDEO when isVideoPlayer holds.
      if (ret != WorkloadType.GAME && isVideoPlayer(ai)) ret = WorkloadType.VIDEO;
      return ret;
  }

  public int setAffinity() {
    return nativeSetAffinity();
  }

  private boolean isBenchmark(ApkInfo ai) {
      // get() is unboxed, so the key must be present; ApkInfo seeds it with 0.
      int benchWord = ai.benchWordActivity.get("bench");
      return (benchWord > 0);
  }

  private boolean isBrowser(ApkInfo ai) {
      int actCount = ai.browserWordActivity.get("chromium");
      int fileCount = ai.browserWordFile.get("chromium");
      // Activity and file counts are added, so either source alone triggers BROWSER.
      return ((actCount+fileCount) > 0);
  }

  private boolean isVideoPlayer(ApkInfo ai) {
      int videoPlayWord = ai.videoWordActivity.get("videoplay");
      int shortVideoWord = ai.videoWordActivity.get("shortvideo");
      int videoPreviewWord = ai.videoWordActivity.get("videopreview");
      int videoSelectWord = ai.videoWordActivity.get("videoselect");
      int videoTakeWord = ai.videoWordActivity.get("takevideo");
      int testPlayWord = ai.videoWordActivity.get("testplay");
      boolean hasVideoPlateformLib = ((ai.libFlag & ApkInfo.FLAG_LIB_NETFLIX) != 0);
      boolean hasImproveLib = ((ai.libFlag & ApkInfo.FLAG_LIB_SYSOPTIMIZER) != 0);
      // Both halves must hold. First: videoplay and shortvideo present with no takevideo, or the
      // 0x4000 library bit. Second: videopreview and videoselect both present, or testplay, or the
      // 0x8000 library bit. Example: videoplay=2, shortvideo=1, takevideo=0, testplay=1 matches,
      // but the same counts with takevideo=1 and no 0x4000 bit do not.
      return ((videoPlayWord > 0 && shortVideoWord > 0 && videoTakeWord == 0 || hasVideoPlateformLib) && (videoPreviewWord > 0 && videoSelectWord > 0 || testPlayWord > 0 || hasImproveLib));
  }

  private int prefilterWorkload(ApkInfo ai) {
    // Benchmark keywords give APP only when the video rule fails. Otherwise the app goes on to the
    // browser check and the model.
    if (isBenchmark(ai) && !isVideoPlayer(ai)) return WorkloadType.APP;
    if (isBrowser(ai)) return WorkloadType.BROWSER;
    return WorkloadType.UNKNOWN;
  }

  /**
   * The order of writes fixes each feature's position and must match INPUT_SCALING_FACTORS.
   * Example: totalSize 100 and activityCnt 4 give feature 5 = 100 / 5 = 20 before scaling.
   */
  private float[] preprocessFeatures(ApkInfo ai) {
    float [] feats = new float[NUM_FEATURES];
    int i = 0;
    feats[i++] = ai.totalSize;
    feats[i++] = ai.activityCnt;
    feats[i++] = ai.assetCount;
    feats[i++] = ai.assetSize;
    feats[i++] = ai.assetSize / ai.totalSize;
    feats[i++] = ai.totalSize / (ai.activityCnt + 1);
    feats[i++] = ai.resCount;
    feats[i++] = ai.resSize;
    feats[i++] = ai.resSize / ai.totalSize;
    feats[i++] = ai.assetSize / (ai.activityCnt + 1);
    feats[i++] = ai.libCount;
    feats[i++] = ai.libSize;
    feats[i++] = ai.libSize / ai.totalSize;
    // number of known engine/library flags set (bits 0..13)
    float libFlagSum = 0;
    // A libFlag of 0x4011 counts 2, because 0x4000 is outside this sum.
    if ((ai.libFlag & ApkInfo.FLAG_LIB_OPENAL) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_FMOD) != 0) libFlagSum += 1;
    if ((ai.libFlag & 0x4) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_GAME) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_UNITY) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_UE4) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_MONO) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_GODOT) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_GDX) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_LOVE) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_CORONA) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_COCOS2DCPP) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_COCOS2DLUA) != 0) libFlagSum += 1;
    if ((ai.libFlag & ApkInfo.FLAG_LIB_YOYO) != 0) libFlagSum += 1;
    feats[i++] = libFlagSum;
    // [Multitouch, Accelerometer, GamePad]
    float hwFlagSum = (((ai.featureFlag & ApkInfo.FLAG_MULTITOUCH) != 0) ? 1f : 0f) +
            (((ai.featureFlag & ApkInfo.FLAG_ACCLMETER) != 0) ? 1f : 0f) +
            (((ai.featureFlag & ApkInfo.FLAG_GAMEPAD) != 0) ? 1f : 0f);
    // Ranges from 0 to 3.
    feats[i++] = hwFlagSum;
    feats[i++] = ((ai.featureFlag & ApkInfo.FLAG_CAMERA) != 0) ? 1f : 0f;
    float sensorFlagSum = (((ai.featureFlag & ApkInfo.FLAG_STEP_COUNTER) != 0) ? 1f : 0f) +
            (((ai.featureFlag & ApkInfo.FLAG_STEP_DETECTOR) != 0) ? 1f : 0f);
    // Ranges from 0 to 2.
    feats[i++] = sensorFlagSum;
    // bit0
    feats[i++] = (ApkInfo.FLAG_GMS_GAME & ai.featureFlag) != 0 ? 1f : 0f;
    // bit3
    feats[i++] = (ApkInfo.FLAG_GLES_V2 & ai.featureFlag) != 0 ? 1f : 0f;
    // bit12
    feats[i++] = (ApkInfo.FLAG_GLES_V3 & ai.featureFlag) != 0 ? 1f : 0f;
    // bit1
    feats[i++] = (ApkInfo.FLAG_IS_GAME & ai.featureFlag) != 0 ? 1f : 0f;
    // bit2
    feats[i++] = (ApkInfo.FLAG_LARGE_HEAP & ai.featureFlag) != 0 ? 1f : 0f;
    // normalize
    float[] modelInput = new float[NUM_FEATURES];
    // Each raw feature is divided by its fixed factor with no offset, so zero stays zero.
    for (int j = 0; j < feats.length; j++) {
      modelInput[j] = feats[j] / INPUT_SCALING_FACTORS[j];
    }
    return modelInput;
  }

  private static native long nativeCreateModel();
  private static native void nativeDeleteInterpreter(long modelHandle, long interpreterHandle);
  private static native long nativeCreateInterpreter(long modelHandle);
  private static native int nativeClassifyWorkload(long interpreterHandle, float[] modelInput);
  private static native int nativeSetAffinity();
}
