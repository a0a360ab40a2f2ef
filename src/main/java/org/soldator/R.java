package org.soldator;

public final class R {
  private R() {}

  public static final class color {
    public static int splash_background = 0x7f060052;

    private color() {}
  }

  public static final class drawable {
    public static int ic_hud_aircraft = 0x7f08005f;
    public static int ic_hud_alert = 0x7f080060;
    public static int ic_hud_base = 0x7f080061;
    public static int ic_hud_chat = 0x7f080062;
    public static int ic_hud_close = 0x7f080063;
    public static int ic_hud_defences = 0x7f080064;
    public static int ic_hud_factory = 0x7f080065;
    public static int ic_hud_infantry = 0x7f080066;
    public static int ic_hud_menu = 0x7f080067;
    public static int ic_hud_money = 0x7f080068;
    public static int ic_hud_naval = 0x7f080069;
    public static int ic_hud_orders = 0x7f08006a;
    public static int ic_hud_power = 0x7f08006b;
    public static int ic_hud_powers = 0x7f08006c;
    public static int ic_hud_repair = 0x7f08006d;
    public static int ic_hud_ruble = 0x7f08006e;
    public static int ic_hud_sell = 0x7f08006f;
    public static int ic_hud_structures = 0x7f080070;
    public static int ic_hud_teams = 0x7f080071;
    public static int ic_hud_units = 0x7f080072;
    public static int ic_hud_vehicles = 0x7f080073;
    public static int splash_background = 0x7f080084;
    public static int splash_hero = 0x7f080085;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher_retail = 0x7f0d0000;
    public static int ic_launcher_retail_foreground = 0x7f0d0001;
    public static int ic_launcher_vera = 0x7f0d0002;
    public static int ic_launcher_vera_background = 0x7f0d0003;
    public static int ic_launcher_vera_foreground = 0x7f0d0004;

    private mipmap() {}
  }

  public static final class string {
    public static int hud_aircraft = 0x7f0e0031;
    public static int hud_alert = 0x7f0e0032;
    public static int hud_base = 0x7f0e0035;
    public static int hud_cancel = 0x7f0e0038;
    public static int hud_chat = 0x7f0e003a;
    public static int hud_close = 0x7f0e003b;
    public static int hud_confirm = 0x7f0e003d;
    public static int hud_defences = 0x7f0e003e;
    public static int hud_deploy = 0x7f0e003f;
    public static int hud_deselect = 0x7f0e0040;
    public static int hud_disband = 0x7f0e0041;
    public static int hud_empty = 0x7f0e0042;
    public static int hud_force_fire = 0x7f0e0044;
    public static int hud_force_move = 0x7f0e0045;
    public static int hud_guard = 0x7f0e0047;
    public static int hud_health_values = 0x7f0e0048;
    public static int hud_held = 0x7f0e0049;
    public static int hud_infantry = 0x7f0e004a;
    public static int hud_join = 0x7f0e004b;
    public static int hud_make_team = 0x7f0e004d;
    public static int hud_money = 0x7f0e004f;
    public static int hud_naval = 0x7f0e0050;
    public static int hud_power_values = 0x7f0e0052;
    public static int hud_price = 0x7f0e0054;
    public static int hud_primary = 0x7f0e0055;
    public static int hud_ready = 0x7f0e0056;
    public static int hud_repair_selected = 0x7f0e0058;
    public static int hud_scatter = 0x7f0e0059;
    public static int hud_select = 0x7f0e005a;
    public static int hud_select_all_type = 0x7f0e005b;
    public static int hud_sell_selected = 0x7f0e005e;
    public static int hud_send = 0x7f0e005f;
    public static int hud_stop = 0x7f0e0060;
    public static int hud_structures = 0x7f0e0061;
    public static int hud_team_number = 0x7f0e0062;
    public static int hud_vehicles = 0x7f0e0066;
    public static int hud_waypoint = 0x7f0e0067;

    private string() {}
  }

  public static final class style {
    public static int Theme_Soldator = 0x7f0f010a;
    public static int Theme_Soldator_RetailSplash = 0x7f0f010b;
    public static int Theme_Soldator_VeraSplash = 0x7f0f010c;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    private xml() {}
  }
}
