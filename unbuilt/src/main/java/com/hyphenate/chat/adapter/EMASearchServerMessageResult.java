/*
 * Read-only view of one server-side search hit, backed by a native object. Each getter returns
 * whatever its native counterpart yields, with no caching on the Java side, so every call goes
 * into native code again. Constructing with init true creates the native object, and finalize
 * releases it before the superclass finalizes.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.adapter.message.EMAMessageBody;

import java.util.List;
import java.util.Map;

public class EMASearchServerMessageResult extends EMABase {

    public EMASearchServerMessageResult(){ this(true);}

    /**
     * Passing false skips nativeInit, yet finalize still calls nativeFinalize.
     */
    public EMASearchServerMessageResult(boolean init) {
        if (init)
            nativeInit();
    }

    @Override
    public void finalize() throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * The chat type comes back as a raw int from native code, with no mapping to a named type
     * here.
     */
    public int getChatType(){return nativeGetChatType();}

    public native int nativeGetChatType();

    public String getMessageId(){return nativeGetMessageId();}

    public long getTimestamp(){return nativeGetTimestamp();}

    public String getConversationId(){return nativeGetConversationId();}

    public String getFrom(){return nativeGetFrom();}

    public String getTo(){return nativeGetTo();}

    public EMAMessageBody getBody(){return nativeGetBody();}

    /**
     * The highlight list, like the body and ext map, is returned as the native layer builds it,
     * without copying here.
     */
    public List<String> getHighlightTexts(){return nativeGetHighlightTexts();}

    public Map<String,Object> getExt(){return nativeGetExt();}

    public native void nativeInit();
    public native void nativeFinalize();
    public native String nativeGetMessageId();
    public native long nativeGetTimestamp();
    public native String nativeGetConversationId();
    public native String nativeGetFrom();
    public native String nativeGetTo();
    public native EMAMessageBody nativeGetBody();
    public native List<String> nativeGetHighlightTexts();
    public native Map<String,Object> nativeGetExt();

}
