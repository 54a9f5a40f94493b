/*
 * Holds one raw resource identifier in a class that cannot be instantiated.
 */
package top.brimetor.cf_login_sso;

public final class R$raw {
  public static int keep = 2131558400;

  private R$raw() {
  }
}
