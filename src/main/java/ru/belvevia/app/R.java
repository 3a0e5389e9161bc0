package ru.belvevia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int brand = 0x7f020003;

    public static int brand_dark = 0x7f020004;

    public static int ink = 0x7f020007;

    public static int navy = 0x7f020008;

    public static int white = 0x7f02000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040009;

    public static int ic_launcher_foreground = 0x7f04000a;

    public static int ic_stat = 0x7f04000b;

    public static int splash_logo = 0x7f04001a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int search_hint = 0x7f09004d;

    public static int tab_bookings = 0x7f090055;

    public static int tab_chats = 0x7f090056;

    public static int tab_favorites = 0x7f090057;

    public static int tab_profile = 0x7f090058;

    public static int tab_search = 0x7f090059;
  }

  public static final class style {
    private style() {}

    public static int Theme_Belvevia = 0x7f0a0011;

    public static int Theme_Belvevia_Splash = 0x7f0a0012;
  }

  public static final class xml {
    private xml() {}

    public static int network_security = 0x7f0c0000;
  }
}
