package top.brimetor.cf_login;

public interface NamespacedKey {
    String getNamespace();
    String getValue();
    String getMessage();

    abstract class KeyFormatter {
        /**
         * Joins namespace and value with a dot, e.g. "a" and "b" give "a.b".
         */
        public static String format(NamespacedKey key) {
            return key.getNamespace() + "." + key.getValue();
        }
    }
}
