package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099682;

    public static int brand_blue = 2131099683;

    public static int launch_background = 2131099719;

    public static int purple_200 = 2131099742;

    public static int purple_700 = 2131099743;

    public static int teal_200 = 2131099756;

    public static int teal_700 = 2131099757;

    public static int white = 2131099762;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230843;

    public static int ic_launcher_foreground = 2131230844;

    public static int money_brand_icon = 2131230848;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_fg = 2131558401;

    public static int ic_launcher_round = 2131558402;

    public static int money_launcher = 2131558403;

    public static int money_launcher_fg = 2131558404;

    public static int money_launcher_round = 2131558405;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;

    public static int default_web_client_id = 2131689535;

    public static int gcm_defaultSenderId = 2131689547;

    public static int google_api_key = 2131689551;

    public static int google_app_id = 2131689552;

    public static int google_crash_reporting_api_key = 2131689553;

    public static int google_storage_bucket = 2131689554;

    public static int project_id = 2131689616;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131755280;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;
  }
}
