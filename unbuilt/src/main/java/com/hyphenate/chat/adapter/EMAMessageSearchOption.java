/*
 * Holds message search criteria in a native object. Each setter passes its value straight to a
 * matching native method, and the Java side keeps no copy, so the criteria cannot be read back
 * from here. The no-argument constructor creates the native object through nativeInit. finalize
 * releases it with nativeFinalize and then runs the superclass's finalization.
 */
package com.hyphenate.chat.adapter;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public class EMAMessageSearchOption extends EMABase {

    public EMAMessageSearchOption(){ this(true);}

    /**
     * With init false, nativeInit is skipped, but nativeFinalize still runs when the object is
     * finalized.
     */
    public EMAMessageSearchOption(boolean init) {
        if (init)
            nativeInit();
    }

    @Override
    public void finalize() throws Throwable {
        // The native object is released before super.finalize, so the base class finalizes after
        // the native side is gone.
        nativeFinalize();
        super.finalize();
    }

    public void setSearchScope(int scope){
        nativeSetSearchScope(scope);
    }

    public void setKeywordMatchType(int matchType){
        nativeSetKeywordMatchType(matchType);
    }

    public void setKeywordList(List<String> keywords){
        nativeSetKeywordList(keywords);
    }

    public void setConversationId(String conversationId){
        nativeSetConversationId(conversationId);
    }

    /**
     * Start and end times pass through unchecked; nothing here makes sure the start comes before
     * the end.
     */
    public void setStartTime(long startTime){
        nativeSetStartTime(startTime);
    }

    public void setEndTime(long endTime){
        nativeSetEndTime(endTime);
    }

    public void setMsgTypes(List<EMMessage.Type> types){
        nativeSetMsgTypes(types);
    }

    public native void nativeInit();
    public native void nativeFinalize();

    public native void nativeSetSearchScope(int scope);
    public native void nativeSetKeywordMatchType(int matchType);
    public native void nativeSetKeywordList(List<String> keywords);
    public native void nativeSetConversationId(String conversationId);
    public native void nativeSetStartTime(long startTime);
    public native void nativeSetEndTime(long endTime);
    public native void nativeSetMsgTypes(List<EMMessage.Type> types);
}
