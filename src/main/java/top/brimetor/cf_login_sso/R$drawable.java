/*
 * Holds one drawable resource identifier in a class that cannot be instantiated.
 */
package top.brimetor.cf_login_sso;

public final class R$drawable {
  public static int icon_back = 2131165649;

  private R$drawable() {
  }
}
