package app.telmerex.mobile;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_TelmerexApp = 0x7f09000a;
  }
}
