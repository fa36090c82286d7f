package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130968630;
    public static int font = 2130969203;
    public static int fontProviderAuthority = 2130969205;
    public static int fontProviderCerts = 2130969206;
    public static int fontProviderFetchStrategy = 2130969208;
    public static int fontProviderFetchTimeout = 2130969209;
    public static int fontProviderPackage = 2130969210;
    public static int fontProviderQuery = 2130969211;
    public static int fontStyle = 2130969213;
    public static int fontVariationSettings = 2130969214;
    public static int fontWeight = 2130969215;
    public static int ttcIndex = 2130970165;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131100659;
    public static int notification_icon_bg_color = 2131100660;
    public static int ripple_material_light = 2131100683;
    public static int secondary_text_default_material_light = 2131100685;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165273;
    public static int compat_button_inset_vertical_material = 2131165274;
    public static int compat_button_padding_horizontal_material = 2131165275;
    public static int compat_button_padding_vertical_material = 2131165276;
    public static int compat_control_corner_material = 2131165277;
    public static int compat_notification_large_icon_max_height = 2131165278;
    public static int compat_notification_large_icon_max_width = 2131165279;
    public static int notification_action_icon_size = 2131166332;
    public static int notification_action_text_size = 2131166333;
    public static int notification_big_circle_margin = 2131166334;
    public static int notification_content_margin_start = 2131166335;
    public static int notification_large_icon_height = 2131166336;
    public static int notification_large_icon_width = 2131166337;
    public static int notification_main_column_padding_top = 2131166338;
    public static int notification_media_narrow_margin = 2131166339;
    public static int notification_right_icon_size = 2131166340;
    public static int notification_right_side_padding_top = 2131166341;
    public static int notification_small_icon_background_padding = 2131166342;
    public static int notification_small_icon_size_as_large = 2131166343;
    public static int notification_subtext_size = 2131166344;
    public static int notification_top_pad = 2131166345;
    public static int notification_top_pad_large_text = 2131166346;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131231301;
    public static int notification_bg = 2131231302;
    public static int notification_bg_low = 2131231303;
    public static int notification_bg_low_normal = 2131231304;
    public static int notification_bg_low_pressed = 2131231305;
    public static int notification_bg_normal = 2131231306;
    public static int notification_bg_normal_pressed = 2131231307;
    public static int notification_icon_background = 2131231308;
    public static int notification_template_icon_bg = 2131231310;
    public static int notification_template_icon_low_bg = 2131231311;
    public static int notification_tile_bg = 2131231312;
    public static int notify_panel_notification_icon_bg = 2131231313;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 2131296354;
    public static int action_divider = 2131296356;
    public static int action_image = 2131296357;
    public static int action_text = 2131296364;
    public static int actions = 2131296365;
    public static int async = 2131296394;
    public static int blocking = 2131296410;
    public static int chronometer = 2131296541;
    public static int forever = 2131296674;
    public static int icon = 2131296718;
    public static int icon_group = 2131296720;
    public static int info = 2131296847;
    public static int italic = 2131296868;
    public static int line1 = 2131296926;
    public static int line3 = 2131296927;
    public static int normal = 2131297095;
    public static int notification_background = 2131297097;
    public static int notification_main_column = 2131297098;
    public static int notification_main_column_container = 2131297099;
    public static int right_icon = 2131297200;
    public static int right_side = 2131297201;
    public static int tag_transition_group = 2131297342;
    public static int tag_unhandled_key_event_manager = 2131297343;
    public static int tag_unhandled_key_listeners = 2131297344;
    public static int text = 2131297347;
    public static int text2 = 2131297349;
    public static int time = 2131297511;
    public static int title = 2131297512;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131361868;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131493113;
    public static int notification_action_tombstone = 2131493114;
    public static int notification_template_custom_big = 2131493121;
    public static int notification_template_icon_group = 2131493122;
    public static int notification_template_part_chronometer = 2131493126;
    public static int notification_template_part_time = 2131493127;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131821631;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131886723;
    public static int TextAppearance_Compat_Notification_Info = 2131886724;
    public static int TextAppearance_Compat_Notification_Line2 = 2131886726;
    public static int TextAppearance_Compat_Notification_Time = 2131886729;
    public static int TextAppearance_Compat_Notification_Title = 2131886731;
    public static int Widget_Compat_NotificationActionContainer = 2131887261;
    public static int Widget_Compat_NotificationActionText = 2131887262;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968630, 2130969350
    };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = {
      2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212
    };

    public static int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969203, 2130969213, 2130969214, 2130969215, 2130970165
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int[] GradientColorItem = {
      16843173, 16844052
    };

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
