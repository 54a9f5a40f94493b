/*
 * Plain holder of four string fields, name, type, value and extra, with no logic.
 */
package app.ads;

public class AdParams {
    public String extra;
    public String name;
    public String type;
    public String value;
}
