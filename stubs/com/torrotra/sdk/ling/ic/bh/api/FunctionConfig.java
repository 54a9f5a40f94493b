// Stand-in for the torrotra ad SDK's server function config (com.torrotra.sdk.ling.ic.bh.api.FunctionConfig): per-platform expand settings.
package com.torrotra.sdk.ling.ic.bh.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionConfig {
    private static final FunctionConfig INSTANCE = new FunctionConfig();
    public final Map<String, String> expands = new ConcurrentHashMap<>();

    public static FunctionConfig instance() {
        return INSTANCE;
    }

    public String getExpand(String platform) {
        return platform == null ? null : expands.get(platform);
    }
}
