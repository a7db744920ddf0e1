package com.zendanix.forza77;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2131034145;
    public static final int colorAccent = 2131034159;
    public static final int colorPrimary = 2131034160;
    public static final int colorPrimaryDark = 2131034161;
    public static final int colorStatusBar = 2131034162;
    public static final int ic_launcher_background = 2131034211;
    public static final int purple_200 = 2131034688;
    public static final int purple_500 = 2131034689;
    public static final int purple_700 = 2131034690;
    public static final int teal_200 = 2131034704;
    public static final int teal_700 = 2131034705;
    public static final int white = 2131034711;

    private color() {}
  }

  public static final class drawable {
    public static final int bg_gradient = 2131165272;
    public static final int ic_launcher_foreground = 2131165288;
    public static final int logo = 2131165296;
    public static final int splash_background = 2131165338;

    private drawable() {}
  }

  public static final class id {
    public static final int imageView = 2131230934;
    public static final int mainView = 2131230958;
    public static final int swipeRefresh = 2131231126;
    public static final int tabView = 2131231128;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
    public static final int activity_splash = 2131427357;
    public static final int activity_tab = 2131427358;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_foreground = 2131558401;
    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static final int SplashTheme = 2131755367;
    public static final int Theme_Forza77 = 2131755509;
    public static final int Theme_TabActivity = 2131755583;

    private style() {}
  }
}
