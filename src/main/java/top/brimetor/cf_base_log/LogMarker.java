/*
 * Empty marker interface with no methods for types to implement.
 */
package top.brimetor.cf_base_log;

public interface LogMarker {
}
