/*
 * Maps each drawable resource name to the int ID that Android resource APIs accept, with one
 * public static final int per drawable, so code can name a drawable by field instead of by number.
 * Every value shares the high 16 bits 0x7f07 and differs only in the low 16 bits, which rise by
 * one per field from 0x0000 to 0x00d9 in the order listed. The class holds no state and no
 * behaviour. Callers only read the constants, usually passing them to calls such as
 * setImageResource or Resources.getDrawable, which turn the number into a Drawable from the app's
 * loaded resource table.
 */
package org.zennovik.tv;

/**
 * The class is final and holds only static constants, so it cannot be subclassed. Each field is a
 * compile-time constant, so javac copies its value into every class that reads it when that class
 * is compiled. A class compiled against an older copy of these numbers therefore keeps the old
 * values until it is recompiled too.
 */
public final class R$drawable {
  /**
   * Each ID follows Android's 0xPPTTEEEE layout: 0x7f is the package byte, 0x07 is the type byte
   * shared by every field in this class, and 0x0000 is the entry index. This first field is
   * therefore entry 0 of the drawable type. Android APIs treat a resource ID of 0 as no resource,
   * and none of these values is 0 because the package byte is always set.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;
  public static final int abc_action_bar_item_background_material = 0x7f070001;
  public static final int abc_btn_borderless_material = 0x7f070002;
  public static final int abc_btn_check_material = 0x7f070003;
  public static final int abc_btn_check_material_anim = 0x7f070004;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;
  public static final int abc_btn_colored_material = 0x7f070007;
  public static final int abc_btn_default_mtrl_shape = 0x7f070008;
  public static final int abc_btn_radio_material = 0x7f070009;
  public static final int abc_btn_radio_material_anim = 0x7f07000a;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;
  public static final int abc_cab_background_internal_bg = 0x7f07000f;
  public static final int abc_cab_background_top_material = 0x7f070010;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;
  public static final int abc_control_background_material = 0x7f070012;
  public static final int abc_dialog_material_background = 0x7f070013;
  public static final int abc_edit_text_material = 0x7f070014;
  public static final int abc_ic_ab_back_material = 0x7f070015;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;
  public static final int abc_ic_clear_material = 0x7f070017;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;
  public static final int abc_ic_go_search_api_material = 0x7f070019;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;
  public static final int abc_ic_menu_overflow_material = 0x7f07001c;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;
  public static final int abc_ic_search_api_material = 0x7f070020;
  public static final int abc_ic_voice_search_api_material = 0x7f070021;
  public static final int abc_item_background_holo_dark = 0x7f070022;
  public static final int abc_item_background_holo_light = 0x7f070023;
  public static final int abc_list_divider_material = 0x7f070024;
  public static final int abc_list_divider_mtrl_alpha = 0x7f070025;
  public static final int abc_list_focused_holo = 0x7f070026;
  public static final int abc_list_longpressed_holo = 0x7f070027;
  public static final int abc_list_pressed_holo_dark = 0x7f070028;
  public static final int abc_list_pressed_holo_light = 0x7f070029;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f07002a;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f07002b;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07002c;
  public static final int abc_list_selector_disabled_holo_light = 0x7f07002d;
  public static final int abc_list_selector_holo_dark = 0x7f07002e;
  public static final int abc_list_selector_holo_light = 0x7f07002f;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070030;
  public static final int abc_popup_background_mtrl_mult = 0x7f070031;
  public static final int abc_ratingbar_indicator_material = 0x7f070032;
  public static final int abc_ratingbar_material = 0x7f070033;
  public static final int abc_ratingbar_small_material = 0x7f070034;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070035;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070036;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070037;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070038;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070039;
  public static final int abc_seekbar_thumb_material = 0x7f07003a;
  public static final int abc_seekbar_tick_mark_material = 0x7f07003b;
  public static final int abc_seekbar_track_material = 0x7f07003c;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07003d;
  public static final int abc_spinner_textfield_background_material = 0x7f07003e;
  public static final int abc_star_black_48dp = 0x7f07003f;
  public static final int abc_star_half_black_48dp = 0x7f070040;
  public static final int abc_switch_thumb_material = 0x7f070041;
  public static final int abc_switch_track_mtrl_alpha = 0x7f070042;
  public static final int abc_tab_indicator_material = 0x7f070043;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070044;
  public static final int abc_text_cursor_material = 0x7f070045;
  public static final int abc_text_select_handle_left_mtrl = 0x7f070046;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f070047;
  public static final int abc_text_select_handle_right_mtrl = 0x7f070048;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070049;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f07004a;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07004b;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07004c;
  public static final int abc_textfield_search_material = 0x7f07004d;
  public static final int abc_vector_test = 0x7f07004e;
  /**
   * Entry indices advance by exactly one per field with no gaps, so a field's index equals its
   * zero-based position in the list. Worked example: anim_loading is the 80th field and its low
   * bits are 0x004f, which is 79 counting from zero.
   */
  public static final int anim_loading = 0x7f07004f;
  public static final int app_banner = 0x7f070050;
  public static final int app_bg = 0x7f070051;
  public static final int box_controller_top_bg = 0x7f070052;
  public static final int brvah_sample_footer_loading = 0x7f070053;
  public static final int brvah_sample_footer_loading_progress = 0x7f070054;
  public static final int btn_checkbox_checked_mtrl = 0x7f070055;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070056;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070057;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070058;
  public static final int btn_radio_off_mtrl = 0x7f070059;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f07005a;
  public static final int btn_radio_on_mtrl = 0x7f07005b;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f07005c;
  public static final int btn_shape_user_focus = 0x7f07005d;
  public static final int button_detail_collect = 0x7f07005e;
  public static final int button_detail_play = 0x7f07005f;
  public static final int button_detail_quick_search = 0x7f070060;
  public static final int button_detail_sort = 0x7f070061;
  public static final int button_dialog_main = 0x7f070062;
  public static final int button_home_sort_focus = 0x7f070063;
  public static final int com_live_rounded_rectangle = 0x7f070064;
  /**
   * The battery entries that follow occupy the consecutive IDs 0x7f070065 through 0x7f070071. That
   * adjacency comes only from their position in this list, and inserting a field before them would
   * renumber them. Select a level by field name rather than by adding an offset to a base ID.
   */
  public static final int dkplayer_battery_level = 0x7f070065;
  public static final int dkplayer_ic_action_arrow_back = 0x7f070066;
  public static final int dkplayer_ic_action_autorenew = 0x7f070067;
  public static final int dkplayer_ic_action_battery = 0x7f070068;
  public static final int dkplayer_ic_action_battery_10 = 0x7f070069;
  public static final int dkplayer_ic_action_battery_20 = 0x7f07006a;
  public static final int dkplayer_ic_action_battery_30 = 0x7f07006b;
  public static final int dkplayer_ic_action_battery_40 = 0x7f07006c;
  public static final int dkplayer_ic_action_battery_50 = 0x7f07006d;
  public static final int dkplayer_ic_action_battery_60 = 0x7f07006e;
  public static final int dkplayer_ic_action_battery_70 = 0x7f07006f;
  public static final int dkplayer_ic_action_battery_80 = 0x7f070070;
  public static final int dkplayer_ic_action_battery_90 = 0x7f070071;
  public static final int dkplayer_ic_action_brightness = 0x7f070072;
  public static final int dkplayer_ic_action_close = 0x7f070073;
  public static final int dkplayer_ic_action_fast_forward = 0x7f070074;
  public static final int dkplayer_ic_action_fast_rewind = 0x7f070075;
  public static final int dkplayer_ic_action_fullscreen = 0x7f070076;
  public static final int dkplayer_ic_action_fullscreen_exit = 0x7f070077;
  public static final int dkplayer_ic_action_lock_close = 0x7f070078;
  public static final int dkplayer_ic_action_lock_open = 0x7f070079;
  public static final int dkplayer_ic_action_pause = 0x7f07007a;
  public static final int dkplayer_ic_action_play_arrow = 0x7f07007b;
  public static final int dkplayer_ic_action_replay = 0x7f07007c;
  public static final int dkplayer_ic_action_volume_off = 0x7f07007d;
  public static final int dkplayer_ic_action_volume_up = 0x7f07007e;
  public static final int dkplayer_layer_progress_bar = 0x7f07007f;
  public static final int dkplayer_progress_loading = 0x7f070080;
  public static final int dkplayer_seekbar_thumb = 0x7f070081;
  public static final int dkplayer_seekbar_thumb_normal = 0x7f070082;
  public static final int dkplayer_seekbar_thumb_pressed = 0x7f070083;
  public static final int dkplayer_selector_full_screen_button = 0x7f070084;
  public static final int dkplayer_selector_lock_button = 0x7f070085;
  public static final int dkplayer_selector_play_button = 0x7f070086;
  public static final int dkplayer_shape_back_bg = 0x7f070087;
  public static final int dkplayer_shape_play_bg = 0x7f070088;
  public static final int dkplayer_shape_standard_controller_top_bg = 0x7f070089;
  public static final int dkplayer_shape_stardard_controller_bottom_bg = 0x7f07008a;
  public static final int dkplayer_shape_status_view_btn = 0x7f07008b;
  public static final int ic_guide_remote_leftright = 0x7f07008c;
  public static final int ic_guide_remote_menu = 0x7f07008d;
  public static final int ic_guide_remote_ok = 0x7f07008e;
  public static final int ic_guide_remote_updown = 0x7f07008f;
  public static final int ic_rocket = 0x7f070090;
  public static final int ic_star_collected = 0x7f070091;
  /**
   * Reading one of these fields costs nothing at run time, because the int is inlined. Resolving
   * it into a Drawable happens only when a caller passes it to a resource lookup, and that lookup
   * throws Resources.NotFoundException if the ID is absent from the loaded table.
   */
  public static final int icon_back = 0x7f070092;
  public static final int icon_collect = 0x7f070093;
  public static final int icon_delete = 0x7f070094;
  public static final int icon_empty = 0x7f070095;
  public static final int icon_error = 0x7f070096;
  public static final int icon_filter = 0x7f070097;
  public static final int icon_history = 0x7f070098;
  public static final int icon_img_placeholder = 0x7f070099;
  public static final int icon_live = 0x7f07009a;
  public static final int icon_loading = 0x7f07009b;
  public static final int icon_play = 0x7f07009c;
  public static final int icon_pre = 0x7f07009d;
  public static final int icon_push = 0x7f07009e;
  public static final int icon_search = 0x7f07009f;
  public static final int icon_setting = 0x7f0700a0;
  public static final int icon_video = 0x7f0700a1;
  public static final int img_loading_placeholder = 0x7f0700a2;
  public static final int input_dialog_api_input = 0x7f0700a3;
  public static final int input_search = 0x7f0700a4;
  public static final int loading_zennovik_red = 0x7f0700a5;
  public static final int luanch = 0x7f0700a6;
  /**
   * These are constant expressions, so they can serve as switch case labels or annotation
   * arguments. The values are pairwise distinct, running 0x7f0700a7 through 0x7f0700b2 for this
   * notification group, so a switch over them gets no duplicate labels.
   */
  public static final int notification_action_background = 0x7f0700a7;
  public static final int notification_bg = 0x7f0700a8;
  public static final int notification_bg_low = 0x7f0700a9;
  public static final int notification_bg_low_normal = 0x7f0700aa;
  public static final int notification_bg_low_pressed = 0x7f0700ab;
  public static final int notification_bg_normal = 0x7f0700ac;
  public static final int notification_bg_normal_pressed = 0x7f0700ad;
  public static final int notification_icon_background = 0x7f0700ae;
  public static final int notification_template_icon_bg = 0x7f0700af;
  public static final int notification_template_icon_low_bg = 0x7f0700b0;
  public static final int notification_tile_bg = 0x7f0700b1;
  public static final int notify_panel_notification_icon_bg = 0x7f0700b2;
  public static final int pick_bg = 0x7f0700b3;
  public static final int pick_normal = 0x7f0700b4;
  public static final int pick_select = 0x7f0700b5;
  public static final int pick_view_bg = 0x7f0700b6;
  public static final int progress_zennovik_red = 0x7f0700b7;
  public static final int progress_zennovik_white = 0x7f0700b8;
  /**
   * The shape_ fields run from 0x7f0700b9 to 0x7f0700d3, which is 27 consecutive entries (0xd3 -
   * 0xb9 = 26, plus one). An int belongs to this class exactly when its top 16 bits are 0x7f07 and
   * its low 16 bits are at most 0x00d9. That check holds only while the list stays as it is.
   */
  public static final int shape_bg_black_text_white2 = 0x7f0700b9;
  public static final int shape_dialog_bg_main = 0x7f0700ba;
  public static final int shape_dialog_filter_bg = 0x7f0700bb;
  public static final int shape_dialog_panel_square_bg = 0x7f0700bc;
  public static final int shape_exit_panel_bg = 0x7f0700bd;
  public static final int shape_key_hint_box = 0x7f0700be;
  public static final int shape_live_channel_num = 0x7f0700bf;
  public static final int shape_live_focus = 0x7f0700c0;
  public static final int shape_play_bottom = 0x7f0700c1;
  public static final int shape_play_mobile_center = 0x7f0700c2;
  public static final int shape_player_control_vod_seek = 0x7f0700c3;
  public static final int shape_player_control_vod_seek_thumb = 0x7f0700c4;
  public static final int shape_player_control_vod_seek_thumb_normal = 0x7f0700c5;
  public static final int shape_player_control_vod_seek_thumb_press = 0x7f0700c6;
  public static final int shape_setting_model_focus = 0x7f0700c7;
  public static final int shape_setting_sort_focus = 0x7f0700c8;
  public static final int shape_source_flag_focus = 0x7f0700c9;
  public static final int shape_source_flag_line = 0x7f0700ca;
  public static final int shape_source_focus = 0x7f0700cb;
  public static final int shape_source_series_focus = 0x7f0700cc;
  public static final int shape_thumb_bottom_name = 0x7f0700cd;
  public static final int shape_thumb_lang = 0x7f0700ce;
  public static final int shape_thumb_note = 0x7f0700cf;
  public static final int shape_thumb_year = 0x7f0700d0;
  public static final int shape_update_progress = 0x7f0700d1;
  public static final int shape_user_focus = 0x7f0700d2;
  public static final int shape_user_search = 0x7f0700d3;
  /**
   * splash sits at entry 0x00d4, which is 212, again matching its zero-based position among the
   * fields. To test a value against this table, compare the whole int rather than the low bits
   * alone. Other resource types in the same package also carry the 0x7f prefix and differ only in
   * the type byte, so their low bits can coincide with these.
   */
  public static final int splash = 0x7f0700d4;
  public static final int tooltip_frame_dark = 0x7f0700d5;
  public static final int tooltip_frame_light = 0x7f0700d6;
  public static final int utils_toast_bg = 0x7f0700d7;
  public static final int vod_pause = 0x7f0700d8;
  /**
   * The last entry, 0x00d9 = 217, puts the table at 218 drawables, one per field from the first to
   * this one. The IDs are meaningful only for the resource table built with this class. Do not
   * store them, send them elsewhere or compare them across builds, because adding or removing a
   * drawable renumbers later entries and a stored number could then name a different drawable.
   */
  public static final int vod_play = 0x7f0700d9;

  /**
   * The private constructor stops instances from being created outside the class. All access goes
   * through the static fields, so nothing ever needs an object of this type.
   */
  private R$drawable() {}
}
