package ru.obvonex.drivers10.fptr;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 2131099726;

    public static int colorPrimary = 2131099736;

    public static int colorPrimaryDark = 2131099739;
  }

  public static final class dimen {
    private dimen() {}

    public static int fields_margin = 2131165337;
  }

  public static final class drawable {
    private drawable() {}

    public static int fptr_arrow = 2131231047;

    public static int ic_arrow_back_white = 2131231062;
  }

  public static final class id {
    private id() {}

    public static int checkBox = 2131296525;

    public static int clear_btn = 2131296544;

    public static int edit = 2131296624;

    public static int header = 2131296706;

    public static int imgArrow = 2131296841;

    public static int list = 2131296929;

    public static int listDevices = 2131296934;

    public static int list_devices = 2131296943;

    public static int list_header_title = 2131296944;

    public static int list_item_title = 2131296946;

    public static int param_list = 2131297129;

    public static int spinner = 2131297278;

    public static int text = 2131297347;

    public static int textDeviceAddr = 2131297386;

    public static int textHint = 2131297413;

    public static int toolbar_bluetooth = 2131297518;

    public static int toolbar_settings = 2131297519;

    public static int toolbar_tcp_settings = 2131297520;

    public static int toolbar_tty_settings = 2131297521;
  }

  public static final class layout {
    private layout() {}

    public static int fptr_bluetooth_settings_activity = 2131492960;

    public static int fptr_device_list = 2131492961;

    public static int fptr_device_name = 2131492962;

    public static int fptr_list_header = 2131492963;

    public static int fptr_list_item = 2131492964;

    public static int fptr_option_item_checkbox = 2131492965;

    public static int fptr_option_item_choose_folder = 2131492966;

    public static int fptr_option_item_device = 2131492967;

    public static int fptr_option_item_header = 2131492968;

    public static int fptr_option_item_line_edit = 2131492969;

    public static int fptr_option_item_numeric_edit = 2131492970;

    public static int fptr_option_item_spinner = 2131492971;

    public static int fptr_option_item_text = 2131492972;

    public static int fptr_settings_activity = 2131492973;

    public static int fptr_tcp_settings_activity = 2131492974;

    public static int fptr_tty_settings_activity = 2131492975;
  }

  public static final class string {
    private string() {}

    public static int btn_cancel = 2131820649;

    public static int btn_choose = 2131820650;

    public static int btn_clear = 2131820651;

    public static int hint_bt_disable = 2131820883;

    public static int hint_bt_enable = 2131820884;

    public static int setting_bt_disable = 2131821600;

    public static int setting_bt_enable = 2131821601;

    public static int title_activity_settings = 2131821666;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886094;

    public static int AppTheme_NoActionBar = 2131886095;
  }
}
