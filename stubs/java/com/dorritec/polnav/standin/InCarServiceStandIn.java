package com.dorritec.polnav.standin;

import android.os.Bundle;
import android.os.RemoteException;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IConnectionListener;
import com.drabefen.android.commonapi.IConnectionManager;
import com.drabefen.android.commonapi.g_2;
import com.drabefen.android.commonapi.h_2;
import com.drabefen.android.commonapi.m_2;
import com.drabefen.android.commonapi.n_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for another app's in-car audio and session service (bound with the action
 * "com.drabefen.android.service.BIND"), which isn't here. It answers the calls the app makes, keeps the listeners the
 * app registers and tells them the states a run reports; it keeps the audio contexts the app sends (true when
 * playback starts, false when it ends). The handles the app never asks for are null.
 */
public class InCarServiceStandIn extends ICommonAPIService.b_2 {
    /** The package registered (I0) and not yet unregistered (C3). */
    public String registeredPackage;
    public final List<Boolean> audioContexts = new ArrayList<>();
    private boolean projection, ready, voice, session;
    private g_2 audioListener;
    private IConnectionListener sessionListener;
    private m_2 configListener;

    public void reportSession(boolean active) throws RemoteException {
        session = active;
        sessionListener.b1(active);
    }

    /** The session's voice control value (2: on). */
    public void reportVoiceControl(int value) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("VOICE_CONTROL", value);
        sessionListener.i3(bundle);
    }

    public void reportReady(boolean value) throws RemoteException {
        ready = value;
        configListener.d3(value);
    }

    public void reportVoice(boolean value) throws RemoteException {
        voice = value;
        configListener.a1(value);
    }

    public void reportProjection(boolean value) throws RemoteException {
        projection = value;
        configListener.O(value);
    }

    public void reportAudioBlocked(boolean blocked) throws RemoteException {
        if (blocked) {
            audioListener.x1(1);
        } else {
            audioListener.P3();
        }
    }

    @Override
    public void I0(String value, int number) {
        registeredPackage = value;
    }

    @Override
    public void C3(String value) {
        registeredPackage = null;
    }

    @Override
    public int X() {
        return 1;
    }

    @Override
    public h_2 S1(String value, g_2 listener) {
        audioListener = listener;
        return new h_2.b_2() {
            @Override public void b() {}
            @Override public void d4(boolean playing, int[] types, boolean flag) {
                audioContexts.add(playing);
            }
        };
    }

    @Override
    public IConnectionManager n4(String value, IConnectionListener listener) {
        sessionListener = listener;
        return new IConnectionManager.b_2() {
            @Override public void b() {}
            @Override public int Q3() { return 0; }
            @Override public Bundle e0() { return new Bundle(); }
            @Override public boolean x0() { return session; }
        };
    }

    @Override
    public n_2 Q2(String value, m_2 listener) {
        configListener = listener;
        return new n_2.b_2() {
            @Override public void b() {}
            @Override public boolean P() { return projection; }
            @Override public boolean W1() { return ready; }
            @Override public boolean Q() { return voice; }
        };
    }

    @Override public com.drabefen.android.commonapi.c_2 M2(String value, com.drabefen.android.commonapi.b_2 listener) { return null; }
    @Override public com.drabefen.android.commonapi.l_2 e1(String value, com.drabefen.android.commonapi.k_2 listener) { return null; }
    @Override public com.drabefen.android.commonapi.j_2 i0(String value, com.drabefen.android.commonapi.i_2 listener) { return null; }
    @Override public com.drabefen.android.commonapi.t_2 k4(String value, com.drabefen.android.commonapi.s_2 listener) { return null; }
    @Override public com.drabefen.android.commonapi.p_2 p3(String value, com.drabefen.android.commonapi.o_2 listener) { return null; }
    @Override public com.drabefen.android.commonapi.r_2 J3(String value, com.drabefen.android.commonapi.q_2 listener) { return null; }
}
