/*
 * Holds the integer ids that Android code passes to resource lookups such as Resources.getDrawable
 * or ContextCompat.getDrawable, each naming one drawable in the app's packaged resource table.
 * Every field is a public static final int with a constant initializer, so javac copies the value
 * into each class that reads it rather than reading this class at run time. The values rise with
 * the names in alphabetical order, stepping by one inside a run of neighbouring names and jumping
 * between runs. Callers must therefore name the field they need and never work out one id from
 * another by offset.
 */
package com.google.android.material;

/**
 * Final with a private constructor, so it serves only as a holder of constants. Because readers
 * inline the values, a changed id reaches only the classes compiled again against it; older class
 * files keep the number they copied.
 */
public final class R$drawable {
  /**
   * Starts the longest unbroken run: 2131165224 here, 2131165225 on the next field, and so on by
   * one through abc_vector_test at 2131165302, which is 78 steps for 79 names.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131165224;
  
  public static final int abc_action_bar_item_background_material = 2131165225;
  
  public static final int abc_btn_borderless_material = 2131165226;
  
  public static final int abc_btn_check_material = 2131165227;
  
  /**
   * The _anim entry gets its own id (2131165228), one past abc_btn_check_material (2131165227), so
   * a caller that wants the animated form must pass this field rather than the plain one.
   */
  public static final int abc_btn_check_material_anim = 2131165228;
  
  /**
   * The numeric tails in these names have nothing to do with the values. _000 is 2131165229 and
   * _015 is 2131165230, only one apart.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131165229;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 2131165230;
  
  public static final int abc_btn_colored_material = 2131165231;
  
  public static final int abc_btn_default_mtrl_shape = 2131165232;
  
  public static final int abc_btn_radio_material = 2131165233;
  
  public static final int abc_btn_radio_material_anim = 2131165234;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131165235;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131165236;
  
  /**
   * Likewise _00001 is 2131165237 and _00012 is 2131165238, one step apart rather than eleven, so
   * a suffix can't be used to derive an id.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165237;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165238;
  
  public static final int abc_cab_background_internal_bg = 2131165239;
  
  public static final int abc_cab_background_top_material = 2131165240;
  
  public static final int abc_cab_background_top_mtrl_alpha = 2131165241;
  
  public static final int abc_control_background_material = 2131165242;
  
  public static final int abc_dialog_material_background = 2131165243;
  
  public static final int abc_edit_text_material = 2131165244;
  
  public static final int abc_ic_ab_back_material = 2131165245;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131165246;
  
  public static final int abc_ic_clear_material = 2131165247;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165248;
  
  public static final int abc_ic_go_search_api_material = 2131165249;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165250;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131165251;
  
  public static final int abc_ic_menu_overflow_material = 2131165252;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165253;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165254;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 2131165255;
  
  public static final int abc_ic_search_api_material = 2131165256;
  
  public static final int abc_ic_voice_search_api_material = 2131165257;
  
  public static final int abc_item_background_holo_dark = 2131165258;
  
  public static final int abc_item_background_holo_light = 2131165259;
  
  public static final int abc_list_divider_material = 2131165260;
  
  public static final int abc_list_divider_mtrl_alpha = 2131165261;
  
  public static final int abc_list_focused_holo = 2131165262;
  
  public static final int abc_list_longpressed_holo = 2131165263;
  
  public static final int abc_list_pressed_holo_dark = 2131165264;
  
  public static final int abc_list_pressed_holo_light = 2131165265;
  
  public static final int abc_list_selector_background_transition_holo_dark = 2131165266;
  
  public static final int abc_list_selector_background_transition_holo_light = 2131165267;
  
  public static final int abc_list_selector_disabled_holo_dark = 2131165268;
  
  public static final int abc_list_selector_disabled_holo_light = 2131165269;
  
  public static final int abc_list_selector_holo_dark = 2131165270;
  
  public static final int abc_list_selector_holo_light = 2131165271;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165272;
  
  public static final int abc_popup_background_mtrl_mult = 2131165273;
  
  public static final int abc_ratingbar_indicator_material = 2131165274;
  
  public static final int abc_ratingbar_material = 2131165275;
  
  public static final int abc_ratingbar_small_material = 2131165276;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131165277;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165278;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165279;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 2131165280;
  
  public static final int abc_scrubber_track_mtrl_alpha = 2131165281;
  
  public static final int abc_seekbar_thumb_material = 2131165282;
  
  public static final int abc_seekbar_tick_mark_material = 2131165283;
  
  public static final int abc_seekbar_track_material = 2131165284;
  
  public static final int abc_spinner_mtrl_am_alpha = 2131165285;
  
  public static final int abc_spinner_textfield_background_material = 2131165286;
  
  public static final int abc_star_black_48dp = 2131165287;
  
  public static final int abc_star_half_black_48dp = 2131165288;
  
  public static final int abc_switch_thumb_material = 2131165289;
  
  public static final int abc_switch_track_mtrl_alpha = 2131165290;
  
  public static final int abc_tab_indicator_material = 2131165291;
  
  public static final int abc_tab_indicator_mtrl_alpha = 2131165292;
  
  public static final int abc_text_cursor_material = 2131165293;
  
  public static final int abc_text_select_handle_left_mtrl = 2131165294;
  
  public static final int abc_text_select_handle_middle_mtrl = 2131165295;
  
  public static final int abc_text_select_handle_right_mtrl = 2131165296;
  
  public static final int abc_textfield_activated_mtrl_alpha = 2131165297;
  
  public static final int abc_textfield_default_mtrl_alpha = 2131165298;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131165299;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 2131165300;
  
  public static final int abc_textfield_search_material = 2131165301;
  
  /**
   * Ends the unbroken run at 2131165302. The next field, avd_hide_password, is 2131165306, a gap
   * of 4, which is why no id may be found by adding to a neighbour.
   */
  public static final int abc_vector_test = 2131165302;
  
  /**
   * The hide and show pair sit next to each other at 2131165306 and 2131165307, so toggling
   * between them still means naming each field.
   */
  public static final int avd_hide_password = 2131165306;
  
  public static final int avd_show_password = 2131165307;
  
  /**
   * Eight consecutive ids, 2131165322 to 2131165329, cover four static checkbox and radio states
   * and four *_animation entries. Each state and each transition has an id of its own.
   */
  public static final int btn_checkbox_checked_mtrl = 2131165322;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165323;
  
  public static final int btn_checkbox_unchecked_mtrl = 2131165324;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165325;
  
  public static final int btn_radio_off_mtrl = 2131165326;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 2131165327;
  
  public static final int btn_radio_on_mtrl = 2131165328;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 2131165329;
  
  /**
   * Jumps 31 past btn_radio_on_to_off_mtrl_animation (2131165329 to 2131165360). The design_ run
   * then goes by one up to design_snackbar_background at 2131165364.
   */
  public static final int design_fab_background = 2131165360;
  
  public static final int design_ic_visibility = 2131165361;
  
  public static final int design_ic_visibility_off = 2131165362;
  
  public static final int design_password_eye = 2131165363;
  
  public static final int design_snackbar_background = 2131165364;
  
  /**
   * Sits 235 past design_snackbar_background. Within the ic_ names the steps vary: 2131165599
   * here, then 2131165603 for ic_clear_black_24 (a step of 4), then 2131165604 (a step of 1).
   */
  public static final int ic_arrow_back_black_24 = 2131165599;
  
  public static final int ic_clear_black_24 = 2131165603;
  
  public static final int ic_clock_black_24dp = 2131165604;
  
  public static final int ic_keyboard_black_24dp = 2131165609;
  
  /**
   * The ic_m3_chip_ and ic_mtrl_ chip and check icons fill 2131165610 to 2131165616 without a
   * break, one id per name.
   */
  public static final int ic_m3_chip_check = 2131165610;
  
  public static final int ic_m3_chip_checked_circle = 2131165611;
  
  public static final int ic_m3_chip_close = 2131165612;
  
  public static final int ic_mtrl_checked_circle = 2131165613;
  
  public static final int ic_mtrl_chip_checked_black = 2131165614;
  
  public static final int ic_mtrl_chip_checked_circle = 2131165615;
  
  public static final int ic_mtrl_chip_close_circle = 2131165616;
  
  public static final int ic_search_black_24 = 2131165621;
  
  /**
   * The m3_ run holds 12 names at 2131165647 to 2131165658, beginning 26 past ic_search_black_24
   * (2131165621).
   */
  public static final int m3_appbar_background = 2131165647;
  
  /**
   * m3_avd_hide_password (2131165648) and avd_hide_password (2131165306) are separate entries with
   * separate ids, so choosing between them means choosing the field.
   */
  public static final int m3_avd_hide_password = 2131165648;
  
  public static final int m3_avd_show_password = 2131165649;
  
  public static final int m3_bottom_sheet_drag_handle = 2131165650;
  
  public static final int m3_password_eye = 2131165651;
  
  public static final int m3_popupmenu_background_overlay = 2131165652;
  
  public static final int m3_radiobutton_ripple = 2131165653;
  
  public static final int m3_selection_control_ripple = 2131165654;
  
  public static final int m3_tabs_background = 2131165655;
  
  public static final int m3_tabs_line_indicator = 2131165656;
  
  public static final int m3_tabs_rounded_line_indicator = 2131165657;
  
  public static final int m3_tabs_transparent_background = 2131165658;
  
  /**
   * The material_ run starts 9 past m3_tabs_transparent_background and fills 10 names at
   * 2131165667 to 2131165676.
   */
  public static final int material_cursor_drawable = 2131165667;
  
  public static final int material_ic_calendar_black_24dp = 2131165668;
  
  public static final int material_ic_clear_black_24dp = 2131165669;
  
  public static final int material_ic_edit_black_24dp = 2131165670;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165671;
  
  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165672;
  
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165673;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165674;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 2131165675;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 2131165676;
  
  /**
   * Opens an unbroken run of 37 names, 2131165696 through mtrl_tabs_default_indicator at
   * 2131165732.
   */
  public static final int mtrl_bottomsheet_drag_handle = 2131165696;
  
  /**
   * The checkbox names carry state order in their suffixes, and each order is its own entry. For
   * example, icon_checked_unchecked is 2131165701 while icon_unchecked_checked is 2131165704, so
   * swapping the words in a name selects a different drawable.
   */
  public static final int mtrl_checkbox_button = 2131165697;
  
  public static final int mtrl_checkbox_button_checked_unchecked = 2131165698;
  
  public static final int mtrl_checkbox_button_icon = 2131165699;
  
  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131165700;
  
  public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131165701;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131165702;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131165703;
  
  public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131165704;
  
  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131165705;
  
  public static final int mtrl_checkbox_button_unchecked_checked = 2131165706;
  
  public static final int mtrl_dialog_background = 2131165707;
  
  public static final int mtrl_dropdown_arrow = 2131165708;
  
  public static final int mtrl_ic_arrow_drop_down = 2131165709;
  
  public static final int mtrl_ic_arrow_drop_up = 2131165710;
  
  public static final int mtrl_ic_cancel = 2131165711;
  
  public static final int mtrl_ic_check_mark = 2131165712;
  
  public static final int mtrl_ic_checkbox_checked = 2131165713;
  
  public static final int mtrl_ic_checkbox_unchecked = 2131165714;
  
  public static final int mtrl_ic_error = 2131165715;
  
  public static final int mtrl_ic_indeterminate = 2131165716;
  
  public static final int mtrl_navigation_bar_item_background = 2131165717;
  
  public static final int mtrl_popupmenu_background = 2131165718;
  
  public static final int mtrl_popupmenu_background_overlay = 2131165719;
  
  /**
   * The same holds for the thumb: checked_pressed is 2131165722 and pressed_checked is 2131165725,
   * and the two must not be used interchangeably.
   */
  public static final int mtrl_switch_thumb = 2131165720;
  
  public static final int mtrl_switch_thumb_checked = 2131165721;
  
  public static final int mtrl_switch_thumb_checked_pressed = 2131165722;
  
  public static final int mtrl_switch_thumb_checked_unchecked = 2131165723;
  
  public static final int mtrl_switch_thumb_pressed = 2131165724;
  
  public static final int mtrl_switch_thumb_pressed_checked = 2131165725;
  
  public static final int mtrl_switch_thumb_pressed_unchecked = 2131165726;
  
  public static final int mtrl_switch_thumb_unchecked = 2131165727;
  
  public static final int mtrl_switch_thumb_unchecked_checked = 2131165728;
  
  public static final int mtrl_switch_thumb_unchecked_pressed = 2131165729;
  
  public static final int mtrl_switch_track = 2131165730;
  
  public static final int mtrl_switch_track_decoration = 2131165731;
  
  public static final int mtrl_tabs_default_indicator = 2131165732;
  
  /**
   * Resumes 3 past mtrl_tabs_default_indicator (2131165732 to 2131165735) and stands alone before
   * the notification_ run.
   */
  public static final int navigation_empty_icon = 2131165735;
  
  /**
   * A run of 12 names at 2131165736 to 2131165747, ending with notify_panel_notification_icon_bg.
   */
  public static final int notification_action_background = 2131165736;
  
  public static final int notification_bg = 2131165737;
  
  public static final int notification_bg_low = 2131165738;
  
  public static final int notification_bg_low_normal = 2131165739;
  
  public static final int notification_bg_low_pressed = 2131165740;
  
  public static final int notification_bg_normal = 2131165741;
  
  public static final int notification_bg_normal_pressed = 2131165742;
  
  public static final int notification_icon_background = 2131165743;
  
  public static final int notification_template_icon_bg = 2131165744;
  
  public static final int notification_template_icon_low_bg = 2131165745;
  
  public static final int notification_tile_bg = 2131165746;
  
  public static final int notify_panel_notification_icon_bg = 2131165747;
  
  /**
   * Jumps 139 past notify_panel_notification_icon_bg (2131165747 to 2131165886), the widest gap
   * between any two neighbouring fields here.
   */
  public static final int test_level_drawable = 2131165886;
  
  /**
   * With tooltip_frame_light at 2131165891 this is the largest value. Any entry added must keep
   * every id unique, or two names would resolve to the same drawable.
   */
  public static final int tooltip_frame_dark = 2131165890;
  
  public static final int tooltip_frame_light = 2131165891;
  
  /**
   * The only constructor is private, so outside code can't create instances and reads the ids
   * through the class name alone.
   */
  private R$drawable() {}
}
