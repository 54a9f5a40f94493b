/*
 * Holds identifiers for three views; the private constructor blocks creating instances.
 */
package top.brimetor.cf_login_sso;

public final class R$id {
  public static int iv_back = 2131231487;

  public static int tv_title = 2131232514;

  public static int view_web = 2131232540;

  private R$id() {
  }
}
