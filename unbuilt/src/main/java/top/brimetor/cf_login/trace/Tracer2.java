package top.brimetor.cf_login.trace;

import java.util.Map;

import kotlin.collections.MapsKt;

public interface Tracer2 {
    void success(String event);
    TraceResolver getSpan();
    void cancel(String event, String message);
    Tracer2 createChild(String name, Map<String, ?> tag);
    void close();
    void setTag(String key, Object value);

    ErrorMapper getMapper();

    void fail(String message, String event, String fallbackErrorName);

    abstract class TracerDefaults {
        /**
         * Bit 2 of the mask means the tag map was omitted, so an empty map is used. A non-null
         * last argument is always rejected.
         */
        public static Tracer2 createChild$default(Tracer2 t0, String str, Map map, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: child");
            }
            if ((i & 2) != 0) {
                map = MapsKt.emptyMap();
            }
            return t0.createChild(str, map);
        }

        /**
         * Ignores the tracer and returns a new TraceResultResolver on every call.
         */
        public static ErrorMapper getMapper$default(Tracer2 t0) {
            return new TraceResultResolver();
        }

        public static void fail$default(Tracer2 t0, String str, String str2, String str3, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: failure");
            }

            // Bit 2 leaves the event null, and bit 4 makes the fallback error name "C32".
            String event = (i & 2) != 0 ? null : str2;
            String fallbackErrorName = (i & 4) != 0 ? "C32" : str3;
            t0.fail(str, event, fallbackErrorName);
        }

        /**
         * Uses this tracer's own getMapper, so overriding the mapper also changes how this span
         * maps errors.
         */
        public static TraceResolver getSpan$default(Tracer2 t0) {
            return new TraceResolver(t0.getMapper(), new TraceResultResolver(), TraceResultResolver.CaseCatalog.create$default(TraceResultResolver.catalog, "C32", null, null, 6, null));
        }

        public static void success$default(Tracer2 t0, String str, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: success");
            }
            // Bit 1 means the event was omitted, so "C70" is used.
            if ((i & 1) != 0) {
                str = "C70";
            }
            t0.success(str);
        }
    }
}
