// Stand-in for the torrotra ad SDK's error value (com.torrotra.sdk.ling.ic.bh.exception.BHAdError).
package com.torrotra.sdk.ling.ic.bh.exception;

public class BHAdError {
    private final int code;
    private final String msg;

    public BHAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return code + " " + msg;
    }
}
