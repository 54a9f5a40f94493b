/*
 * Holds three style resource identifiers in a class that cannot be instantiated.
 */
package top.brimetor.cf_login_sso;

public final class R$style {
  public static int NormalTheme = 2131689678;

  public static int activity_dialog = 2131689894;

  public static int privacy_dialog = 2131689937;

  private R$style() {
  }
}
