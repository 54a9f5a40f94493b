package top.brimetor.cf_login.trace;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public interface ErrorInfo {
  String getDomain();
  String getCode();
  String getReason();
  db.SdkError getError();
  Map<String, Object> getContext();

  abstract class ErrorInfoDefaults {
    /**
     * Optional fields default to null, so callers must handle missing values.
     */
    public static String getDomain(ErrorInfo t0) {
      return null;
    }

    public static String getCode(ErrorInfo t0) {
      return null;
    }

    public static db.SdkError getError(ErrorInfo t0) {
      return null;
    }

    /**
     * Returns an empty map, never null, when there is no SDK error.
     */
    public static Map<String, Object> getContext(ErrorInfo t0) {
      Map<String, Object> it;
      db.SdkError ei;
      ei = t0.getError();
      if (ei != null) {
        it = MapsKt.mapOf(TuplesKt.to("sdk_code", ei.getCode()), TuplesKt.to("sdk_domain", ei.getDomain()), TuplesKt.to("exception_type", ei.getExceptionType()));
        if (it != null) return it;
      }

      return MapsKt.emptyMap();
    }
  }
}
