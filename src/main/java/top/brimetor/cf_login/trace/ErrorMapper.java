/*
 * Contract for turning a TraceInput into a TraceResult in one call.
 */
package top.brimetor.cf_login.trace;

public interface ErrorMapper  {
    TraceResult map(TraceInput input);
}
