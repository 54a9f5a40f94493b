/*
 * Single-method interface that supplies a list of arbitrary objects.
 */
package top.brimetor.cf_base_log;

import java.util.List;

public interface ListProvider {
    List<Object> get();
}
