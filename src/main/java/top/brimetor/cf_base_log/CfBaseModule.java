/*
 * Empty abstract base type that declares no members of its own.
 */
package top.brimetor.cf_base_log;

public abstract class CfBaseModule {
}
