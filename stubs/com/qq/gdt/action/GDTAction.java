// Stand-in for Tencent's GDT user-action (ad conversion) SDK: records and prints each call instead of reporting it.
package com.qq.gdt.action;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GDTAction {
    /** The calls seen, in order, e.g. "init 123 key", "logAction START_APP". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void saw(String call) {
        calls.add(call);
        System.out.println("[GDTAction] " + call);
    }

    public static void setAnidEnable(boolean enable) { saw("setAnidEnable " + enable); }

    public static void init(Context context, String actionSetId, String secretKey) { saw("init " + actionSetId + " " + secretKey); }

    public static void start() { saw("start"); }

    public static void logAction(String action) { saw("logAction " + action); }

    public static void setUserUniqueId(String userId) { saw("setUserUniqueId " + userId); }
}
