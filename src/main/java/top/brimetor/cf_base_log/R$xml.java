/*
 * Holds one XML resource id as a static int; it cannot be instantiated.
 */
package top.brimetor.cf_base_log;

public final class R$xml {
    public static int file_paths = 2131820553;

    private R$xml() {
    }
}
