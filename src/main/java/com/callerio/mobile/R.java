package com.callerio.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060035;

    public static int colorPrimaryDark = 0x7f060036;

    public static int iconBackground = 0x7f060079;

    public static int notification_icon_color = 0x7f06030a;

    public static int splashscreen_background = 0x7f06031d;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_appicon = 0x7f080077;

    public static int assets_appiconlauncher = 0x7f080078;

    public static int assets_google = 0x7f080079;

    public static int assets_icon_goiyphatnhanh = 0x7f08007a;

    public static int assets_loading = 0x7f08007b;

    public static int assets_login = 0x7f08007c;

    public static int assets_logo = 0x7f08007d;

    public static int assets_premium_4k = 0x7f08007e;

    public static int assets_premium_background = 0x7f08007f;

    public static int assets_premium_cinema = 0x7f080080;

    public static int assets_premium_vietqr = 0x7f080081;

    public static int assets_premium_visa = 0x7f080082;

    public static int assets_sticker = 0x7f080083;

    public static int ic_launcher_background = 0x7f080107;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f08019a;

    public static int node_modules_exporouter_assets_error = 0x7f08019b;

    public static int node_modules_exporouter_assets_file = 0x7f08019c;

    public static int node_modules_exporouter_assets_forward = 0x7f08019d;

    public static int node_modules_exporouter_assets_pkg = 0x7f08019e;

    public static int node_modules_exporouter_assets_sitemap = 0x7f08019f;

    public static int node_modules_exporouter_assets_unmatched = 0x7f0801a0;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801a1;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801a2;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801a3;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801a4;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801a5;

    public static int notification_icon = 0x7f0801ad;

    public static int rn_edit_text_material = 0x7f0801b8;

    public static int splash_fullscreen = 0x7f0801c0;

    public static int splashscreen_logo = 0x7f0801c1;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_loading = 0x7f110000;

    public static int keep = 0x7f110002;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110004;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f11000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f11000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110015;

    public static int node_modules_expogooglefonts_bevietnampro_100thin_bevietnampro_100thin = 0x7f110016;

    public static int node_modules_expogooglefonts_bevietnampro_100thin_italic_bevietnampro_100thin_italic = 0x7f110017;

    public static int node_modules_expogooglefonts_bevietnampro_200extralight_bevietnampro_200extralight = 0x7f110018;

    public static int node_modules_expogooglefonts_bevietnampro_200extralight_italic_bevietnampro_200extralight_italic = 0x7f110019;

    public static int node_modules_expogooglefonts_bevietnampro_300light_bevietnampro_300light = 0x7f11001a;

    public static int node_modules_expogooglefonts_bevietnampro_300light_italic_bevietnampro_300light_italic = 0x7f11001b;

    public static int node_modules_expogooglefonts_bevietnampro_400regular_bevietnampro_400regular = 0x7f11001c;

    public static int node_modules_expogooglefonts_bevietnampro_400regular_italic_bevietnampro_400regular_italic = 0x7f11001d;

    public static int node_modules_expogooglefonts_bevietnampro_500medium_bevietnampro_500medium = 0x7f11001e;

    public static int node_modules_expogooglefonts_bevietnampro_500medium_italic_bevietnampro_500medium_italic = 0x7f11001f;

    public static int node_modules_expogooglefonts_bevietnampro_600semibold_bevietnampro_600semibold = 0x7f110020;

    public static int node_modules_expogooglefonts_bevietnampro_600semibold_italic_bevietnampro_600semibold_italic = 0x7f110021;

    public static int node_modules_expogooglefonts_bevietnampro_700bold_bevietnampro_700bold = 0x7f110022;

    public static int node_modules_expogooglefonts_bevietnampro_700bold_italic_bevietnampro_700bold_italic = 0x7f110023;

    public static int node_modules_expogooglefonts_bevietnampro_800extrabold_bevietnampro_800extrabold = 0x7f110024;

    public static int node_modules_expogooglefonts_bevietnampro_800extrabold_italic_bevietnampro_800extrabold_italic = 0x7f110025;

    public static int node_modules_expogooglefonts_bevietnampro_900black_bevietnampro_900black = 0x7f110026;

    public static int node_modules_expogooglefonts_bevietnampro_900black_italic_bevietnampro_900black_italic = 0x7f110027;

    public static int node_modules_expogooglefonts_comfortaa_300light_comfortaa_300light = 0x7f110028;

    public static int node_modules_expogooglefonts_comfortaa_400regular_comfortaa_400regular = 0x7f110029;

    public static int node_modules_expogooglefonts_comfortaa_500medium_comfortaa_500medium = 0x7f11002a;

    public static int node_modules_expogooglefonts_comfortaa_600semibold_comfortaa_600semibold = 0x7f11002b;

    public static int node_modules_expogooglefonts_comfortaa_700bold_comfortaa_700bold = 0x7f11002c;

    public static int node_modules_expogooglefonts_dancingscript_400regular_dancingscript_400regular = 0x7f11002d;

    public static int node_modules_expogooglefonts_dancingscript_500medium_dancingscript_500medium = 0x7f11002e;

    public static int node_modules_expogooglefonts_dancingscript_600semibold_dancingscript_600semibold = 0x7f11002f;

    public static int node_modules_expogooglefonts_dancingscript_700bold_dancingscript_700bold = 0x7f110030;

    public static int node_modules_expogooglefonts_playfairdisplay_400regular_italic_playfairdisplay_400regular_italic = 0x7f110031;

    public static int node_modules_expogooglefonts_playfairdisplay_400regular_playfairdisplay_400regular = 0x7f110032;

    public static int node_modules_expogooglefonts_playfairdisplay_500medium_italic_playfairdisplay_500medium_italic = 0x7f110033;

    public static int node_modules_expogooglefonts_playfairdisplay_500medium_playfairdisplay_500medium = 0x7f110034;

    public static int node_modules_expogooglefonts_playfairdisplay_600semibold_italic_playfairdisplay_600semibold_italic = 0x7f110035;

    public static int node_modules_expogooglefonts_playfairdisplay_600semibold_playfairdisplay_600semibold = 0x7f110036;

    public static int node_modules_expogooglefonts_playfairdisplay_700bold_italic_playfairdisplay_700bold_italic = 0x7f110037;

    public static int node_modules_expogooglefonts_playfairdisplay_700bold_playfairdisplay_700bold = 0x7f110038;

    public static int node_modules_expogooglefonts_playfairdisplay_800extrabold_italic_playfairdisplay_800extrabold_italic = 0x7f110039;

    public static int node_modules_expogooglefonts_playfairdisplay_800extrabold_playfairdisplay_800extrabold = 0x7f11003a;

    public static int node_modules_expogooglefonts_playfairdisplay_900black_italic_playfairdisplay_900black_italic = 0x7f11003b;

    public static int node_modules_expogooglefonts_playfairdisplay_900black_playfairdisplay_900black = 0x7f11003c;

    public static int uwu = 0x7f11003d;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;

    public static int expo_splash_screen_resize_mode = 0x7f1200b8;

    public static int expo_splash_screen_status_bar_translucent = 0x7f1200b9;

    public static int expo_system_ui_user_interface_style = 0x7f1200ba;

    public static int gcm_defaultSenderId = 0x7f1200c2;

    public static int google_api_key = 0x7f1200c3;

    public static int google_app_id = 0x7f1200c4;

    public static int google_crash_reporting_api_key = 0x7f1200c5;

    public static int google_storage_bucket = 0x7f1200c6;

    public static int project_id = 0x7f120144;

    public static int react_native_dev_server_ip = 0x7f120146;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f130244;
  }
}
