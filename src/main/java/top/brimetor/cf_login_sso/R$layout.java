/*
 * Holds one layout resource identifier in a class that cannot be instantiated.
 */
package top.brimetor.cf_login_sso;

public final class R$layout {
  public static int webview_activity = 2131427816;

  private R$layout() {
  }
}
