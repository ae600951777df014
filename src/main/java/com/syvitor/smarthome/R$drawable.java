/*
 * Holds integer handles for image and state-list resources that UI code passes to Android calls
 * such as ImageView.setImageResource, View.setBackgroundResource or ContextCompat.getDrawable,
 * which use the handle to look up the matching resource at run time. Every member is a public
 * static final int initialised with a hexadecimal literal, so each is a compile-time constant that
 * the Java compiler copies into any class that reads it. No state is shared and no call order is
 * needed. The 681 values rise in steps of one from 0x7f070028 to 0x7f0702d0 as the names run in
 * character-code order, so no value repeats.
 */
package com.syvitor.smarthome;

/**
 * Final, and with a private constructor, so it can be neither subclassed nor instantiated; members
 * are read statically, as in R$drawable.add wherever an int drawable handle is expected. Because
 * callers hold copies of the numbers rather than links to the fields, a changed value here reaches
 * another class only once that class is compiled again, and an older compiled caller keeps the
 * number it copied.
 */
public final class R$drawable {
  /**
   * Lowest value in the table, and a base for checking offsets: welcome is 0x7f0702d0, and
   * 0x7f0702d0 minus 0x7f070028 is 0x2a8, or 680. That equals the number of fields declared after
   * this one, so with the values rising throughout, none is skipped or used twice in between.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070028;

  public static final int abc_action_bar_item_background_material = 0x7f070029;

  public static final int abc_btn_borderless_material = 0x7f07002a;

  public static final int abc_btn_check_material = 0x7f07002b;

  public static final int abc_btn_check_material_anim = 0x7f07002c;

  /**
   * Number suffixes in names do not carry into the values: abc_btn_check_to_on_mtrl_000 is
   * 0x7f07002d and the _015 entry is 0x7f07002e, a gap of one and not fifteen. Code that wants a
   * given suffix must name that constant instead of deriving it from a neighbour.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07002d;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07002e;

  public static final int abc_btn_colored_material = 0x7f07002f;

  public static final int abc_btn_default_mtrl_shape = 0x7f070030;

  public static final int abc_btn_radio_material = 0x7f070031;

  public static final int abc_btn_radio_material_anim = 0x7f070032;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070033;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070034;

  /**
   * The same holds for the switch pair: the _00001 and _00012 entries are 0x7f070035 and
   * 0x7f070036, adjacent despite the eleven between their suffixes.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070035;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070036;

  public static final int abc_cab_background_internal_bg = 0x7f070037;

  public static final int abc_cab_background_top_material = 0x7f070038;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070039;

  public static final int abc_control_background_material = 0x7f07003a;

  public static final int abc_dialog_material_background = 0x7f07003b;

  public static final int abc_edit_text_material = 0x7f07003c;

  public static final int abc_ic_ab_back_material = 0x7f07003d;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07003e;

  public static final int abc_ic_clear_material = 0x7f07003f;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070040;

  public static final int abc_ic_go_search_api_material = 0x7f070041;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070042;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070043;

  public static final int abc_ic_menu_overflow_material = 0x7f070044;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070045;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070046;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070047;

  public static final int abc_ic_search_api_material = 0x7f070048;

  public static final int abc_ic_voice_search_api_material = 0x7f070049;

  public static final int abc_item_background_holo_dark = 0x7f07004a;

  public static final int abc_item_background_holo_light = 0x7f07004b;

  /**
   * Names sharing a prefix sort together, so the abc_list_ entries fill one unbroken band:
   * abc_list_divider_material at 0x7f07004c through abc_list_selector_holo_light at 0x7f070057.
   * 0x57 minus 0x4c plus one gives twelve handles.
   */
  public static final int abc_list_divider_material = 0x7f07004c;

  public static final int abc_list_divider_mtrl_alpha = 0x7f07004d;

  public static final int abc_list_focused_holo = 0x7f07004e;

  public static final int abc_list_longpressed_holo = 0x7f07004f;

  public static final int abc_list_pressed_holo_dark = 0x7f070050;

  public static final int abc_list_pressed_holo_light = 0x7f070051;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070052;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f070053;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f070054;

  public static final int abc_list_selector_disabled_holo_light = 0x7f070055;

  public static final int abc_list_selector_holo_dark = 0x7f070056;

  public static final int abc_list_selector_holo_light = 0x7f070057;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070058;

  public static final int abc_popup_background_mtrl_mult = 0x7f070059;

  public static final int abc_ratingbar_indicator_material = 0x7f07005a;

  public static final int abc_ratingbar_material = 0x7f07005b;

  public static final int abc_ratingbar_small_material = 0x7f07005c;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07005d;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07005e;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f07005f;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070060;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070061;

  public static final int abc_seekbar_thumb_material = 0x7f070062;

  public static final int abc_seekbar_tick_mark_material = 0x7f070063;

  public static final int abc_seekbar_track_material = 0x7f070064;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f070065;

  public static final int abc_spinner_textfield_background_material = 0x7f070066;

  public static final int abc_star_black_48dp = 0x7f070067;

  public static final int abc_star_half_black_48dp = 0x7f070068;

  public static final int abc_switch_thumb_material = 0x7f070069;

  public static final int abc_switch_track_mtrl_alpha = 0x7f07006a;

  public static final int abc_tab_indicator_material = 0x7f07006b;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f07006c;

  public static final int abc_text_cursor_material = 0x7f07006d;

  public static final int abc_text_select_handle_left_mtrl = 0x7f07006e;

  public static final int abc_text_select_handle_middle_mtrl = 0x7f07006f;

  public static final int abc_text_select_handle_right_mtrl = 0x7f070070;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070071;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f070072;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070073;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070074;

  public static final int abc_textfield_search_material = 0x7f070075;

  public static final int abc_vector_test = 0x7f070076;

  /**
   * about_logo at 0x7f070077 sits 0x4f, or 79, places after the first constant, making it the 80th
   * declared. The 79 abc_ names fill the slots before it because "abc" sorts ahead of "abo", with
   * 'c' before 'o'.
   */
  public static final int about_logo = 0x7f070077;

  public static final int add = 0x7f070078;

  public static final int add_schedule = 0x7f070079;

  public static final int avd_hide_password = 0x7f07007a;

  public static final int avd_show_password = 0x7f07007b;

  /**
   * The four black_bg_ handles are consecutive, 0x7f07007c through 0x7f07007f. Within the values
   * shown, black_bg_1 plus n minus 1 gives black_bg_n for n from 1 to 4; for n = 3 that is
   * 0x7f07007c + 2 = 0x7f07007e. Such arithmetic holds only while the values stay exactly as
   * written here.
   */
  public static final int black_bg_1 = 0x7f07007c;

  public static final int black_bg_2 = 0x7f07007d;

  public static final int black_bg_3 = 0x7f07007e;

  public static final int black_bg_4 = 0x7f07007f;

  /**
   * For each of the three black_btn_bg_ levels, the _pressed handle is the _normal handle plus
   * one: 0x7f070080 and 0x7f070081 for level 1, up to 0x7f070084 and 0x7f070085 for level 3. This
   * works because "normal" sorts before "pressed" and no other name shares those prefixes.
   */
  public static final int black_btn_bg_1_normal = 0x7f070080;

  public static final int black_btn_bg_1_pressed = 0x7f070081;

  public static final int black_btn_bg_2_normal = 0x7f070082;

  public static final int black_btn_bg_2_pressed = 0x7f070083;

  public static final int black_btn_bg_3_normal = 0x7f070084;

  public static final int black_btn_bg_3_pressed = 0x7f070085;

  public static final int black_circle_bg_1 = 0x7f070086;

  public static final int black_circle_bg_2 = 0x7f070087;

  public static final int black_square_btn_bg_1_normal = 0x7f070088;

  public static final int black_square_btn_bg_1_pressed = 0x7f070089;

  /**
   * btn_checkbox_ and btn_radio_ each hold four handles, 0x7f07008a to 0x7f07008d and 0x7f07008e
   * to 0x7f070091. An animation name lands right after the still image it starts from:
   * btn_radio_off_mtrl at 0x7f07008e precedes btn_radio_off_to_on_mtrl_animation at 0x7f07008f
   * because 'm' sorts before 't'.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f07008a;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07008b;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f07008c;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f07008d;

  public static final int btn_radio_off_mtrl = 0x7f07008e;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f07008f;

  public static final int btn_radio_on_mtrl = 0x7f070090;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070091;

  public static final int burn_icon = 0x7f070092;

  public static final int calendar = 0x7f070093;

  public static final int calendar_bg_selector = 0x7f070094;

  public static final int calendar_text_selector = 0x7f070095;

  public static final int camera_adjust = 0x7f070096;

  public static final int camera_bg = 0x7f070097;

  public static final int camera_password = 0x7f070098;

  public static final int camera_screen = 0x7f070099;

  public static final int channel_clear = 0x7f07009a;

  public static final int channel_ok = 0x7f07009b;

  public static final int chat_message_failure = 0x7f07009c;

  public static final int chat_time_bg = 0x7f07009d;

  public static final int chat_user = 0x7f07009e;

  /**
   * checkbox2 at 0x7f0700a0 falls between checkbox at 0x7f07009f and checkbox_normal at
   * 0x7f0700a1. A name sorts before any longer name that begins with it, and the digit '2' has a
   * lower character code than '_'.
   */
  public static final int checkbox = 0x7f07009f;

  public static final int checkbox2 = 0x7f0700a0;

  public static final int checkbox_normal = 0x7f0700a1;

  public static final int checkbox_normal_1 = 0x7f0700a2;

  public static final int checkbox_pressed = 0x7f0700a3;

  public static final int checkbox_pressed_1 = 0x7f0700a4;

  public static final int checked = 0x7f0700a5;

  public static final int circle_number_bg = 0x7f0700a6;

  public static final int circle_progress = 0x7f0700a7;

  public static final int close = 0x7f0700a8;

  public static final int curtain_line = 0x7f0700a9;

  public static final int day_text_color = 0x7f0700aa;

  public static final int default_head = 0x7f0700ab;

  public static final int default_image = 0x7f0700ac;

  public static final int default_rotate = 0x7f0700ad;

  public static final int default_scene_bg = 0x7f0700ae;

  public static final int delete = 0x7f0700af;

  public static final int design_fab_background = 0x7f0700b0;

  public static final int design_ic_visibility = 0x7f0700b1;

  public static final int design_ic_visibility_off = 0x7f0700b2;

  public static final int design_password_eye = 0x7f0700b3;

  public static final int design_snackbar_background = 0x7f0700b4;

  /**
   * The air-conditioner entries span 0x7f0700b5 to 0x7f0700bf, eleven handles. Stateless images
   * sit among the _normal/_pressed pairs: cool at 0x7f0700b5 comes just before cool_normal at
   * 0x7f0700b6, while pairs such as dehumidification_normal and _pressed, at 0x7f0700b8 and
   * 0x7f0700b9, stay adjacent. The heat and hot names are separate entries, at 0x7f0700ba and
   * 0x7f0700bb.
   */
  public static final int device_air_conditioner_cool = 0x7f0700b5;

  public static final int device_air_conditioner_cool_normal = 0x7f0700b6;

  public static final int device_air_conditioner_cool_pressed = 0x7f0700b7;

  public static final int device_air_conditioner_dehumidification_normal = 0x7f0700b8;

  public static final int device_air_conditioner_dehumidification_pressed = 0x7f0700b9;

  public static final int device_air_conditioner_heat = 0x7f0700ba;

  public static final int device_air_conditioner_hot_normal = 0x7f0700bb;

  public static final int device_air_conditioner_hot_pressed = 0x7f0700bc;

  public static final int device_air_conditioner_off = 0x7f0700bd;

  public static final int device_air_conditioner_wind_normal = 0x7f0700be;

  public static final int device_air_conditioner_wind_pressed = 0x7f0700bf;

  public static final int device_atomization_film_off = 0x7f0700c0;

  public static final int device_atomization_film_on = 0x7f0700c1;

  public static final int device_config = 0x7f0700c2;

  public static final int device_controller_bg = 0x7f0700c3;

  /**
   * For the four controller directions the pressed handle is again normal plus one: down
   * 0x7f0700c4/0x7f0700c5, left 0x7f0700c6/0x7f0700c7, right 0x7f0700c8/0x7f0700c9, up
   * 0x7f0700ca/0x7f0700cb. The directions follow spelling, not layout, so stepping by two from
   * down visits left, right and then up.
   */
  public static final int device_controller_down_normal = 0x7f0700c4;

  public static final int device_controller_down_pressed = 0x7f0700c5;

  public static final int device_controller_left_normal = 0x7f0700c6;

  public static final int device_controller_left_pressed = 0x7f0700c7;

  public static final int device_controller_right_normal = 0x7f0700c8;

  public static final int device_controller_right_pressed = 0x7f0700c9;

  public static final int device_controller_up_normal = 0x7f0700ca;

  public static final int device_controller_up_pressed = 0x7f0700cb;

  public static final int device_curtain_bg = 0x7f0700cc;

  public static final int device_curtain_line = 0x7f0700cd;

  public static final int device_curtain_logo = 0x7f0700ce;

  /**
   * device_curtain_off, _offs, _on and _ons take 0x7f0700cf to 0x7f0700d2 in that order, because
   * "off" is a prefix of "offs" and 'f' sorts before 'n'. The longer names have handles of their
   * own and are not interchangeable with the shorter ones.
   */
  public static final int device_curtain_off = 0x7f0700cf;

  public static final int device_curtain_offs = 0x7f0700d0;

  public static final int device_curtain_on = 0x7f0700d1;

  public static final int device_curtain_ons = 0x7f0700d2;

  public static final int device_curtain_stop = 0x7f0700d3;

  public static final int device_dot_cool = 0x7f0700d4;

  public static final int device_dot_hot = 0x7f0700d5;

  public static final int device_dot_normal = 0x7f0700d6;

  public static final int device_environment_bg = 0x7f0700d7;

  public static final int device_environment_logo = 0x7f0700d8;

  public static final int device_fm_collection_normal = 0x7f0700d9;

  public static final int device_fm_collection_pressed = 0x7f0700da;

  /**
   * device_fm_player_1 to _3 occupy 0x7f0700db to 0x7f0700dd, and device_music_player_1 and _2 sit
   * later at 0x7f0700ea and 0x7f0700eb. Each set is contiguous on its own, but the sets start
   * 0x7f0700ea minus 0x7f0700db, fifteen, apart, with other device_ entries in between.
   */
  public static final int device_fm_player_1 = 0x7f0700db;

  public static final int device_fm_player_2 = 0x7f0700dc;

  public static final int device_fm_player_3 = 0x7f0700dd;

  public static final int device_humidity_bg = 0x7f0700de;

  public static final int device_last_normal = 0x7f0700df;

  public static final int device_last_pressed = 0x7f0700e0;

  public static final int device_light_bg = 0x7f0700e1;

  public static final int device_light_color = 0x7f0700e2;

  public static final int device_light_logo = 0x7f0700e3;

  public static final int device_light_name_bg = 0x7f0700e4;

  public static final int device_loading = 0x7f0700e5;

  public static final int device_menu_normal = 0x7f0700e6;

  public static final int device_menu_pressed = 0x7f0700e7;

  public static final int device_movie_bg = 0x7f0700e8;

  public static final int device_movie_logo = 0x7f0700e9;

  public static final int device_music_player_1 = 0x7f0700ea;

  public static final int device_music_player_2 = 0x7f0700eb;

  public static final int device_next_normal = 0x7f0700ec;

  public static final int device_next_pressed = 0x7f0700ed;

  public static final int device_open_normal = 0x7f0700ee;

  public static final int device_open_pressed = 0x7f0700ef;

  public static final int device_out_normal = 0x7f0700f0;

  public static final int device_out_pressed = 0x7f0700f1;

  public static final int device_play_normal = 0x7f0700f2;

  public static final int device_play_pressed = 0x7f0700f3;

  public static final int device_pm_bg = 0x7f0700f4;

  public static final int device_screen_down_normal = 0x7f0700f5;

  public static final int device_screen_down_pressed = 0x7f0700f6;

  public static final int device_screen_pause_normal = 0x7f0700f7;

  public static final int device_screen_pause_pressed = 0x7f0700f8;

  public static final int device_screen_up_normal = 0x7f0700f9;

  public static final int device_screen_up_pressed = 0x7f0700fa;

  public static final int device_security_bg = 0x7f0700fb;

  public static final int device_security_logo = 0x7f0700fc;

  public static final int device_security_switch_normal = 0x7f0700fd;

  public static final int device_security_switch_pressed = 0x7f0700fe;

  public static final int device_sensor_bg = 0x7f0700ff;

  public static final int device_sensor_logo = 0x7f070100;

  public static final int device_single_bg = 0x7f070101;

  public static final int device_single_logo = 0x7f070102;

  public static final int device_sj_normal = 0x7f070103;

  public static final int device_sj_pressed = 0x7f070104;

  /**
   * The switch images group by state first: off_1 0x7f070105, off_2 0x7f070106, on_1 0x7f070107,
   * on_2 0x7f070108. So the on handle for a given number is its off handle plus two; adding one to
   * off_1 lands on off_2.
   */
  public static final int device_switch_off_1 = 0x7f070105;

  public static final int device_switch_off_2 = 0x7f070106;

  public static final int device_switch_on_1 = 0x7f070107;

  public static final int device_switch_on_2 = 0x7f070108;

  public static final int device_wind_direction_down_normal = 0x7f070109;

  public static final int device_wind_direction_down_pressed = 0x7f07010a;

  public static final int device_wind_direction_up_normal = 0x7f07010b;

  public static final int device_wind_direction_up_pressed = 0x7f07010c;

  /**
   * Wind-speed handles do not pair normal with pressed. For the high level, cool_pressed is
   * 0x7f07010d, hot_pressed 0x7f07010e and normal 0x7f07010f, and the low and middle levels repeat
   * this three-step pattern from 0x7f070110 and 0x7f070113. A level's normal handle is its
   * cool_pressed handle plus two, and the levels sort as high, low, middle rather than by speed.
   */
  public static final int device_wind_speed_high_cool_pressed = 0x7f07010d;

  public static final int device_wind_speed_high_hot_pressed = 0x7f07010e;

  public static final int device_wind_speed_high_normal = 0x7f07010f;

  public static final int device_wind_speed_low_cool_pressed = 0x7f070110;

  public static final int device_wind_speed_low_hot_pressed = 0x7f070111;

  public static final int device_wind_speed_low_normal = 0x7f070112;

  public static final int device_wind_speed_middle_cool_pressed = 0x7f070113;

  public static final int device_wind_speed_middle_hot_pressed = 0x7f070114;

  public static final int device_wind_speed_middle_normal = 0x7f070115;

  public static final int device_xh_normal = 0x7f070116;

  public static final int device_xh_pressed = 0x7f070117;

  public static final int dialog_bottom_bg = 0x7f070118;

  public static final int dialog_top_bg = 0x7f070119;

  public static final int dodge_icon = 0x7f07011a;

  public static final int down = 0x7f07011b;

  public static final int download_icon = 0x7f07011c;

  public static final int draw_able_button_bg = 0x7f07011d;

  public static final int draw_audio_other_pic = 0x7f07011e;

  public static final int draw_audio_self_pic = 0x7f07011f;

  public static final int draw_black_btn_bg_1_selector = 0x7f070120;

  public static final int draw_black_btn_bg_2_selector = 0x7f070121;

  public static final int draw_black_btn_bg_3_selector = 0x7f070122;

  public static final int draw_black_square_btn_bg_1_selector = 0x7f070123;

  public static final int draw_blue_bg = 0x7f070124;

  public static final int draw_chat_album_selector = 0x7f070125;

  public static final int draw_chat_edit_text_background_selector = 0x7f070126;

  public static final int draw_chat_keyboard_selector = 0x7f070127;

  public static final int draw_chat_message_other_bg_selector = 0x7f070128;

  public static final int draw_chat_message_self_bg_selector = 0x7f070129;

  public static final int draw_chat_plugin_toggle_selector = 0x7f07012a;

  public static final int draw_chat_send_toggle_selector = 0x7f07012b;

  public static final int draw_chat_time_bg = 0x7f07012c;

  public static final int draw_chat_voice_input_selector = 0x7f07012d;

  public static final int draw_chat_voice_toggle_selector = 0x7f07012e;

  /**
   * The draw_device_ names run unbroken from 0x7f07012f to 0x7f070156: 0x156 minus 0x12f plus one
   * gives 40 entries, most ending in _selector. A selector's handle is a plain int like any single
   * image's, so the compiler cannot tell the two apart, nor tell a drawable handle from any other
   * int passed in its place.
   */
  public static final int draw_device_air_conditioner_cool_selector = 0x7f07012f;

  public static final int draw_device_air_conditioner_dehumidification_selector = 0x7f070130;

  public static final int draw_device_air_conditioner_heat_selector = 0x7f070131;

  public static final int draw_device_air_conditioner_wind_selector = 0x7f070132;

  public static final int draw_device_controller_down_selector = 0x7f070133;

  public static final int draw_device_controller_left_selector = 0x7f070134;

  public static final int draw_device_controller_right_selector = 0x7f070135;

  public static final int draw_device_controller_up_selector = 0x7f070136;

  public static final int draw_device_curtain_progress_bar_progress = 0x7f070137;

  public static final int draw_device_floor_heating_floor_selector = 0x7f070138;

  public static final int draw_device_floor_heating_room_selector = 0x7f070139;

  public static final int draw_device_fm_collection_selector = 0x7f07013a;

  public static final int draw_device_indicator_selector = 0x7f07013b;

  public static final int draw_device_last_selector = 0x7f07013c;

  public static final int draw_device_menu_selector = 0x7f07013d;

  public static final int draw_device_next_selector = 0x7f07013e;

  public static final int draw_device_notify_text_color_selector = 0x7f07013f;

  public static final int draw_device_open_selector = 0x7f070140;

  public static final int draw_device_out_selector = 0x7f070141;

  public static final int draw_device_play_selector = 0x7f070142;

  public static final int draw_device_screen_down_selector = 0x7f070143;

  public static final int draw_device_screen_pause_selector = 0x7f070144;

  public static final int draw_device_screen_up_selector = 0x7f070145;

  public static final int draw_device_security_switch_selector = 0x7f070146;

  public static final int draw_device_seek_bar = 0x7f070147;

  public static final int draw_device_sj_selector = 0x7f070148;

  public static final int draw_device_switch_1_selector = 0x7f070149;

  public static final int draw_device_switch_2_selector = 0x7f07014a;

  public static final int draw_device_switch_3_selector = 0x7f07014b;

  public static final int draw_device_text_color_selector = 0x7f07014c;

  public static final int draw_device_wind_direction_horizontal_selector = 0x7f07014d;

  public static final int draw_device_wind_direction_swings_selector = 0x7f07014e;

  public static final int draw_device_wind_direction_vertical_selector = 0x7f07014f;

  public static final int draw_device_wind_speed_high_cool_selector = 0x7f070150;

  public static final int draw_device_wind_speed_high_heat_selector = 0x7f070151;

  public static final int draw_device_wind_speed_low_cool_selector = 0x7f070152;

  public static final int draw_device_wind_speed_low_heat_selector = 0x7f070153;

  public static final int draw_device_wind_speed_medium_cool_selector = 0x7f070154;

  public static final int draw_device_wind_speed_medium_heat_selector = 0x7f070155;

  public static final int draw_device_xh_selector = 0x7f070156;

  /**
   * The dialog entries run from draw_dialog_bg at 0x7f070157 to draw_dialog_top_bg_selector at
   * 0x7f07016a, twenty handles. The left, right and top groups each list _normal, _pressed and
   * _selector in a row (left at 0x7f070160, 0x7f070161, 0x7f070162), while middle has only a
   * selector, at 0x7f070163.
   */
  public static final int draw_dialog_bg = 0x7f070157;

  public static final int draw_dialog_bg_normal = 0x7f070158;

  public static final int draw_dialog_bg_pressed = 0x7f070159;

  public static final int draw_dialog_bg_selector = 0x7f07015a;

  public static final int draw_dialog_button_bg_1_selector = 0x7f07015b;

  public static final int draw_dialog_button_bg_normal = 0x7f07015c;

  public static final int draw_dialog_button_bg_pressed = 0x7f07015d;

  public static final int draw_dialog_button_bg_selector = 0x7f07015e;

  public static final int draw_dialog_channel_bg = 0x7f07015f;

  public static final int draw_dialog_left_bg_normal = 0x7f070160;

  public static final int draw_dialog_left_bg_pressed = 0x7f070161;

  public static final int draw_dialog_left_bg_selector = 0x7f070162;

  public static final int draw_dialog_middle_bg_selector = 0x7f070163;

  public static final int draw_dialog_register_bg = 0x7f070164;

  public static final int draw_dialog_right_bg_normal = 0x7f070165;

  public static final int draw_dialog_right_bg_pressed = 0x7f070166;

  public static final int draw_dialog_right_bg_selector = 0x7f070167;

  public static final int draw_dialog_top_bg_normal = 0x7f070168;

  public static final int draw_dialog_top_bg_pressed = 0x7f070169;

  public static final int draw_dialog_top_bg_selector = 0x7f07016a;

  public static final int draw_disable_button_bg = 0x7f07016b;

  public static final int draw_edit_bg = 0x7f07016c;

  public static final int draw_edit_black_bg = 0x7f07016d;

  public static final int draw_gray_bg = 0x7f07016e;

  public static final int draw_image_download_bg_selector = 0x7f07016f;

  public static final int draw_indicator_device_light_selector = 0x7f070170;

  public static final int draw_indicator_scene_light_selector = 0x7f070171;

  public static final int draw_input_source_selector = 0x7f070172;

  public static final int draw_list_item_selector = 0x7f070173;

  public static final int draw_load = 0x7f070174;

  public static final int draw_loading = 0x7f070175;

  public static final int draw_notify_config_radio_selector = 0x7f070176;

  public static final int draw_record_anim = 0x7f070177;

  public static final int draw_red_bg = 0x7f070178;

  public static final int draw_scene_atomization_film_open_selector = 0x7f070179;

  public static final int draw_scene_delete_selector = 0x7f07017a;

  public static final int draw_scene_device_open_selector = 0x7f07017b;

  public static final int draw_scene_device_selector = 0x7f07017c;

  public static final int draw_scene_light_open_selector = 0x7f07017d;

  public static final int draw_scene_music_open_selector = 0x7f07017e;

  public static final int draw_scene_open_selector = 0x7f07017f;

  public static final int draw_scene_switch_selector = 0x7f070180;

  public static final int draw_shake_selector = 0x7f070181;

  public static final int draw_switch_track = 0x7f070182;

  public static final int draw_tab_no_checked_bg = 0x7f070183;

  public static final int draw_tab_off_line_selector = 0x7f070184;

  public static final int draw_tab_on_line_selector = 0x7f070185;

  public static final int draw_timer_week_day_item_selector = 0x7f070186;

  public static final int draw_toast_bg = 0x7f070187;

  public static final int draw_volume_add_selector = 0x7f070188;

  public static final int draw_volume_reduce_selector = 0x7f070189;

  public static final int draw_white_bg = 0x7f07018a;

  public static final int ecloud_icon = 0x7f07018b;

  public static final int email = 0x7f07018c;

  public static final int error_image = 0x7f07018d;

  public static final int floor_temperature_normal = 0x7f07018e;

  public static final int floor_temperature_selected = 0x7f07018f;

  /**
   * guide_1 to guide_3 are 0x7f070190 to 0x7f070192, and guide_dot_normal follows at 0x7f070193. A
   * loop that steps from guide_1 by one must stop at guide_1 + 2, or the next step yields a dot
   * image instead of a guide page.
   */
  public static final int guide_1 = 0x7f070190;

  public static final int guide_2 = 0x7f070191;

  public static final int guide_3 = 0x7f070192;

  public static final int guide_dot_normal = 0x7f070193;

  public static final int guide_dot_selected = 0x7f070194;

  public static final int head_bg = 0x7f070195;

  public static final int home_circular = 0x7f070196;

  public static final int home_dot_air_conditioner = 0x7f070197;

  public static final int home_dot_light = 0x7f070198;

  public static final int home_dot_movie = 0x7f070199;

  public static final int home_message = 0x7f07019a;

  public static final int home_message_scene_add = 0x7f07019b;

  public static final int home_message_scene_close = 0x7f07019c;

  public static final int home_message_scene_open = 0x7f07019d;

  public static final int home_room_bg = 0x7f07019e;

  public static final int ic_arrow_back_black_24 = 0x7f07019f;

  public static final int ic_arrow_down_24dp = 0x7f0701a0;

  public static final int ic_arrow_drop_down_white_24dp = 0x7f0701a1;

  public static final int ic_check_white_18dp = 0x7f0701a2;

  public static final int ic_clear_black_24 = 0x7f0701a3;

  public static final int ic_clock_black_24dp = 0x7f0701a4;

  public static final int ic_download = 0x7f0701a5;

  public static final int ic_empty_dracula = 0x7f0701a6;

  public static final int ic_empty_zhihu = 0x7f0701a7;

  public static final int ic_gif = 0x7f0701a8;

  public static final int ic_keyboard_black_24dp = 0x7f0701a9;

  public static final int ic_m3_chip_check = 0x7f0701aa;

  public static final int ic_m3_chip_checked_circle = 0x7f0701ab;

  public static final int ic_m3_chip_close = 0x7f0701ac;

  public static final int ic_mtrl_checked_circle = 0x7f0701ad;

  public static final int ic_mtrl_chip_checked_black = 0x7f0701ae;

  public static final int ic_mtrl_chip_checked_circle = 0x7f0701af;

  public static final int ic_mtrl_chip_close_circle = 0x7f0701b0;

  public static final int ic_photo_camera_white_24dp = 0x7f0701b1;

  public static final int ic_play_circle_outline_white_48dp = 0x7f0701b2;

  public static final int ic_preview_radio_off = 0x7f0701b3;

  public static final int ic_preview_radio_on = 0x7f0701b4;

  public static final int ic_search_black_24 = 0x7f0701b5;

  /**
   * icon at 0x7f0701b6 comes after all the ic_ entries because '_' has a lower character code than
   * 'o'. icon_error and icon_launcher, at 0x7f0701b7 and 0x7f0701b8, follow it directly since
   * "icon" is their prefix.
   */
  public static final int icon = 0x7f0701b6;

  public static final int icon_error = 0x7f0701b7;

  public static final int icon_launcher = 0x7f0701b8;

  public static final int icon_up = 0x7f0701b9;

  public static final int image_back = 0x7f0701ba;

  public static final int indicator_normal = 0x7f0701bb;

  public static final int indicator_pressed = 0x7f0701bc;

  public static final int indicator_selected_bg = 0x7f0701bd;

  public static final int info_icon = 0x7f0701be;

  public static final int input_source_checked = 0x7f0701bf;

  public static final int input_source_no_checked = 0x7f0701c0;

  public static final int jiantou_back = 0x7f0701c1;

  public static final int jiantou_down = 0x7f0701c2;

  public static final int jiantou_right = 0x7f0701c3;

  public static final int jiantou_up = 0x7f0701c4;

  public static final int line_h = 0x7f0701c5;

  public static final int line_v = 0x7f0701c6;

  public static final int line_v_2 = 0x7f0701c7;

  public static final int list_dialog_bg = 0x7f0701c8;

  public static final int load = 0x7f0701c9;

  public static final int loading = 0x7f0701ca;

  public static final int login_logo = 0x7f0701cb;

  public static final int login_name = 0x7f0701cc;

  public static final int login_password = 0x7f0701cd;

  public static final int login_phone = 0x7f0701ce;

  /**
   * The m3_ names come before main_ because the digit '3' sorts ahead of every letter. They fill
   * 0x7f0701cf to 0x7f0701da, twelve handles.
   */
  public static final int m3_appbar_background = 0x7f0701cf;

  public static final int m3_avd_hide_password = 0x7f0701d0;

  public static final int m3_avd_show_password = 0x7f0701d1;

  public static final int m3_bottom_sheet_drag_handle = 0x7f0701d2;

  public static final int m3_password_eye = 0x7f0701d3;

  public static final int m3_popupmenu_background_overlay = 0x7f0701d4;

  public static final int m3_radiobutton_ripple = 0x7f0701d5;

  public static final int m3_selection_control_ripple = 0x7f0701d6;

  public static final int m3_tabs_background = 0x7f0701d7;

  public static final int m3_tabs_line_indicator = 0x7f0701d8;

  public static final int m3_tabs_rounded_line_indicator = 0x7f0701d9;

  public static final int m3_tabs_transparent_background = 0x7f0701da;

  public static final int main_connect_status_e_cloud = 0x7f0701db;

  /**
   * The three main_connect_status_ handles, 0x7f0701db to 0x7f0701dd, run e_cloud, failure, host
   * in spelling order. Code that picks one from a status value should name each constant directly
   * rather than add an offset to the first.
   */
  public static final int main_connect_status_failure = 0x7f0701dc;

  public static final int main_connect_status_host = 0x7f0701dd;

  public static final int main_menu = 0x7f0701de;

  public static final int main_tab_bg = 0x7f0701df;

  public static final int main_tab_off_line_checked = 0x7f0701e0;

  public static final int main_tab_on_line_checked = 0x7f0701e1;

  public static final int main_voice_normal = 0x7f0701e2;

  public static final int material_cursor_drawable = 0x7f0701e3;

  public static final int material_ic_calendar_black_24dp = 0x7f0701e4;

  public static final int material_ic_clear_black_24dp = 0x7f0701e5;

  public static final int material_ic_edit_black_24dp = 0x7f0701e6;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0701e7;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0701e8;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0701e9;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0701ea;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0701eb;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0701ec;

  public static final int media_button_back = 0x7f0701ed;

  public static final int media_button_main = 0x7f0701ee;

  public static final int menu = 0x7f0701ef;

  /**
   * menu is 0x7f0701ef, and the fourteen menu_ entries follow at 0x7f0701f0 through 0x7f0701fd. As
   * distinct constant ints they can all serve as case labels in one switch without a
   * duplicate-label compile error.
   */
  public static final int menu_about_us = 0x7f0701f0;

  public static final int menu_bill = 0x7f0701f1;

  public static final int menu_experience = 0x7f0701f2;

  public static final int menu_family = 0x7f0701f3;

  public static final int menu_history_message = 0x7f0701f4;

  public static final int menu_host_upgrade = 0x7f0701f5;

  public static final int menu_mall = 0x7f0701f6;

  public static final int menu_push = 0x7f0701f7;

  public static final int menu_schedule = 0x7f0701f8;

  public static final int menu_setting = 0x7f0701f9;

  public static final int menu_skin = 0x7f0701fa;

  public static final int menu_system_message = 0x7f0701fb;

  public static final int menu_toggle_home = 0x7f0701fc;

  public static final int menu_vip_bg = 0x7f0701fd;

  public static final int microphone = 0x7f0701fe;

  public static final int mobile = 0x7f0701ff;

  public static final int mtrl_bottomsheet_drag_handle = 0x7f070200;

  public static final int mtrl_checkbox_button = 0x7f070201;

  public static final int mtrl_checkbox_button_checked_unchecked = 0x7f070202;

  public static final int mtrl_checkbox_button_icon = 0x7f070203;

  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f070204;

  public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f070205;

  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f070206;

  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f070207;

  public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f070208;

  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f070209;

  public static final int mtrl_checkbox_button_unchecked_checked = 0x7f07020a;

  public static final int mtrl_dialog_background = 0x7f07020b;

  public static final int mtrl_dropdown_arrow = 0x7f07020c;

  public static final int mtrl_ic_arrow_drop_down = 0x7f07020d;

  public static final int mtrl_ic_arrow_drop_up = 0x7f07020e;

  public static final int mtrl_ic_cancel = 0x7f07020f;

  public static final int mtrl_ic_check_mark = 0x7f070210;

  public static final int mtrl_ic_checkbox_checked = 0x7f070211;

  public static final int mtrl_ic_checkbox_unchecked = 0x7f070212;

  public static final int mtrl_ic_error = 0x7f070213;

  public static final int mtrl_ic_indeterminate = 0x7f070214;

  public static final int mtrl_navigation_bar_item_background = 0x7f070215;

  public static final int mtrl_popupmenu_background = 0x7f070216;

  public static final int mtrl_popupmenu_background_overlay = 0x7f070217;

  /**
   * The mtrl_switch_thumb_ family spans 0x7f070218 to 0x7f070221, ten handles. The state words
   * appear in both orders, checked_pressed at 0x7f07021a and pressed_checked at 0x7f07021d, and
   * these are different handles, so code must name the exact one it means.
   */
  public static final int mtrl_switch_thumb = 0x7f070218;

  public static final int mtrl_switch_thumb_checked = 0x7f070219;

  public static final int mtrl_switch_thumb_checked_pressed = 0x7f07021a;

  public static final int mtrl_switch_thumb_checked_unchecked = 0x7f07021b;

  public static final int mtrl_switch_thumb_pressed = 0x7f07021c;

  public static final int mtrl_switch_thumb_pressed_checked = 0x7f07021d;

  public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f07021e;

  public static final int mtrl_switch_thumb_unchecked = 0x7f07021f;

  public static final int mtrl_switch_thumb_unchecked_checked = 0x7f070220;

  public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f070221;

  public static final int mtrl_switch_track = 0x7f070222;

  public static final int mtrl_switch_track_decoration = 0x7f070223;

  public static final int mtrl_tabs_default_indicator = 0x7f070224;

  public static final int music_player = 0x7f070225;

  public static final int music_player_bg = 0x7f070226;

  public static final int navigation_empty_icon = 0x7f070227;

  public static final int notification_action_background = 0x7f070228;

  public static final int notification_bg = 0x7f070229;

  public static final int notification_bg_low = 0x7f07022a;

  public static final int notification_bg_low_normal = 0x7f07022b;

  public static final int notification_bg_low_pressed = 0x7f07022c;

  public static final int notification_bg_normal = 0x7f07022d;

  public static final int notification_bg_normal_pressed = 0x7f07022e;

  public static final int notification_icon_background = 0x7f07022f;

  public static final int notification_template_icon_bg = 0x7f070230;

  public static final int notification_template_icon_low_bg = 0x7f070231;

  public static final int notification_tile_bg = 0x7f070232;

  public static final int notify_panel_notification_icon_bg = 0x7f070233;

  public static final int play_media_icon = 0x7f070234;

  public static final int play_selected_media_icon = 0x7f070235;

  public static final int preference_list_divider_material = 0x7f070236;

  /**
   * The rc_ toggles come in base and _hover pairs with the hover handle one above the base:
   * rc_audio_toggle 0x7f070237 and 0x7f070238, rc_edit_text_background 0x7f07023a and 0x7f07023b.
   * rc_ext_voice_btn reverses this: _hover at 0x7f070240 precedes _normal at 0x7f070241, since 'h'
   * sorts before 'n'.
   */
  public static final int rc_audio_toggle = 0x7f070237;

  public static final int rc_audio_toggle_hover = 0x7f070238;

  public static final int rc_bg_voice_popup = 0x7f070239;

  public static final int rc_edit_text_background = 0x7f07023a;

  public static final int rc_edit_text_background_hover = 0x7f07023b;

  public static final int rc_ext_plugin_image = 0x7f07023c;

  public static final int rc_ext_plugin_image_pressed = 0x7f07023d;

  public static final int rc_ext_plugin_toggle = 0x7f07023e;

  public static final int rc_ext_plugin_toggle_hover = 0x7f07023f;

  public static final int rc_ext_voice_btn_hover = 0x7f070240;

  public static final int rc_ext_voice_btn_normal = 0x7f070241;

  public static final int rc_ic_bubble_left = 0x7f070242;

  public static final int rc_ic_bubble_no_left = 0x7f070243;

  public static final int rc_ic_bubble_no_right = 0x7f070244;

  public static final int rc_ic_bubble_right = 0x7f070245;

  /**
   * Each voice set holds a base image followed by three frames: receive at 0x7f070246 with play1
   * to play3 at 0x7f070247 to 0x7f070249, and sent at 0x7f07024a with its frames at 0x7f07024b to
   * 0x7f07024d. Frame k from 1 to 3 is the base plus k; receive_play2 is 0x7f070246 + 2 =
   * 0x7f070248.
   */
  public static final int rc_ic_voice_receive = 0x7f070246;

  public static final int rc_ic_voice_receive_play1 = 0x7f070247;

  public static final int rc_ic_voice_receive_play2 = 0x7f070248;

  public static final int rc_ic_voice_receive_play3 = 0x7f070249;

  public static final int rc_ic_voice_sent = 0x7f07024a;

  public static final int rc_ic_voice_sent_play1 = 0x7f07024b;

  public static final int rc_ic_voice_sent_play2 = 0x7f07024c;

  public static final int rc_ic_voice_sent_play3 = 0x7f07024d;

  /**
   * rc_ic_volume_0 through rc_ic_volume_8 run from 0x7f07024e to 0x7f070256, so a level n from 0
   * to 8 maps to rc_ic_volume_0 + n; level 5 gives 0x7f070253. Level 9 would give 0x7f070257,
   * which is rc_ic_volume_cancel, and a negative level reaches the voice_sent images, so n must
   * stay within 0 to 8.
   */
  public static final int rc_ic_volume_0 = 0x7f07024e;

  public static final int rc_ic_volume_1 = 0x7f07024f;

  public static final int rc_ic_volume_2 = 0x7f070250;

  public static final int rc_ic_volume_3 = 0x7f070251;

  public static final int rc_ic_volume_4 = 0x7f070252;

  public static final int rc_ic_volume_5 = 0x7f070253;

  public static final int rc_ic_volume_6 = 0x7f070254;

  public static final int rc_ic_volume_7 = 0x7f070255;

  public static final int rc_ic_volume_8 = 0x7f070256;

  public static final int rc_ic_volume_cancel = 0x7f070257;

  public static final int rc_ic_warning = 0x7f070258;

  public static final int rc_image_error = 0x7f070259;

  public static final int rc_keyboard = 0x7f07025a;

  public static final int rc_keyboard_hover = 0x7f07025b;

  public static final int rc_send_toggle = 0x7f07025c;

  public static final int rc_send_toggle_hover = 0x7f07025d;

  public static final int rc_voice_input_toggle = 0x7f07025e;

  public static final int rc_voice_input_toggle_hover = 0x7f07025f;

  public static final int red_btn_bg_1 = 0x7f070260;

  public static final int red_btn_bg_2 = 0x7f070261;

  public static final int register_bg = 0x7f070262;

  /**
   * For both temperature image pairs the selected handle is normal plus one: room_temperature at
   * 0x7f070263 and 0x7f070264, floor_temperature at 0x7f07018e and 0x7f07018f.
   */
  public static final int room_temperature_normal = 0x7f070263;

  public static final int room_temperature_selected = 0x7f070264;

  public static final int rotation_left = 0x7f070265;

  public static final int rotation_right = 0x7f070266;

  /**
   * Scene images do not follow numeric order. scene_1 is 0x7f070267 and scene_10 comes next at
   * 0x7f070268, because names compare character by character and "scene_1" is a prefix of
   * "scene_10". For n = 2, scene_1 + (n - 1) gives 0x7f070268, scene_10, while scene_2 is
   * 0x7f070272, so mapping a number to its scene needs an explicit table of these constants.
   */
  public static final int scene_1 = 0x7f070267;

  public static final int scene_10 = 0x7f070268;

  public static final int scene_11 = 0x7f070269;

  public static final int scene_12 = 0x7f07026a;

  public static final int scene_13 = 0x7f07026b;

  public static final int scene_14 = 0x7f07026c;

  public static final int scene_15 = 0x7f07026d;

  public static final int scene_16 = 0x7f07026e;

  public static final int scene_17 = 0x7f07026f;

  public static final int scene_18 = 0x7f070270;

  public static final int scene_19 = 0x7f070271;

  /**
   * scene_2 at 0x7f070272 is eleven places after scene_1, since scene_1 and scene_10 to scene_19
   * come first. scene_20 to scene_22 follow at 0x7f070273 to 0x7f070275, and scene_3 to scene_9
   * close the run at 0x7f070276 to 0x7f07027c. The band stays unbroken: 0x27c minus 0x267 plus one
   * gives 22.
   */
  public static final int scene_2 = 0x7f070272;

  public static final int scene_20 = 0x7f070273;

  public static final int scene_21 = 0x7f070274;

  public static final int scene_22 = 0x7f070275;

  public static final int scene_3 = 0x7f070276;

  public static final int scene_4 = 0x7f070277;

  public static final int scene_5 = 0x7f070278;

  public static final int scene_6 = 0x7f070279;

  public static final int scene_7 = 0x7f07027a;

  public static final int scene_8 = 0x7f07027b;

  public static final int scene_9 = 0x7f07027c;

  /**
   * scene_add_bg at 0x7f07027d comes after scene_9 because the digit '9' sorts before the letter
   * 'a'.
   */
  public static final int scene_add_bg = 0x7f07027d;

  public static final int scene_add_device = 0x7f07027e;

  public static final int scene_add_device_normal = 0x7f07027f;

  public static final int scene_add_device_pressed = 0x7f070280;

  public static final int scene_add_logo = 0x7f070281;

  public static final int scene_alarm_clock = 0x7f070282;

  public static final int scene_alarm_clock_normal = 0x7f070283;

  public static final int scene_alarm_clock_pressed = 0x7f070284;

  public static final int scene_alarm_icon = 0x7f070285;

  public static final int scene_close_normal = 0x7f070286;

  public static final int scene_close_pressed = 0x7f070287;

  public static final int scene_delete_normal = 0x7f070288;

  public static final int scene_delete_pressed = 0x7f070289;

  public static final int scene_image = 0x7f07028a;

  public static final int scene_light_bright = 0x7f07028b;

  public static final int scene_light_brightness_high = 0x7f07028c;

  public static final int scene_light_brightness_low = 0x7f07028d;

  public static final int scene_light_logo = 0x7f07028e;

  public static final int scene_light_normal = 0x7f07028f;

  public static final int scene_light_off = 0x7f070290;

  public static final int scene_light_on = 0x7f070291;

  public static final int scene_light_soft = 0x7f070292;

  public static final int scene_media_off = 0x7f070293;

  public static final int scene_media_on = 0x7f070294;

  public static final int scene_music_off = 0x7f070295;

  public static final int scene_music_on = 0x7f070296;

  public static final int scene_switch_off = 0x7f070297;

  public static final int scene_switch_on = 0x7f070298;

  public static final int scene_time_icon = 0x7f070299;

  public static final int scene_timing = 0x7f07029a;

  public static final int selected = 0x7f07029b;

  /**
   * After the shared sensor_bg_ pair at 0x7f07029c and 0x7f07029d, the door, gas, motion,
   * pressure, smoke and water kinds each have _normal then _pressed, pressed being normal plus
   * one. Door is 0x7f07029e/0x7f07029f and water is 0x7f0702a8/0x7f0702a9, so kind k in that list
   * starts at 0x7f07029e + 2k, counting k from 0.
   */
  public static final int sensor_bg_normal = 0x7f07029c;

  public static final int sensor_bg_pressed = 0x7f07029d;

  public static final int sensor_door_normal = 0x7f07029e;

  public static final int sensor_door_pressed = 0x7f07029f;

  public static final int sensor_gas_normal = 0x7f0702a0;

  public static final int sensor_gas_pressed = 0x7f0702a1;

  public static final int sensor_motion_normal = 0x7f0702a2;

  public static final int sensor_motion_pressed = 0x7f0702a3;

  public static final int sensor_pressure_normal = 0x7f0702a4;

  public static final int sensor_pressure_pressed = 0x7f0702a5;

  public static final int sensor_smoke_normal = 0x7f0702a6;

  public static final int sensor_smoke_pressed = 0x7f0702a7;

  public static final int sensor_water_normal = 0x7f0702a8;

  public static final int sensor_water_pressed = 0x7f0702a9;

  public static final int shake_bg = 0x7f0702aa;

  public static final int shake_fan_normal = 0x7f0702ab;

  public static final int shake_fan_pressed = 0x7f0702ac;

  public static final int share_icon = 0x7f0702ad;

  /**
   * The eight state_ handles span 0x7f0702ae to 0x7f0702b5. range_middle at 0x7f0702b1 comes
   * directly before range_middle_deactivated and range_middle_unavailable, the names it prefixes.
   */
  public static final int state_deactivated = 0x7f0702ae;

  public static final int state_range_first = 0x7f0702af;

  public static final int state_range_last = 0x7f0702b0;

  public static final int state_range_middle = 0x7f0702b1;

  public static final int state_range_middle_deactivated = 0x7f0702b2;

  public static final int state_range_middle_unavailable = 0x7f0702b3;

  public static final int state_selected = 0x7f0702b4;

  public static final int state_unavailable = 0x7f0702b5;

  public static final int swipe_delete = 0x7f0702b6;

  public static final int swipe_edit = 0x7f0702b7;

  public static final int switch_bottom = 0x7f0702b8;

  public static final int switch_btn_normal = 0x7f0702b9;

  public static final int switch_btn_pressed = 0x7f0702ba;

  public static final int switch_frame = 0x7f0702bb;

  public static final int switch_mask = 0x7f0702bc;

  public static final int system_message_notify = 0x7f0702bd;

  public static final int test_level_drawable = 0x7f0702be;

  /**
   * toast_alert, toast_failure and toast_success are 0x7f0702bf to 0x7f0702c1 in that order. Their
   * order follows spelling, not any ranking of outcomes, so a result code should be mapped to them
   * by name.
   */
  public static final int toast_alert = 0x7f0702bf;

  public static final int toast_failure = 0x7f0702c0;

  public static final int toast_success = 0x7f0702c1;

  public static final int tooltip_frame_dark = 0x7f0702c2;

  public static final int tooltip_frame_light = 0x7f0702c3;

  public static final int triangle_down = 0x7f0702c4;

  public static final int triangle_up = 0x7f0702c5;

  public static final int tv = 0x7f0702c6;

  public static final int video = 0x7f0702c7;

  /**
   * The volume_add_ pair at 0x7f0702c8 and 0x7f0702c9 and the volume_reduce_ pair at 0x7f0702cc
   * and 0x7f0702cd are split by volume_high and volume_low, so reduce_normal is add_normal plus
   * four rather than plus two.
   */
  public static final int volume_add_normal = 0x7f0702c8;

  public static final int volume_add_pressed = 0x7f0702c9;

  public static final int volume_high = 0x7f0702ca;

  public static final int volume_low = 0x7f0702cb;

  public static final int volume_reduce_normal = 0x7f0702cc;

  public static final int volume_reduce_pressed = 0x7f0702cd;

  public static final int warming = 0x7f0702ce;

  public static final int wechat_icon = 0x7f0702cf;

  /**
   * Highest value, 0x7f0702d0. It is still below Integer.MAX_VALUE, 0x7fffffff, so every handle is
   * a positive int and ordinary int comparison orders them as declared. None is 0, so an int field
   * left at its default never matches any of them.
   */
  public static final int welcome = 0x7f0702d0;

  /**
   * Private and empty, so no instance is created from outside; every member is static and read
   * through the class itself.
   */
  private R$drawable() {}
}
