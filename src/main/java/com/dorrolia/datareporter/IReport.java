/*
 * Declares an upload call taking a long key and a two-dimensional byte array body; it may throw
 * JSONException.
 */
package com.dorrolia.datareporter;

import org.json.JSONException;

public interface IReport {
    void upload(long key,byte [][] body) throws JSONException;
}
