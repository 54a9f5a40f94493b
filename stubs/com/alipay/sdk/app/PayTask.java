// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android, not served here): payV2 answers as the
// Alipay app would for an unpaid order, resultStatus "6001" (user cancelled), unless a test's own call sets the answer.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayTask {
    /** Every orderInfo payV2 was given, in order. */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    private static volatile Map<String, String> nextAnswer;

    /** Sets the answer of the next payV2 call only (a test's own call). */
    public static void answerNext(Map<String, String> answer) {
        nextAnswer = answer;
    }

    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        orders.add(orderInfo);
        Map<String, String> answer = nextAnswer;
        nextAnswer = null;
        if (answer != null) return new HashMap<>(answer);
        Map<String, String> cancelled = new HashMap<>();
        cancelled.put("resultStatus", "6001");
        cancelled.put("memo", "用户中途取消");
        cancelled.put("result", "");
        return cancelled;
    }
}
