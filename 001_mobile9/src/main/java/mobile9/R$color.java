/*
 * Maps 538 colour names to int constants, one public static final field per name. The values share
 * the high half 0x7f05, and their low half counts up by one from 0x0000 to 0x0219 in the order the
 * fields are declared. That order follows the names in character-code order, so the value of a
 * name can be found from its position. There are no methods and no mutable state. Because every
 * field is a constant expression, Java copies its value into each class that reads it, so a
 * changed value only reaches callers that are recompiled.
 */
package mobile9;

/**
 * Final, with only the implicit constructor and static constants, so an instance carries nothing
 * and the fields are always read through the class name. The $ in the name is a plain identifier
 * character here, and code refers to the class by exactly this spelling.
 */
public final class R$color {
    /**
     * The numbering starts here at offset zero, and every later field is one more than the field
     * above it. For example, accent below is 0x7f050018, which is offset 24, and exactly 24 fields
     * come before it. Keeping this pattern means that adding a name in the middle moves every
     * later value up by one. Any copy of those values already inlined into other compiled classes
     * would then no longer match.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f050000;
    public static final int abc_background_cache_hint_selector_material_light = 0x7f050001;
    public static final int abc_btn_colored_borderless_text_material = 0x7f050002;
    public static final int abc_btn_colored_text_material = 0x7f050003;
    public static final int abc_color_highlight_material = 0x7f050004;
    public static final int abc_hint_foreground_material_dark = 0x7f050005;
    public static final int abc_hint_foreground_material_light = 0x7f050006;
    public static final int abc_input_method_navigation_guard = 0x7f050007;
    public static final int abc_primary_text_disable_only_material_dark = 0x7f050008;
    public static final int abc_primary_text_disable_only_material_light = 0x7f050009;
    public static final int abc_primary_text_material_dark = 0x7f05000a;
    public static final int abc_primary_text_material_light = 0x7f05000b;
    public static final int abc_search_url_text = 0x7f05000c;
    public static final int abc_search_url_text_normal = 0x7f05000d;
    public static final int abc_search_url_text_pressed = 0x7f05000e;
    public static final int abc_search_url_text_selected = 0x7f05000f;
    public static final int abc_secondary_text_material_dark = 0x7f050010;
    public static final int abc_secondary_text_material_light = 0x7f050011;
    public static final int abc_tint_btn_checkable = 0x7f050012;
    public static final int abc_tint_default = 0x7f050013;
    public static final int abc_tint_edittext = 0x7f050014;
    public static final int abc_tint_seek_thumb = 0x7f050015;
    public static final int abc_tint_spinner = 0x7f050016;
    public static final int abc_tint_switch_track = 0x7f050017;
    /**
     * The names sort by character code, not by word or number. Here accent follows every abc_ name
     * because the letter b comes before c. It comes before accent_material_dark because a name
     * that is a prefix of another sorts first.
     */
    public static final int accent = 0x7f050018;
    public static final int accent_material_dark = 0x7f050019;
    public static final int accent_material_light = 0x7f05001a;
    /**
     * This is the first of the 14-entry colour families: 100 to 400, then 50, then 500 to 900,
     * then a100, a200, a400 and a700. The 50 entry falls between 400 and 500 because the
     * comparison is textual: amber_400 ends in 4, which comes before 5, and amber_50 is a prefix
     * of amber_500. In this family amber_50 takes offset 0x1f, between amber_400 at 0x1e and
     * amber_500 at 0x20.
     */
    public static final int amber_100 = 0x7f05001b;
    public static final int amber_200 = 0x7f05001c;
    public static final int amber_300 = 0x7f05001d;
    public static final int amber_400 = 0x7f05001e;
    public static final int amber_50 = 0x7f05001f;
    public static final int amber_500 = 0x7f050020;
    public static final int amber_600 = 0x7f050021;
    public static final int amber_700 = 0x7f050022;
    public static final int amber_800 = 0x7f050023;
    public static final int amber_900 = 0x7f050024;
    public static final int amber_a100 = 0x7f050025;
    public static final int amber_a200 = 0x7f050026;
    public static final int amber_a400 = 0x7f050027;
    public static final int amber_a700 = 0x7f050028;
    public static final int background_floating_material_dark = 0x7f050029;
    public static final int background_floating_material_light = 0x7f05002a;
    public static final int background_grey = 0x7f05002b;
    public static final int background_material_dark = 0x7f05002c;
    public static final int background_material_light = 0x7f05002d;
    /**
     * The black entries show how digits and letters sort among one another. black comes first as
     * the shortest prefix, then the numeric suffixes 12, 26, 30p, 50p, 54 and 87, compared digit
     * by digit. Next comes black_transparent, then black_transparent2, because the digit 2 has a
     * lower code than the underscore in black_transparent_2.
     */
    public static final int black = 0x7f05002e;
    public static final int black_12 = 0x7f05002f;
    public static final int black_26 = 0x7f050030;
    public static final int black_30p = 0x7f050031;
    public static final int black_50p = 0x7f050032;
    public static final int black_54 = 0x7f050033;
    public static final int black_87 = 0x7f050034;
    public static final int black_transparent = 0x7f050035;
    public static final int black_transparent2 = 0x7f050036;
    public static final int black_transparent_2 = 0x7f050037;
    public static final int blue_100 = 0x7f050038;
    public static final int blue_200 = 0x7f050039;
    public static final int blue_300 = 0x7f05003a;
    public static final int blue_400 = 0x7f05003b;
    public static final int blue_50 = 0x7f05003c;
    public static final int blue_500 = 0x7f05003d;
    public static final int blue_600 = 0x7f05003e;
    public static final int blue_700 = 0x7f05003f;
    public static final int blue_800 = 0x7f050040;
    public static final int blue_900 = 0x7f050041;
    public static final int blue_a100 = 0x7f050042;
    public static final int blue_a200 = 0x7f050043;
    public static final int blue_a400 = 0x7f050044;
    public static final int blue_a700 = 0x7f050045;
    /**
     * The blue_grey family has only the ten numbered entries 100 to 900 plus 50, with no
     * a-prefixed ones, so it spans offsets 0x46 to 0x4f. It follows blue_a700 because the
     * underscore after blue sorts after the digits and before the letter g. It still comes after
     * every other blue_ name, since a comes before g.
     */
    public static final int blue_grey_100 = 0x7f050046;
    public static final int blue_grey_200 = 0x7f050047;
    public static final int blue_grey_300 = 0x7f050048;
    public static final int blue_grey_400 = 0x7f050049;
    public static final int blue_grey_50 = 0x7f05004a;
    public static final int blue_grey_500 = 0x7f05004b;
    public static final int blue_grey_600 = 0x7f05004c;
    public static final int blue_grey_700 = 0x7f05004d;
    public static final int blue_grey_800 = 0x7f05004e;
    public static final int blue_grey_900 = 0x7f05004f;
    public static final int bright_foreground_disabled_material_dark = 0x7f050050;
    public static final int bright_foreground_disabled_material_light = 0x7f050051;
    public static final int bright_foreground_inverse_material_dark = 0x7f050052;
    public static final int bright_foreground_inverse_material_light = 0x7f050053;
    public static final int bright_foreground_material_dark = 0x7f050054;
    public static final int bright_foreground_material_light = 0x7f050055;
    /**
     * Like blue_grey, brown has the ten numbered entries and no a-prefixed ones: offsets 0x56
     * through 0x5f, with brown_50 again between brown_400 and brown_500.
     */
    public static final int brown_100 = 0x7f050056;
    public static final int brown_200 = 0x7f050057;
    public static final int brown_300 = 0x7f050058;
    public static final int brown_400 = 0x7f050059;
    public static final int brown_50 = 0x7f05005a;
    public static final int brown_500 = 0x7f05005b;
    public static final int brown_600 = 0x7f05005c;
    public static final int brown_700 = 0x7f05005d;
    public static final int brown_800 = 0x7f05005e;
    public static final int brown_900 = 0x7f05005f;
    public static final int browser_actions_bg_grey = 0x7f050060;
    public static final int browser_actions_divider_color = 0x7f050061;
    public static final int browser_actions_text_color = 0x7f050062;
    public static final int browser_actions_title_color = 0x7f050063;
    public static final int btn_background = 0x7f050064;
    public static final int btn_downloaded_background = 0x7f050065;
    public static final int btn_media_background = 0x7f050066;
    public static final int btn_more_background = 0x7f050067;
    public static final int btn_pill_background = 0x7f050068;
    public static final int btn_video_media_background = 0x7f050069;
    public static final int button_material_dark = 0x7f05006a;
    public static final int button_material_light = 0x7f05006b;
    public static final int cardview_dark_background = 0x7f05006c;
    public static final int cardview_light_background = 0x7f05006d;
    public static final int cardview_shadow_end_color = 0x7f05006e;
    public static final int cardview_shadow_start_color = 0x7f05006f;
    public static final int cell_background = 0x7f050070;
    public static final int cell_button_background = 0x7f050071;
    public static final int checkbox_themeable_attribute_color = 0x7f050072;
    /**
     * Mixed-case names sort by raw character code, and uppercase letters come before the
     * underscore and lowercase letters. colorAccent comes before colorAction because c comes
     * before t at the sixth character. All the color names sit after
     * checkbox_themeable_attribute_color and before com_ names, because the third letter l comes
     * before m.
     */
    public static final int colorAccent = 0x7f050073;
    public static final int colorAction = 0x7f050074;
    public static final int colorActionDark = 0x7f050075;
    public static final int colorBackground = 0x7f050076;
    public static final int colorBackgroundDark = 0x7f050077;
    public static final int colorButton = 0x7f050078;
    public static final int colorButtonDark = 0x7f050079;
    public static final int colorPressed = 0x7f05007a;
    /**
     * colorPrimary is followed by colorPrimaryDark, colorPrimaryLight and colorPrimaryOverlay, in
     * that order because D, L and O are compared by code. colorSecondary and colorTertiary repeat
     * the same pattern with fewer suffixes.
     */
    public static final int colorPrimary = 0x7f05007b;
    public static final int colorPrimaryDark = 0x7f05007c;
    public static final int colorPrimaryLight = 0x7f05007d;
    public static final int colorPrimaryOverlay = 0x7f05007e;
    public static final int colorSecondary = 0x7f05007f;
    public static final int colorSecondaryDark = 0x7f050080;
    public static final int colorSecondaryLight = 0x7f050081;
    public static final int colorSecondaryOverlay = 0x7f050082;
    public static final int colorTertiary = 0x7f050083;
    public static final int colorTertiaryDark = 0x7f050084;
    public static final int com_facebook_blue = 0x7f050085;
    public static final int com_facebook_button_background_color = 0x7f050086;
    public static final int com_facebook_button_background_color_disabled = 0x7f050087;
    public static final int com_facebook_button_background_color_focused = 0x7f050088;
    public static final int com_facebook_button_background_color_focused_disabled = 0x7f050089;
    public static final int com_facebook_button_background_color_pressed = 0x7f05008a;
    public static final int com_facebook_button_background_color_selected = 0x7f05008b;
    public static final int com_facebook_button_border_color_focused = 0x7f05008c;
    public static final int com_facebook_button_login_background_color = 0x7f05008d;
    public static final int com_facebook_button_login_silver_background_color = 0x7f05008e;
    public static final int com_facebook_button_login_silver_background_color_pressed = 0x7f05008f;
    public static final int com_facebook_button_send_background_color = 0x7f050090;
    public static final int com_facebook_button_send_background_color_pressed = 0x7f050091;
    public static final int com_facebook_button_text_color = 0x7f050092;
    public static final int com_facebook_device_auth_text = 0x7f050093;
    public static final int com_facebook_likeboxcountview_border_color = 0x7f050094;
    public static final int com_facebook_likeboxcountview_text_color = 0x7f050095;
    public static final int com_facebook_likeview_text_color = 0x7f050096;
    public static final int com_facebook_messenger_blue = 0x7f050097;
    public static final int com_facebook_send_button_text_color = 0x7f050098;
    /**
     * The offsets continue with no gaps across name prefixes: this entry is offset 0x99, or 153.
     * The next name, which starts with common_, is 0x9a, because the sixth character n comes after
     * the underscore.
     */
    public static final int com_smart_login_code = 0x7f050099;
    public static final int common_google_signin_btn_text_dark = 0x7f05009a;
    public static final int common_google_signin_btn_text_dark_default = 0x7f05009b;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f05009c;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f05009d;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f05009e;
    public static final int common_google_signin_btn_text_light = 0x7f05009f;
    public static final int common_google_signin_btn_text_light_default = 0x7f0500a0;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f0500a1;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0500a2;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f0500a3;
    public static final int common_google_signin_btn_tint = 0x7f0500a4;
    /**
     * The cyan family is a complete 14-entry block at offsets 0xa5 to 0xb2. It is followed by the
     * single entry dark_grey and then by the two 14-entry deep_ families, orange before purple.
     */
    public static final int cyan_100 = 0x7f0500a5;
    public static final int cyan_200 = 0x7f0500a6;
    public static final int cyan_300 = 0x7f0500a7;
    public static final int cyan_400 = 0x7f0500a8;
    public static final int cyan_50 = 0x7f0500a9;
    public static final int cyan_500 = 0x7f0500aa;
    public static final int cyan_600 = 0x7f0500ab;
    public static final int cyan_700 = 0x7f0500ac;
    public static final int cyan_800 = 0x7f0500ad;
    public static final int cyan_900 = 0x7f0500ae;
    public static final int cyan_a100 = 0x7f0500af;
    public static final int cyan_a200 = 0x7f0500b0;
    public static final int cyan_a400 = 0x7f0500b1;
    public static final int cyan_a700 = 0x7f0500b2;
    public static final int dark_grey = 0x7f0500b3;
    public static final int deep_orange_100 = 0x7f0500b4;
    public static final int deep_orange_200 = 0x7f0500b5;
    public static final int deep_orange_300 = 0x7f0500b6;
    public static final int deep_orange_400 = 0x7f0500b7;
    public static final int deep_orange_50 = 0x7f0500b8;
    public static final int deep_orange_500 = 0x7f0500b9;
    public static final int deep_orange_600 = 0x7f0500ba;
    public static final int deep_orange_700 = 0x7f0500bb;
    public static final int deep_orange_800 = 0x7f0500bc;
    public static final int deep_orange_900 = 0x7f0500bd;
    public static final int deep_orange_a100 = 0x7f0500be;
    public static final int deep_orange_a200 = 0x7f0500bf;
    public static final int deep_orange_a400 = 0x7f0500c0;
    public static final int deep_orange_a700 = 0x7f0500c1;
    public static final int deep_purple_100 = 0x7f0500c2;
    public static final int deep_purple_200 = 0x7f0500c3;
    public static final int deep_purple_300 = 0x7f0500c4;
    public static final int deep_purple_400 = 0x7f0500c5;
    public static final int deep_purple_50 = 0x7f0500c6;
    public static final int deep_purple_500 = 0x7f0500c7;
    public static final int deep_purple_600 = 0x7f0500c8;
    public static final int deep_purple_700 = 0x7f0500c9;
    public static final int deep_purple_800 = 0x7f0500ca;
    public static final int deep_purple_900 = 0x7f0500cb;
    public static final int deep_purple_a100 = 0x7f0500cc;
    public static final int deep_purple_a200 = 0x7f0500cd;
    public static final int deep_purple_a400 = 0x7f0500ce;
    public static final int deep_purple_a700 = 0x7f0500cf;
    /**
     * The design_ names sort design_box before design_dark and design_dark_ before
     * design_default_, because a comes before e in the sixth letter after the underscore. That is
     * why every dark variant is numbered before its matching default variant.
     */
    public static final int design_bottom_navigation_shadow_color = 0x7f0500d0;
    public static final int design_box_stroke_color = 0x7f0500d1;
    public static final int design_dark_default_color_background = 0x7f0500d2;
    public static final int design_dark_default_color_error = 0x7f0500d3;
    public static final int design_dark_default_color_on_background = 0x7f0500d4;
    public static final int design_dark_default_color_on_error = 0x7f0500d5;
    public static final int design_dark_default_color_on_primary = 0x7f0500d6;
    public static final int design_dark_default_color_on_secondary = 0x7f0500d7;
    public static final int design_dark_default_color_on_surface = 0x7f0500d8;
    public static final int design_dark_default_color_primary = 0x7f0500d9;
    public static final int design_dark_default_color_primary_dark = 0x7f0500da;
    public static final int design_dark_default_color_primary_variant = 0x7f0500db;
    public static final int design_dark_default_color_secondary = 0x7f0500dc;
    public static final int design_dark_default_color_secondary_variant = 0x7f0500dd;
    public static final int design_dark_default_color_surface = 0x7f0500de;
    public static final int design_default_color_background = 0x7f0500df;
    public static final int design_default_color_error = 0x7f0500e0;
    public static final int design_default_color_on_background = 0x7f0500e1;
    public static final int design_default_color_on_error = 0x7f0500e2;
    public static final int design_default_color_on_primary = 0x7f0500e3;
    public static final int design_default_color_on_secondary = 0x7f0500e4;
    public static final int design_default_color_on_surface = 0x7f0500e5;
    public static final int design_default_color_primary = 0x7f0500e6;
    public static final int design_default_color_primary_dark = 0x7f0500e7;
    public static final int design_default_color_primary_variant = 0x7f0500e8;
    public static final int design_default_color_secondary = 0x7f0500e9;
    public static final int design_default_color_secondary_variant = 0x7f0500ea;
    public static final int design_default_color_surface = 0x7f0500eb;
    public static final int design_error = 0x7f0500ec;
    public static final int design_fab_shadow_end_color = 0x7f0500ed;
    public static final int design_fab_shadow_mid_color = 0x7f0500ee;
    public static final int design_fab_shadow_start_color = 0x7f0500ef;
    public static final int design_fab_stroke_end_inner_color = 0x7f0500f0;
    public static final int design_fab_stroke_end_outer_color = 0x7f0500f1;
    public static final int design_fab_stroke_top_inner_color = 0x7f0500f2;
    public static final int design_fab_stroke_top_outer_color = 0x7f0500f3;
    public static final int design_icon_tint = 0x7f0500f4;
    public static final int design_snackbar_background_color = 0x7f0500f5;
    public static final int dim_foreground_disabled_material_dark = 0x7f0500f6;
    public static final int dim_foreground_disabled_material_light = 0x7f0500f7;
    public static final int dim_foreground_material_dark = 0x7f0500f8;
    public static final int dim_foreground_material_light = 0x7f0500f9;
    public static final int drop_shadow = 0x7f0500fa;
    public static final int error_color_material_dark = 0x7f0500fb;
    public static final int error_color_material_light = 0x7f0500fc;
    public static final int foreground_material_dark = 0x7f0500fd;
    public static final int foreground_material_light = 0x7f0500fe;
    /**
     * A bare name comes before all of its suffixed forms. green is offset 0xff, which is 255,
     * matching the 255 fields above it, and green_100 is the next value, 0x7f050100. The low half
     * simply carries past 0xff. The high half 0x7f05 stays the same for every field in the class.
     */
    public static final int green = 0x7f0500ff;
    public static final int green_100 = 0x7f050100;
    public static final int green_200 = 0x7f050101;
    public static final int green_300 = 0x7f050102;
    public static final int green_400 = 0x7f050103;
    public static final int green_50 = 0x7f050104;
    public static final int green_500 = 0x7f050105;
    public static final int green_600 = 0x7f050106;
    public static final int green_700 = 0x7f050107;
    public static final int green_800 = 0x7f050108;
    public static final int green_900 = 0x7f050109;
    public static final int green_a100 = 0x7f05010a;
    public static final int green_a200 = 0x7f05010b;
    public static final int green_a400 = 0x7f05010c;
    public static final int green_a700 = 0x7f05010d;
    /**
     * The grey family is another 10-entry block without a-prefixed names, at offsets 0x10e to
     * 0x117. It sits after the green block because n comes before y after gre. light_grey later
     * follows light_green_a700 for the same reason.
     */
    public static final int grey_100 = 0x7f05010e;
    public static final int grey_200 = 0x7f05010f;
    public static final int grey_300 = 0x7f050110;
    public static final int grey_400 = 0x7f050111;
    public static final int grey_50 = 0x7f050112;
    public static final int grey_500 = 0x7f050113;
    public static final int grey_600 = 0x7f050114;
    public static final int grey_700 = 0x7f050115;
    public static final int grey_800 = 0x7f050116;
    public static final int grey_900 = 0x7f050117;
    public static final int highlighted_text_material_dark = 0x7f050118;
    public static final int highlighted_text_material_light = 0x7f050119;
    public static final int indigo_100 = 0x7f05011a;
    public static final int indigo_200 = 0x7f05011b;
    public static final int indigo_300 = 0x7f05011c;
    public static final int indigo_400 = 0x7f05011d;
    public static final int indigo_50 = 0x7f05011e;
    public static final int indigo_500 = 0x7f05011f;
    public static final int indigo_600 = 0x7f050120;
    public static final int indigo_700 = 0x7f050121;
    public static final int indigo_800 = 0x7f050122;
    public static final int indigo_900 = 0x7f050123;
    public static final int indigo_a100 = 0x7f050124;
    public static final int indigo_a200 = 0x7f050125;
    public static final int indigo_a400 = 0x7f050126;
    public static final int indigo_a700 = 0x7f050127;
    /**
     * item_selected is a single entry placed between the indigo and light_blue families purely by
     * name order.
     */
    public static final int item_selected = 0x7f050128;
    /**
     * The light_blue and light_green families are each 14 entries. Between them and the lime
     * family, the single light_grey entry takes offset 0x145.
     */
    public static final int light_blue_100 = 0x7f050129;
    public static final int light_blue_200 = 0x7f05012a;
    public static final int light_blue_300 = 0x7f05012b;
    public static final int light_blue_400 = 0x7f05012c;
    public static final int light_blue_50 = 0x7f05012d;
    public static final int light_blue_500 = 0x7f05012e;
    public static final int light_blue_600 = 0x7f05012f;
    public static final int light_blue_700 = 0x7f050130;
    public static final int light_blue_800 = 0x7f050131;
    public static final int light_blue_900 = 0x7f050132;
    public static final int light_blue_a100 = 0x7f050133;
    public static final int light_blue_a200 = 0x7f050134;
    public static final int light_blue_a400 = 0x7f050135;
    public static final int light_blue_a700 = 0x7f050136;
    public static final int light_green_100 = 0x7f050137;
    public static final int light_green_200 = 0x7f050138;
    public static final int light_green_300 = 0x7f050139;
    public static final int light_green_400 = 0x7f05013a;
    public static final int light_green_50 = 0x7f05013b;
    public static final int light_green_500 = 0x7f05013c;
    public static final int light_green_600 = 0x7f05013d;
    public static final int light_green_700 = 0x7f05013e;
    public static final int light_green_800 = 0x7f05013f;
    public static final int light_green_900 = 0x7f050140;
    public static final int light_green_a100 = 0x7f050141;
    public static final int light_green_a200 = 0x7f050142;
    public static final int light_green_a400 = 0x7f050143;
    public static final int light_green_a700 = 0x7f050144;
    public static final int light_grey = 0x7f050145;
    public static final int lime_100 = 0x7f050146;
    public static final int lime_200 = 0x7f050147;
    public static final int lime_300 = 0x7f050148;
    public static final int lime_400 = 0x7f050149;
    public static final int lime_50 = 0x7f05014a;
    public static final int lime_500 = 0x7f05014b;
    public static final int lime_600 = 0x7f05014c;
    public static final int lime_700 = 0x7f05014d;
    public static final int lime_800 = 0x7f05014e;
    public static final int lime_900 = 0x7f05014f;
    public static final int lime_a100 = 0x7f050150;
    public static final int lime_a200 = 0x7f050151;
    public static final int lime_a400 = 0x7f050152;
    public static final int lime_a700 = 0x7f050153;
    /**
     * The material_ names mix colour shades such as grey_850 and blue_grey_950, which are not part
     * of the 14-entry families, with on_primary and on_surface entries. They are all ordered
     * textually: blue, deep, grey, on.
     */
    public static final int material_blue_grey_800 = 0x7f050154;
    public static final int material_blue_grey_900 = 0x7f050155;
    public static final int material_blue_grey_950 = 0x7f050156;
    public static final int material_deep_teal_200 = 0x7f050157;
    public static final int material_deep_teal_500 = 0x7f050158;
    public static final int material_grey_100 = 0x7f050159;
    public static final int material_grey_300 = 0x7f05015a;
    public static final int material_grey_50 = 0x7f05015b;
    public static final int material_grey_600 = 0x7f05015c;
    public static final int material_grey_800 = 0x7f05015d;
    public static final int material_grey_850 = 0x7f05015e;
    public static final int material_grey_900 = 0x7f05015f;
    public static final int material_on_primary_disabled = 0x7f050160;
    public static final int material_on_primary_emphasis_high_type = 0x7f050161;
    public static final int material_on_primary_emphasis_medium = 0x7f050162;
    public static final int material_on_surface_disabled = 0x7f050163;
    public static final int material_on_surface_emphasis_high_type = 0x7f050164;
    public static final int material_on_surface_emphasis_medium = 0x7f050165;
    public static final int menu_icons = 0x7f050166;
    public static final int menu_text = 0x7f050167;
    /**
     * The mtrl_ block runs from offset 0x168 to 0x19b, 52 entries, and comes after menu_ because
     * the second character e comes before t.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 0x7f050168;
    public static final int mtrl_bottom_nav_colored_ripple_color = 0x7f050169;
    public static final int mtrl_bottom_nav_item_tint = 0x7f05016a;
    public static final int mtrl_bottom_nav_ripple_color = 0x7f05016b;
    public static final int mtrl_btn_bg_color_selector = 0x7f05016c;
    public static final int mtrl_btn_ripple_color = 0x7f05016d;
    public static final int mtrl_btn_stroke_color_selector = 0x7f05016e;
    public static final int mtrl_btn_text_btn_bg_color_selector = 0x7f05016f;
    public static final int mtrl_btn_text_btn_ripple_color = 0x7f050170;
    public static final int mtrl_btn_text_color_disabled = 0x7f050171;
    public static final int mtrl_btn_text_color_selector = 0x7f050172;
    public static final int mtrl_btn_transparent_bg_color = 0x7f050173;
    public static final int mtrl_calendar_item_stroke_color = 0x7f050174;
    public static final int mtrl_calendar_selected_range = 0x7f050175;
    public static final int mtrl_card_view_foreground = 0x7f050176;
    public static final int mtrl_card_view_ripple = 0x7f050177;
    public static final int mtrl_chip_background_color = 0x7f050178;
    public static final int mtrl_chip_close_icon_tint = 0x7f050179;
    public static final int mtrl_chip_ripple_color = 0x7f05017a;
    public static final int mtrl_chip_surface_color = 0x7f05017b;
    public static final int mtrl_chip_text_color = 0x7f05017c;
    public static final int mtrl_choice_chip_background_color = 0x7f05017d;
    public static final int mtrl_choice_chip_ripple_color = 0x7f05017e;
    public static final int mtrl_choice_chip_text_color = 0x7f05017f;
    public static final int mtrl_error = 0x7f050180;
    public static final int mtrl_extended_fab_bg_color_selector = 0x7f050181;
    public static final int mtrl_extended_fab_ripple_color = 0x7f050182;
    public static final int mtrl_extended_fab_text_color_selector = 0x7f050183;
    public static final int mtrl_fab_ripple_color = 0x7f050184;
    public static final int mtrl_filled_background_color = 0x7f050185;
    public static final int mtrl_filled_icon_tint = 0x7f050186;
    public static final int mtrl_filled_stroke_color = 0x7f050187;
    public static final int mtrl_indicator_text_color = 0x7f050188;
    public static final int mtrl_navigation_item_background_color = 0x7f050189;
    public static final int mtrl_navigation_item_icon_tint = 0x7f05018a;
    public static final int mtrl_navigation_item_text_color = 0x7f05018b;
    public static final int mtrl_on_primary_text_btn_text_color_selector = 0x7f05018c;
    public static final int mtrl_outlined_icon_tint = 0x7f05018d;
    public static final int mtrl_outlined_stroke_color = 0x7f05018e;
    public static final int mtrl_popupmenu_overlay_color = 0x7f05018f;
    public static final int mtrl_scrim_color = 0x7f050190;
    public static final int mtrl_tabs_colored_ripple_color = 0x7f050191;
    public static final int mtrl_tabs_icon_color_selector = 0x7f050192;
    public static final int mtrl_tabs_icon_color_selector_colored = 0x7f050193;
    public static final int mtrl_tabs_legacy_text_color_selector = 0x7f050194;
    public static final int mtrl_tabs_ripple_color = 0x7f050195;
    public static final int mtrl_text_btn_text_color_selector = 0x7f050196;
    public static final int mtrl_textinput_default_box_stroke_color = 0x7f050197;
    public static final int mtrl_textinput_disabled_color = 0x7f050198;
    public static final int mtrl_textinput_filled_box_default_background_color = 0x7f050199;
    public static final int mtrl_textinput_focused_box_stroke_color = 0x7f05019a;
    public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f05019b;
    public static final int notification_action_color_filter = 0x7f05019c;
    public static final int notification_icon_bg_color = 0x7f05019d;
    public static final int notification_material_background_media_default_color = 0x7f05019e;
    public static final int orange_100 = 0x7f05019f;
    public static final int orange_200 = 0x7f0501a0;
    public static final int orange_300 = 0x7f0501a1;
    public static final int orange_400 = 0x7f0501a2;
    public static final int orange_50 = 0x7f0501a3;
    public static final int orange_500 = 0x7f0501a4;
    public static final int orange_600 = 0x7f0501a5;
    public static final int orange_700 = 0x7f0501a6;
    public static final int orange_800 = 0x7f0501a7;
    public static final int orange_900 = 0x7f0501a8;
    public static final int orange_a100 = 0x7f0501a9;
    public static final int orange_a200 = 0x7f0501aa;
    public static final int orange_a400 = 0x7f0501ab;
    public static final int orange_a700 = 0x7f0501ac;
    public static final int pink_100 = 0x7f0501ad;
    public static final int pink_200 = 0x7f0501ae;
    public static final int pink_300 = 0x7f0501af;
    public static final int pink_400 = 0x7f0501b0;
    public static final int pink_50 = 0x7f0501b1;
    public static final int pink_500 = 0x7f0501b2;
    public static final int pink_600 = 0x7f0501b3;
    public static final int pink_700 = 0x7f0501b4;
    public static final int pink_800 = 0x7f0501b5;
    public static final int pink_900 = 0x7f0501b6;
    public static final int pink_a100 = 0x7f0501b7;
    public static final int pink_a200 = 0x7f0501b8;
    public static final int pink_a400 = 0x7f0501b9;
    public static final int pink_a700 = 0x7f0501ba;
    /**
     * primary comes before primaryDark, which comes before primary_dark_material_dark, because D
     * has a lower code than the underscore. This is the same rule that put black_transparent2
     * before black_transparent_2.
     */
    public static final int primary = 0x7f0501bb;
    public static final int primaryDark = 0x7f0501bc;
    public static final int primary_dark_material_dark = 0x7f0501bd;
    public static final int primary_dark_material_light = 0x7f0501be;
    public static final int primary_material_dark = 0x7f0501bf;
    public static final int primary_material_light = 0x7f0501c0;
    public static final int primary_text_default_material_dark = 0x7f0501c1;
    public static final int primary_text_default_material_light = 0x7f0501c2;
    public static final int primary_text_disabled_material_dark = 0x7f0501c3;
    public static final int primary_text_disabled_material_light = 0x7f0501c4;
    public static final int purple_100 = 0x7f0501c5;
    public static final int purple_200 = 0x7f0501c6;
    public static final int purple_300 = 0x7f0501c7;
    public static final int purple_400 = 0x7f0501c8;
    public static final int purple_50 = 0x7f0501c9;
    public static final int purple_500 = 0x7f0501ca;
    public static final int purple_600 = 0x7f0501cb;
    public static final int purple_700 = 0x7f0501cc;
    public static final int purple_800 = 0x7f0501cd;
    public static final int purple_900 = 0x7f0501ce;
    public static final int purple_a100 = 0x7f0501cf;
    public static final int purple_a200 = 0x7f0501d0;
    public static final int purple_a400 = 0x7f0501d1;
    public static final int purple_a700 = 0x7f0501d2;
    /**
     * As with green, the bare name red is numbered just before its family. red is 0x1d3, and
     * red_100 through red_a700 follow at 0x1d4 to 0x1e1.
     */
    public static final int red = 0x7f0501d3;
    public static final int red_100 = 0x7f0501d4;
    public static final int red_200 = 0x7f0501d5;
    public static final int red_300 = 0x7f0501d6;
    public static final int red_400 = 0x7f0501d7;
    public static final int red_50 = 0x7f0501d8;
    public static final int red_500 = 0x7f0501d9;
    public static final int red_600 = 0x7f0501da;
    public static final int red_700 = 0x7f0501db;
    public static final int red_800 = 0x7f0501dc;
    public static final int red_900 = 0x7f0501dd;
    public static final int red_a100 = 0x7f0501de;
    public static final int red_a200 = 0x7f0501df;
    public static final int red_a400 = 0x7f0501e0;
    public static final int red_a700 = 0x7f0501e1;
    public static final int ripple_material_dark = 0x7f0501e2;
    public static final int ripple_material_light = 0x7f0501e3;
    /**
     * These three round_corner entries are consecutive, 0x1e4 to 0x1e6, and sort after ripple_
     * because o comes after i.
     */
    public static final int round_corner_progress_bar_background_default = 0x7f0501e4;
    public static final int round_corner_progress_bar_progress_default = 0x7f0501e5;
    public static final int round_corner_progress_bar_secondary_progress_default = 0x7f0501e6;
    public static final int secondary_text_default_material_dark = 0x7f0501e7;
    public static final int secondary_text_default_material_light = 0x7f0501e8;
    public static final int secondary_text_disabled_material_dark = 0x7f0501e9;
    public static final int secondary_text_disabled_material_light = 0x7f0501ea;
    public static final int switch_thumb_disabled_material_dark = 0x7f0501eb;
    public static final int switch_thumb_disabled_material_light = 0x7f0501ec;
    public static final int switch_thumb_material_dark = 0x7f0501ed;
    public static final int switch_thumb_material_light = 0x7f0501ee;
    public static final int switch_thumb_normal_material_dark = 0x7f0501ef;
    public static final int switch_thumb_normal_material_light = 0x7f0501f0;
    public static final int teal_100 = 0x7f0501f1;
    public static final int teal_200 = 0x7f0501f2;
    public static final int teal_300 = 0x7f0501f3;
    public static final int teal_400 = 0x7f0501f4;
    public static final int teal_50 = 0x7f0501f5;
    public static final int teal_500 = 0x7f0501f6;
    public static final int teal_600 = 0x7f0501f7;
    public static final int teal_700 = 0x7f0501f8;
    public static final int teal_800 = 0x7f0501f9;
    public static final int teal_900 = 0x7f0501fa;
    public static final int teal_a100 = 0x7f0501fb;
    public static final int teal_a200 = 0x7f0501fc;
    public static final int teal_a400 = 0x7f0501fd;
    public static final int teal_a700 = 0x7f0501fe;
    /**
     * test_ names sort before text_ names because s comes before x at the third character, so the
     * two test entries take 0x1ff and 0x200.
     */
    public static final int test_mtrl_calendar_day = 0x7f0501ff;
    public static final int test_mtrl_calendar_day_selected = 0x7f050200;
    public static final int text_black = 0x7f050201;
    public static final int text_grey = 0x7f050202;
    public static final int tooltip_background_dark = 0x7f050203;
    public static final int tooltip_background_light = 0x7f050204;
    /**
     * white is offset 0x205, which is 517, and 517 fields come before it. Its variants then follow
     * in textual order: 12, 30, 30p, 50p, 70, 80p. white_30 comes before white_30p because it is a
     * prefix of it.
     */
    public static final int white = 0x7f050205;
    public static final int white_12 = 0x7f050206;
    public static final int white_30 = 0x7f050207;
    public static final int white_30p = 0x7f050208;
    public static final int white_50p = 0x7f050209;
    public static final int white_70 = 0x7f05020a;
    public static final int white_80p = 0x7f05020b;
    public static final int yellow_100 = 0x7f05020c;
    public static final int yellow_200 = 0x7f05020d;
    public static final int yellow_300 = 0x7f05020e;
    public static final int yellow_400 = 0x7f05020f;
    public static final int yellow_50 = 0x7f050210;
    public static final int yellow_500 = 0x7f050211;
    public static final int yellow_600 = 0x7f050212;
    public static final int yellow_700 = 0x7f050213;
    public static final int yellow_800 = 0x7f050214;
    public static final int yellow_900 = 0x7f050215;
    public static final int yellow_a100 = 0x7f050216;
    public static final int yellow_a200 = 0x7f050217;
    public static final int yellow_a400 = 0x7f050218;
    /**
     * This last field has the highest value, 0x7f050219. Its offset 0x219 is 537, so the class
     * holds 538 constants, offsets 0 through 537. A name added after this point in character-code
     * order would take 0x7f05021a without shifting any existing value.
     */
    public static final int yellow_a700 = 0x7f050219;
}
