// Stand-in for the torrotra ad SDK's play report (com.torrotra.sdk.ling.ic.bh.custom_ad.CustomReport): records and logs each report instead of sending it.
package com.torrotra.sdk.ling.ic.bh.custom_ad;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomReport {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private void report(String name) {
        calls.add(name);
        Log.i("CustomReport", name);
    }

    public void startPlayReport() { report("start"); }

    public void play25Report() { report("25"); }

    public void play50Report() { report("50"); }

    public void play75Report() { report("75"); }

    public void playEndReport() { report("end"); }

    public void playPauseReport() { report("pause"); }

    public void playResumeReport() { report("resume"); }

    public void playMuteReport() { report("mute"); }

    public void playSkipReport() { report("skip"); }

    public void rewardReport() { report("reward"); }

    public void playCloseReport() { report("close"); }
}
