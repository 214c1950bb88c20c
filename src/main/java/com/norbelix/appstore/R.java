package com.norbelix.appstore;

public final class R {
   private R() {}

   public static final class color {
      public static int accent_orange = 2131034139;
      public static int accent_orange_light = 2131034140;
      public static int black = 2131034147;
      public static int bottom_nav_color = 2131034148;
      public static int brand_primary = 2131034149;
      public static int brand_primary_dark = 2131034150;
      public static int brand_primary_light = 2131034151;
      public static int btn_open_bg = 2131034158;
      public static int btn_open_text = 2131034159;
      public static int card_bg = 2131034162;
      public static int divider = 2131034209;
      public static int ic_launcher_background = 2131034216;
      public static int nav_inactive = 2131034868;
      public static int page_bg = 2131034871;
      public static int text_hint = 2131034892;
      public static int text_primary = 2131034893;
      public static int text_secondary = 2131034894;
      public static int white = 2131034897;

      private color() {}
   }

   public static final class drawable {
      public static int bg_avatar_circle = 2131165305;
      public static int bg_badge = 2131165306;
      public static int bg_banner = 2131165307;
      public static int bg_btn_install = 2131165308;
      public static int bg_btn_open = 2131165309;
      public static int bg_btn_update = 2131165310;
      public static int bg_card = 2131165311;
      public static int bg_chip = 2131165312;
      public static int bg_header_green = 2131165313;
      public static int bg_icon_circle_green = 2131165314;
      public static int bg_icon_placeholder = 2131165315;
      public static int bg_search = 2131165316;
      public static int bg_tag_official = 2131165317;
      public static int ic_about = 2131165331;
      public static int ic_back = 2131165333;
      public static int ic_chevron_right = 2131165334;
      public static int ic_home = 2131165337;
      public static int ic_launcher_foreground = 2131165339;
      public static int ic_launcher_placeholder = 2131165340;
      public static int ic_mine = 2131165344;
      public static int ic_search = 2131165349;
      public static int ic_server = 2131165351;
      public static int ic_star = 2131165352;
      public static int ic_store = 2131165353;
      public static int ic_store_mono = 2131165354;
      public static int ic_updates = 2131165355;

      private drawable() {}
   }

   public static final class id {
      public static int bottom_nav = 2131230814;
      public static int btn_action = 2131230819;
      public static int btn_back = 2131230820;
      public static int btn_delete = 2131231234;
      public static int btn_install = 2131231235;
      public static int btn_update_all = 2131230821;
      public static int card_health_detail = 2131230826;
      public static int chip_group_tags = 2131230838;
      public static int divider_bar = 2131230883;
      public static int et_search = 2131230905;
      public static int fragment_container = 2131230923;
      public static int item_about = 2131230956;
      public static int item_health = 2131230957;
      public static int iv_icon = 2131230959;
      public static int layout_categories = 2131230964;
      public static int layout_empty = 2131230965;
      public static int layout_update_all_bar = 2131230966;
      public static int nav_home = 2131231035;
      public static int nav_mine = 2131231036;
      public static int nav_updates = 2131231037;
      public static int progress_bar = 2131231092;
      public static int recycler_view = 2131231098;
      public static int scroll_categories = 2131231116;
      public static int swipe_refresh = 2131231169;
      public static int tv_description = 2131231216;
      public static int tv_developer = 2131231217;
      public static int tv_downloads = 2131231218;
      public static int tv_empty = 2131231219;
      public static int tv_health_detail = 2131231220;
      public static int tv_health_status = 2131231221;
      public static int tv_header = 2131231236;
      public static int tv_meta = 2131231222;
      public static int tv_min_android = 2131231223;
      public static int tv_name = 2131231224;
      public static int tv_official = 2131231225;
      public static int tv_pending_count = 2131231226;
      public static int tv_progress = 2131231237;
      public static int tv_rating = 2131231227;
      public static int tv_section_title = 2131231228;
      public static int tv_size = 2131231229;
      public static int tv_sub = 2131231238;
      public static int tv_summary = 2131231230;
      public static int tv_title = 2131231239;
      public static int tv_update_date = 2131231231;
      public static int tv_update_summary = 2131231232;
      public static int tv_version = 2131231233;

      private id() {}
   }

   public static final class layout {
      public static int activity_app_detail = 2131427356;
      public static int activity_downloads = 2131427378;
      public static int activity_main = 2131427357;
      public static int fragment_home = 2131427374;
      public static int fragment_mine = 2131427375;
      public static int fragment_updates = 2131427376;
      public static int item_app = 2131427377;
      public static int item_download_active = 2131427379;
      public static int item_download_done = 2131427380;
      public static int item_download_header = 2131427381;

      private layout() {}
   }

   public static final class menu {
      public static int bottom_nav_menu = 2131558400;

      private menu() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;
      public static int ic_launcher_round = 2131623937;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131755036;
      public static int search_hint = 2131755161;
      public static int tab_home = 2131755169;
      public static int tab_mine = 2131755170;
      public static int tab_updates = 2131755171;

      private string() {}
   }

   public static final class style {
      public static int AppIconRounded = 2131820555;
      public static int Theme_NorbelixAppStore = 2131821170;

      private style() {}
   }

   public static final class xml {
      public static int file_paths = 2131951616;

      private xml() {}
   }
}
