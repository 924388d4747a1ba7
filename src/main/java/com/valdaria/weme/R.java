package com.valdaria.weme;

public final class R {
	public static final class anim {
		public static final int weme_promotion_ui_slide_left_in = 0x7F040000;
		public static final int weme_promotion_ui_slide_left_out = 0x7F040001;
		public static final int weme_promotion_ui_slide_right_in = 0x7F040002;
		public static final int weme_promotion_ui_slide_right_out = 0x7F040003;
	}
	public static final class color {
		public static final int weme_promotion_ui_banner_line = 0x7F070000;
		public static final int weme_promotion_ui_ending_popup_bg = 0x7F07000A;
		public static final int weme_promotion_ui_ending_popup_frame = 0x7F07000B;
		public static final int weme_promotion_ui_popup_bg = 0x7F070001;
		public static final int weme_promotion_ui_popup_frame = 0x7F070002;
		public static final int weme_promotion_ui_station_empty_text_color = 0x7F070009;
		public static final int weme_promotion_ui_station_expose_meesage_text_color = 0x7F070005;
		public static final int weme_promotion_ui_station_game_name_text_color = 0x7F070003;
		public static final int weme_promotion_ui_station_gift_button_text_color = 0x7F070008;
		public static final int weme_promotion_ui_station_reward_description_text_color = 0x7F070007;
		public static final int weme_promotion_ui_station_reward_message_text_color = 0x7F070006;
		public static final int weme_promotion_ui_station_title_text_color = 0x7F070004;
	}
	public static final class drawable {
		public static final int rounded_screen_background = 0x7F020050;
		public static final int weme_platform_view_dialog_topbar_bg = 0x7F020054;
		public static final int weme_platform_view_dialog_topbar_close_button = 0x7F020055;
		public static final int weme_promotion_ui_banner_close = 0x7F020056;
		public static final int weme_promotion_ui_banner_close_bg = 0x7F020057;
		public static final int weme_promotion_ui_ending_popup_bg = 0x7F020058;
		public static final int weme_promotion_ui_ending_popup_button_bg = 0x7F020059;
		public static final int weme_promotion_ui_ending_popup_close_bg = 0x7F02005A;
		public static final int weme_promotion_ui_ending_popup_default_land = 0x7F02005B;
		public static final int weme_promotion_ui_ending_popup_default_port = 0x7F02005C;
		public static final int weme_promotion_ui_popup_bottom_bg = 0x7F02005D;
		public static final int weme_promotion_ui_popup_close_bg = 0x7F02005E;
		public static final int weme_promotion_ui_popup_left_button = 0x7F02005F;
		public static final int weme_promotion_ui_popup_more_bg = 0x7F020060;
		public static final int weme_promotion_ui_popup_page_bg = 0x7F020061;
		public static final int weme_promotion_ui_popup_right_button = 0x7F020062;
		public static final int weme_promotion_ui_popup_today_checkbox = 0x7F020063;
		public static final int weme_promotion_ui_popup_today_checkbox_bg = 0x7F020064;
		public static final int weme_promotion_ui_popup_today_checkbox_true = 0x7F020065;
		public static final int weme_promotion_ui_station_empty_bg = 0x7F020066;
		public static final int weme_promotion_ui_station_gift_button_bg = 0x7F020067;
		public static final int weme_promotion_ui_station_header_bg = 0x7F020068;
		public static final int weme_promotion_ui_station_header_bi_brand = 0x7F020069;
		public static final int weme_promotion_ui_station_header_close_button = 0x7F02006A;
		public static final int wemesdk_dialog_topbar_bg = 0x7F02006B;
		public static final int wemesdk_dialog_topbar_close_button = 0x7F02006C;
	}
	public static final class id {
		public static final int banner_view_conatiner = 0x7F0C003D;
		public static final int image_container = 0x7F0C003E;
		public static final int weme_promotion_ui_ending_popup_banner_imageview = 0x7F0C0041;
		public static final int weme_promotion_ui_ending_popup_close_button = 0x7F0C0044;
		public static final int weme_promotion_ui_ending_popup_container = 0x7F0C003F;
		public static final int weme_promotion_ui_ending_popup_exit_button = 0x7F0C0043;
		public static final int weme_promotion_ui_ending_popup_frame = 0x7F0C0040;
		public static final int weme_promotion_ui_ending_popup_othergames_button = 0x7F0C0042;
		public static final int weme_promotion_ui_popup_bottom = 0x7F0C0047;
		public static final int weme_promotion_ui_popup_close_button = 0x7F0C0050;
		public static final int weme_promotion_ui_popup_container = 0x7F0C0045;
		public static final int weme_promotion_ui_popup_current_page_textview = 0x7F0C004C;
		public static final int weme_promotion_ui_popup_image_viewflipper = 0x7F0C0046;
		public static final int weme_promotion_ui_popup_left_button = 0x7F0C004E;
		public static final int weme_promotion_ui_popup_more_button = 0x7F0C004A;
		public static final int weme_promotion_ui_popup_page_container = 0x7F0C004B;
		public static final int weme_promotion_ui_popup_right_button = 0x7F0C004F;
		public static final int weme_promotion_ui_popup_today_checkbox = 0x7F0C0048;
		public static final int weme_promotion_ui_popup_today_textview = 0x7F0C0049;
		public static final int weme_promotion_ui_popup_total_page_textview = 0x7F0C004D;
		public static final int weme_promotion_ui_station_bi_brand = 0x7F0C0051;
		public static final int weme_promotion_ui_station_close = 0x7F0C0053;
		public static final int weme_promotion_ui_station_expose_message = 0x7F0C0057;
		public static final int weme_promotion_ui_station_game_name = 0x7F0C0055;
		public static final int weme_promotion_ui_station_gift_button = 0x7F0C0056;
		public static final int weme_promotion_ui_station_icon = 0x7F0C0054;
		public static final int weme_promotion_ui_station_reward_description = 0x7F0C0059;
		public static final int weme_promotion_ui_station_reward_message = 0x7F0C0058;
		public static final int weme_promotion_ui_station_title = 0x7F0C0052;
	}
	public static final class layout {
		public static final int weme_platform_view_dialog = 0x7F03000F;
		public static final int weme_promotion_ui_banner_land = 0x7F030010;
		public static final int weme_promotion_ui_banner_port = 0x7F030011;
		public static final int weme_promotion_ui_ending_popup_land = 0x7F030012;
		public static final int weme_promotion_ui_ending_popup_port = 0x7F030013;
		public static final int weme_promotion_ui_popup_land = 0x7F030014;
		public static final int weme_promotion_ui_popup_port = 0x7F030015;
		public static final int weme_promotion_ui_station_header = 0x7F030016;
		public static final int weme_promotion_ui_station_item = 0x7F030017;
		public static final int weme_promotion_ui_station_list_dialog = 0x7F030018;
		public static final int wemesdk_agreement_dialog = 0x7F030019;
		public static final int wemesdk_dialog = 0x7F03001A;
	}
	public static final class style {
		public static final int AppTheme = 0x7F080000;
		public static final int weme_promotion_ui_text_shadowwhite = 0x7F080002;
		public static final int weme_station_promotion_window_animations = 0x7F080001;
	}
	public static final class xml {
		public static final int weme_sdk_version = 0x7F050000;
		public static final int wm_oauth = 0x7F050001;
		public static final int wm_server_list = 0x7F050002;
	}
}
