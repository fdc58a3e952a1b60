/*
 * Streams a camera's motion-JPEG feed on its own thread and turns it into bitmaps. play starts a
 * fresh worker for the current url and stop detaches it. The worker field doubles as the stop
 * signal: readStream keeps going only while worker still points at its own thread, and on exit it
 * clears the field unless a newer play has replaced it. All callback methods run on the worker
 * thread, not the UI thread.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a traffic camera's motion-JPEG stream: a worker thread reads the stream from url, cuts out
 * each JPEG picture (FFD8 ... FFD9) and hands the decoded frame to the callback, which draws it.
 * onProgress is called while connecting, onError when the stream fails.
 */
public class CctvView extends View {

    private String url;
    private int mode;
    private HighwayCCTVView.CctvCallback callback;
    /**
     * Volatile so the worker sees the null written by stop at its next loop check.
     */
    private volatile Thread worker;

    public CctvView(Context context) {
        super(context);
    }

    public CctvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setCallback(HighwayCCTVView.CctvCallback callback) {
        this.callback = callback;
    }

    public boolean isPlaying() {
        return worker != null;
    }

    public synchronized void play() {
        stop();
        // Copied so that a later setUrl does not change the stream being read.
        final String address = url;
        Thread t = new Thread(() -> readStream(address), "cctv");
        worker = t;
        t.start();
    }

    public synchronized void stop() {
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void readStream(String address) {
        Thread self = Thread.currentThread();
        HttpURLConnection connection = null;
        try {
            if (callback != null) {
                callback.onProgress(address);
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int previous = -1;
            boolean inFrame = false;
            int b;
            // Reads one byte at a time: for example, bytes FF D8 .. FF D9 yield one frame, and any
            // bytes between frames are dropped.
            while (worker == self && (b = in.read()) != -1) {
                if (!inFrame) {
                    if (previous == 0xFF && b == 0xD8) {
                        inFrame = true;
                        frame.reset();
                        // The FF was read on the previous turn but not stored, so both start bytes
                        // are written here.
                        frame.write(0xFF);
                        frame.write(0xD8);
                    }
                } else {
                    frame.write(b);
                    // The end byte is written before this check, so the frame ends with FF D9. A
                    // frame that cannot be decoded gives a null bitmap and is skipped.
                    if (previous == 0xFF && b == 0xD9) {
                        inFrame = false;
                        byte[] data = frame.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null && callback != null) {
                            callback.onFrame(bitmap);
                        }
                    }
                }
                previous = b;
            }
        } catch (IOException e) {
            // A failure that happens after stop is not reported.
            if (worker == self && callback != null) {
                callback.onError(e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                // Leaves untouched a newer worker that play has set.
                if (worker == self) {
                    worker = null;
                }
            }
        }
    }
}
