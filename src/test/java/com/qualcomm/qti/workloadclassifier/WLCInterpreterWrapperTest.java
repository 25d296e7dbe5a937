/*
 * Runs classifyWorkload on hand-filled ApkInfo records to pin down which activity words, file
 * words and library flags change the answer the model gives alone.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WLCInterpreterWrapperTest {
    /** An app with a game engine library, which the model alone calls a game. */
    private static ApkInfo engineApp() {
        ApkInfo ai = new ApkInfo();
        ai.totalSize = 10;
        ai.libFlag = ApkInfo.FLAG_LIB_UNITY;
        return ai;
    }

    private static ApkInfo videoPlayer(ApkInfo ai) {
        ai.videoWordActivity.put("videoplay", 1);
        ai.videoWordActivity.put("shortvideo", 1);
        ai.videoWordActivity.put("testplay", 1);
        return ai;
    }

    @Test
    public void prefilterAndVideoRuleDecideBeforeAndAfterTheModel() {
        try (WLCInterpreterWrapper wrapper = new WLCInterpreterWrapper()) {
            assertEquals(WLCInterpreterWrapper.WorkloadType.GAME, wrapper.classifyWorkload(engineApp()));

            ApkInfo bench = engineApp();
            bench.benchWordActivity.put("bench", 1);
            // A bench activity word turns the engine app into APP.
            assertEquals(WLCInterpreterWrapper.WorkloadType.APP, wrapper.classifyWorkload(bench));

            ApkInfo benchVideo = videoPlayer(new ApkInfo());
            benchVideo.benchWordActivity.put("bench", 1);
            // Video words win over a bench word.
            assertEquals(WLCInterpreterWrapper.WorkloadType.VIDEO, wrapper.classifyWorkload(benchVideo));

            ApkInfo browser = engineApp();
            browser.browserWordFile.put("chromium", 1);
            // A chromium file word makes the engine app BROWSER.
            assertEquals(WLCInterpreterWrapper.WorkloadType.BROWSER, wrapper.classifyWorkload(browser));

            // Video activity words do not move the engine app off GAME.
            assertEquals(WLCInterpreterWrapper.WorkloadType.GAME, wrapper.classifyWorkload(videoPlayer(engineApp())));
            ApkInfo libVideo = new ApkInfo();
            libVideo.libFlag = ApkInfo.FLAG_LIB_NETFLIX | ApkInfo.FLAG_LIB_SYSOPTIMIZER;
            // These two library flags alone, with no words, give VIDEO.
            assertEquals(WLCInterpreterWrapper.WorkloadType.VIDEO, wrapper.classifyWorkload(libVideo));

            ApkInfo takesVideo = videoPlayer(new ApkInfo());
            takesVideo.videoWordActivity.put("takevideo", 1);
            // Adding takevideo to the same three video words gives APP instead of VIDEO.
            assertEquals(WLCInterpreterWrapper.WorkloadType.APP, wrapper.classifyWorkload(takesVideo));
        }
    }
}
