/*
 * Checks how the synthesized voice speaks engine prompts. Setup starts a fresh process, points the
 * data path at a temporary folder holding an empty model file, and takes the controller singleton.
 * Each test reads the controller's private ttsCallback by reflection and calls it on its own
 * thread, as the engine does. That thread blocks until the sentence has played, which needs the
 * main looper idled. The test then polls the private ttsEngine's cache for each expected text, as
 * rewritten by number reading, road numbering and multitone replacement.
 */
package com.dorritec.polnav.mobile.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.googlecode.javacpp.WCharPointer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Guidance from the engine spoken through the synthesized voice (sherpa-onnx stand-in: silence). */
@RunWith(RobolectricTestRunner.class)
public class SherpaOnnxTtsControllerTest {
    private SherpaOnnxTtsController controller;

    @Before
    public void setUp() throws Exception {
        AppStart.newProcess();  // no voice controller of an earlier test
        File root = Files.createTempDirectory("voice").toFile();
        // The trailing slash is kept because other paths are appended to the data path directly.
        MobileApplication.dataPath = root.getPath() + "/";
        // An empty file is created where the voice model is looked up under the data path.
        File model = new File(root, "TTS/VitsTwDorritec/vits-tw-dorritec.onnx");
        model.getParentFile().mkdirs();
        model.createNewFile();
        controller = SherpaOnnxTtsController.getInstance();
    }

    /** Calls the guidance callback the controller registers with the engine, on a thread of its own as the engine does. */
    private Thread speakFromEngine(String prompt) throws Exception {
        Field field = SherpaOnnxTtsController.class.getDeclaredField("ttsCallback");
        field.setAccessible(true);
        Polnav6.ExtendedTtsFUNC callback = (Polnav6.ExtendedTtsFUNC) field.get(controller);
        // The second argument is passed as 1 in every call here.
        Thread engine = new Thread(() -> callback.call(new WCharPointer(prompt), 1));
        engine.start();
        return engine;
    }

    private void runUntilDone(Thread engine) throws Exception {
        // At most 300 rounds of idling the main looper and waiting 10 ms each, about three
        // seconds, before the engine thread must have finished.
        for (int i = 0; i < 300 && engine.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        assertFalse(engine.isAlive());
    }

    private boolean spoken(String text) throws Exception {
        Field field = SherpaOnnxTtsController.class.getDeclaredField("ttsEngine");
        field.setAccessible(true);
        SherpaTtsUtility engine = (SherpaTtsUtility) field.get(controller);
        // Polls up to 100 times with 10 ms sleeps, about one second, since caching can finish
        // after the engine thread is released.
        for (int i = 0; i < 100 && !engine.isCached(text); i++) {
            Thread.sleep(10);
        }
        return engine.isCached(text);
    }

    @Test
    public void theEngineThreadWaitsUntilTheSentenceHasPlayed() throws Exception {
        Thread engine = speakFromEngine("[n1]前方 (300) 公尺,右轉");

        // The main looper is not idled here, so after 300 ms the engine thread must still be
        // blocked waiting for playback.
        engine.join(300);
        assertTrue(engine.isAlive());
        runUntilDone(engine);
        // "[n1]" and the brackets are dropped, (300) is read as 三佰, and the comma splits the
        // prompt into two separately cached sentences.
        assertTrue(spoken("前方三佰公尺"));
        assertTrue(spoken("右轉"));
    }

    @Test
    public void numbersAndRoadNumbersAreReadAndMultitoneWordsReplaced() throws Exception {
        // 1000 read as 一仟 (not 一仟零佰), and 15 read whole although 5 is in the same prompt
        runUntilDone(speakFromEngine("重新規劃,1000公尺後進入台15線,接台5線"));

        // 重 is replaced by 蟲.
        assertTrue(spoken("蟲新規劃"));
        // 15 in a road number is read as 一十五.
        assertTrue(spoken("一仟公尺後進入台一十五線"));
        assertTrue(spoken("接台五線"));
    }
}
