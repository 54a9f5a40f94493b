package com.belrenor.sdk;

public final class R {
    
	private R() {
    }

    public static final class color {
        public static int sdm_color_40000000 = 0x7f0500d9;
        
        public static int sdm_color_73000000 = 0x7f0500da;
        
        public static int sdm_color_99000000 = 0x7f0500db;
        
        public static int sdm_color_999999 = 0x7f0500dc;
        
        public static int sdm_color_cccccc = 0x7f0500dd;
        
        public static int sdm_color_confirm_dialog_continue = 0x7f0500de;
        
        public static int sdm_color_confirm_dialog_line = 0x7f0500df;
        
        public static int sdm_color_cta_text = 0x7f0500e0;
        
        public static int sdm_color_d9ffffff = 0x7f0500e1;
        
        public static int sdm_color_ff000000 = 0x7f0500e2;
        
        public static int sdm_color_red_packet_glod = 0x7f0500e3;
        
        public static int sdm_color_red_packet_glod2 = 0x7f0500e4;
        
        public static int sdm_color_reload_button = 0x7f0500e5;
        
        public static int sdm_color_spread = 0x7f0500e6;
        
        public static int sdm_confirm_dialog_0244e5 = 0x7f0500e7;
        
        public static int sdm_confirm_dialog_cccccc = 0x7f0500e8;
        
        public static int sdm_confirm_dialog_d8d8d8 = 0x7f0500e9;
        
        public static int sdm_confirm_dialog_d9000000 = 0x7f0500ea;
        
        public static int sdm_dailog_background_color = 0x7f0500eb;
        
        public static int sdm_splash_background_color = 0x7f0500ec;
        
        public static int sdm_splash_cta_color_single = 0x7f0500ed;

        private color() {
        }
    }

    public static final class dimen {
        public static int sdm_confirm_dialog_btn_height = 0x7f06018f;
        
        public static int sdm_confirm_dialog_margin = 0x7f060190;
        
        public static int sdm_confirm_dialog_text_size_large = 0x7f060191;
        
        public static int sdm_confirm_dialog_text_size_normal = 0x7f060192;
        
        public static int sdm_myoffer_ad_choice_margin_bottom = 0x7f060193;
        
        public static int sdm_myoffer_ad_choice_margin_right = 0x7f060194;
        
        public static int sdm_myoffer_ad_choice_margin_right_media_view = 0x7f060195;
        
        public static int sdm_myoffer_banner_ad_logo_height = 0x7f060196;
        
        public static int sdm_myoffer_banner_ad_logo_height_l = 0x7f060197;
        
        public static int sdm_myoffer_banner_ad_logo_height_s = 0x7f060198;
        
        public static int sdm_myoffer_banner_ad_logo_height_xs = 0x7f060199;
        
        public static int sdm_myoffer_banner_ad_logo_width = 0x7f06019a;
        
        public static int sdm_myoffer_banner_ad_logo_width_l = 0x7f06019b;
        
        public static int sdm_myoffer_banner_ad_logo_width_s = 0x7f06019c;
        
        public static int sdm_myoffer_banner_ad_logo_width_xs = 0x7f06019d;
        
        public static int sdm_myoffer_half_screen_button_size = 0x7f06019e;
        
        public static int sdm_myoffer_half_screen_desc_size_landscape = 0x7f06019f;
        
        public static int sdm_myoffer_half_screen_desc_size_portrait = 0x7f0601a0;
        
        public static int sdm_myoffer_half_screen_feedback_button_padding_left_right = 0x7f0601a1;
        
        public static int sdm_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f0601a2;
        
        public static int sdm_myoffer_half_screen_icon_size = 0x7f0601a3;
        
        public static int sdm_myoffer_half_screen_title_size_landscape = 0x7f0601a4;
        
        public static int sdm_myoffer_half_screen_title_size_portrait = 0x7f0601a5;
        
        public static int sdm_myoffer_landscape_banner_cta_max_width = 0x7f0601a6;
        
        public static int sdm_myoffer_landscape_banner_cta_padding_horizontal = 0x7f0601a7;
        
        public static int sdm_myoffer_normal_ad_logo_height = 0x7f0601a8;
        
        public static int sdm_myoffer_normal_ad_logo_width = 0x7f0601a9;
        
        public static int sdm_myoffer_panel_text_size_large = 0x7f0601aa;
        
        public static int sdm_myoffer_panel_text_size_middle = 0x7f0601ab;
        
        public static int sdm_myoffer_panel_text_size_small = 0x7f0601ac;
        
        public static int sdm_myoffer_splash_cta_height = 0x7f0601ad;
        
        public static int sdm_myoffer_splash_cta_padding_horizontal = 0x7f0601ae;
        
        public static int sdm_myoffer_splash_cta_padding_horizontal_v2 = 0x7f0601af;
        
        public static int sdm_myoffer_splash_cta_text_size = 0x7f0601b0;
        
        public static int sdm_myoffer_spread_max_distance_large = 0x7f0601b1;
        
        public static int sdm_myoffer_spread_max_distance_normal = 0x7f0601b2;
        
        public static int sdm_myoffer_template_margin_bottom = 0x7f0601b3;
        
        public static int sdm_myoffer_template_margin_white = 0x7f0601b4;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int sdm_browser_close_icon = 0x7f07028e;
        
        public static int sdm_browser_left_icon = 0x7f07028f;
        
        public static int sdm_browser_refresh_icon = 0x7f070290;
        
        public static int sdm_browser_right_icon = 0x7f070291;
        
        public static int sdm_browser_unleft_icon = 0x7f070292;
        
        public static int sdm_browser_unright_icon = 0x7f070293;
        
        public static int sdm_confirm_dialog_btn_cta = 0x7f070294;
        
        public static int sdm_core_blue_corner_button_bg = 0x7f070295;
        
        public static int sdm_core_icon_close = 0x7f070296;
        
        public static int sdm_core_loading = 0x7f070297;
        
        public static int sdm_core_warn_icon = 0x7f070298;
        
        public static int sdm_myoffer_ad_logo = 0x7f070299;
        
        public static int sdm_myoffer_ad_logo_default = 0x7f07029a;
        
        public static int sdm_myoffer_arrow_down_v2 = 0x7f07029b;
        
        public static int sdm_myoffer_arrow_up = 0x7f07029c;
        
        public static int sdm_myoffer_banner_close = 0x7f07029d;
        
        public static int sdm_myoffer_base_close_icon = 0x7f07029e;
        
        public static int sdm_myoffer_base_skip_icon = 0x7f07029f;
        
        public static int sdm_myoffer_bg_ambience_border = 0x7f0702a0;
        
        public static int sdm_myoffer_bg_banner = 0x7f0702a1;
        
        public static int sdm_myoffer_bg_banner_ad_choice = 0x7f0702a2;
        
        public static int sdm_myoffer_bg_banner_native = 0x7f0702a3;
        
        public static int sdm_myoffer_bg_bottom_banner = 0x7f0702a4;
        
        public static int sdm_myoffer_bg_btn_cta_banner = 0x7f0702a5;
        
        public static int sdm_myoffer_bg_btn_cta_banner_radius_24 = 0x7f0702a6;
        
        public static int sdm_myoffer_bg_btn_player_action_36 = 0x7f0702a7;
        
        public static int sdm_myoffer_bg_button_radius_12 = 0x7f0702a8;
        
        public static int sdm_myoffer_bg_button_round_border_white = 0x7f0702a9;
        
        public static int sdm_myoffer_bg_circle_white = 0x7f0702aa;
        
        public static int sdm_myoffer_bg_feedback_button = 0x7f0702ab;
        
        public static int sdm_myoffer_bg_feedback_dialog = 0x7f0702ac;
        
        public static int sdm_myoffer_bg_feedback_submit = 0x7f0702ad;
        
        public static int sdm_myoffer_bg_feedback_submit_normal = 0x7f0702ae;
        
        public static int sdm_myoffer_bg_feedback_submit_pressed = 0x7f0702af;
        
        public static int sdm_myoffer_bg_feedback_textview = 0x7f0702b0;
        
        public static int sdm_myoffer_bg_feedback_textview_color = 0x7f0702b1;
        
        public static int sdm_myoffer_bg_feedback_textview_cta_color = 0x7f0702b2;
        
        public static int sdm_myoffer_bg_feedback_textview_normal = 0x7f0702b3;
        
        public static int sdm_myoffer_bg_feedback_textview_pressed = 0x7f0702b4;
        
        public static int sdm_myoffer_bg_red_radius_4 = 0x7f0702b5;
        
        public static int sdm_myoffer_bg_shake_border_thumb = 0x7f0702b6;
        
        public static int sdm_myoffer_bg_shake_native_border_thumb = 0x7f0702b7;
        
        public static int sdm_myoffer_bg_shake_thumb_hint = 0x7f0702b8;
        
        public static int sdm_myoffer_bg_single_pic_splash_shake = 0x7f0702b9;
        
        public static int sdm_myoffer_bg_splash_bottom = 0x7f0702ba;
        
        public static int sdm_myoffer_bg_splash_card_bottom = 0x7f0702bb;
        
        public static int sdm_myoffer_bg_splash_card_cta = 0x7f0702bc;
        
        public static int sdm_myoffer_bg_splash_card_top = 0x7f0702bd;
        
        public static int sdm_myoffer_bg_white_radius_14 = 0x7f0702be;
        
        public static int sdm_myoffer_close_icon = 0x7f0702bf;
        
        public static int sdm_myoffer_dash_white_line = 0x7f0702c0;
        
        public static int sdm_myoffer_feedback_dialog_close = 0x7f0702c1;
        
        public static int sdm_myoffer_feedback_icon = 0x7f0702c2;
        
        public static int sdm_myoffer_finger_white_v1 = 0x7f0702c3;
        
        public static int sdm_myoffer_g2c_fullori_bg = 0x7f0702c4;
        
        public static int sdm_myoffer_g2c_fullori_corner_bg = 0x7f0702c5;
        
        public static int sdm_myoffer_g2c_fullori_finger = 0x7f0702c6;
        
        public static int sdm_myoffer_g2c_gesture_arrow = 0x7f0702c7;
        
        public static int sdm_myoffer_g2c_gesture_bg = 0x7f0702c8;
        
        public static int sdm_myoffer_g2c_gift_chop = 0x7f0702c9;
        
        public static int sdm_myoffer_g2c_jump_confirm_bg = 0x7f0702ca;
        
        public static int sdm_myoffer_g2c_jump_confirm_cta_bg = 0x7f0702cb;
        
        public static int sdm_myoffer_g2c_lucky_bag_arrow = 0x7f0702cc;
        
        public static int sdm_myoffer_g2c_lucky_bag_mask = 0x7f0702cd;
        
        public static int sdm_myoffer_g2c_question_dialog_bg = 0x7f0702ce;
        
        public static int sdm_myoffer_g2c_question_dialog_cta_bg = 0x7f0702cf;
        
        public static int sdm_myoffer_g2c_seek_bar_bg = 0x7f0702d0;
        
        public static int sdm_myoffer_g2c_slide_finger = 0x7f0702d1;
        
        public static int sdm_myoffer_g2c_white_line = 0x7f0702d2;
        
        public static int sdm_myoffer_g2c_white_line_2 = 0x7f0702d3;
        
        public static int sdm_myoffer_g2c_white_point = 0x7f0702d4;
        
        public static int sdm_myoffer_half_screen_bg_feedback_normal = 0x7f0702d5;
        
        public static int sdm_myoffer_half_screen_bg_feedback_pressed = 0x7f0702d6;
        
        public static int sdm_myoffer_icon_close_with_border = 0x7f0702d7;
        
        public static int sdm_myoffer_icon_red_packet = 0x7f0702d8;
        
        public static int sdm_myoffer_invalid_button_shape = 0x7f0702d9;
        
        public static int sdm_myoffer_invalid_button_shape_radius_24 = 0x7f0702da;
        
        public static int sdm_myoffer_left_white_arrow = 0x7f0702db;
        
        public static int sdm_myoffer_letter_bottom = 0x7f0702dc;
        
        public static int sdm_myoffer_loading = 0x7f0702dd;
        
        public static int sdm_myoffer_mask_half_shadow_bg = 0x7f0702de;
        
        public static int sdm_myoffer_native_bg_desc = 0x7f0702df;
        
        public static int sdm_myoffer_open_icon_gold = 0x7f0702e0;
        
        public static int sdm_myoffer_panel_textview_2 = 0x7f0702e1;
        
        public static int sdm_myoffer_panel_textview_banner = 0x7f0702e2;
        
        public static int sdm_myoffer_player_fail = 0x7f0702e3;
        
        public static int sdm_myoffer_player_replay = 0x7f0702e4;
        
        public static int sdm_myoffer_player_resume = 0x7f0702e5;
        
        public static int sdm_myoffer_red_packet_bottom_half = 0x7f0702e6;
        
        public static int sdm_myoffer_red_packet_cta_button = 0x7f0702e7;
        
        public static int sdm_myoffer_red_packet_ec_bottom = 0x7f0702e8;
        
        public static int sdm_myoffer_red_packet_ec_icon = 0x7f0702e9;
        
        public static int sdm_myoffer_red_packet_frame1 = 0x7f0702ea;
        
        public static int sdm_myoffer_red_packet_frame2 = 0x7f0702eb;
        
        public static int sdm_myoffer_red_packet_frame3 = 0x7f0702ec;
        
        public static int sdm_myoffer_red_packet_frame4 = 0x7f0702ed;
        
        public static int sdm_myoffer_red_packet_frame5 = 0x7f0702ee;
        
        public static int sdm_myoffer_red_packet_frame6 = 0x7f0702ef;
        
        public static int sdm_myoffer_red_packet_receive_page_top = 0x7f0702f0;
        
        public static int sdm_myoffer_reward_icon = 0x7f0702f1;
        
        public static int sdm_myoffer_right_arrow = 0x7f0702f2;
        
        public static int sdm_myoffer_rp_second_endcard_bg = 0x7f0702f3;
        
        public static int sdm_myoffer_second_endcard_bg = 0x7f0702f4;
        
        public static int sdm_myoffer_seek_bar_icon = 0x7f0702f5;
        
        public static int sdm_myoffer_shake_icon = 0x7f0702f6;
        
        public static int sdm_myoffer_skip_icon = 0x7f0702f7;
        
        public static int sdm_myoffer_slide_up_arrow_1 = 0x7f0702f8;
        
        public static int sdm_myoffer_slide_up_arrow_2 = 0x7f0702f9;
        
        public static int sdm_myoffer_slide_up_arrow_3 = 0x7f0702fa;
        
        public static int sdm_myoffer_splash_ad_label_bg = 0x7f0702fb;
        
        public static int sdm_myoffer_splash_bg_info = 0x7f0702fc;
        
        public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f0702fd;
        
        public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor = 0x7f0702fe;
        
        public static int sdm_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor_white = 0x7f0702ff;
        
        public static int sdm_myoffer_splash_bg_rectangle_btn_cta_close_minor = 0x7f070300;
        
        public static int sdm_myoffer_splash_bg_rectangle_btn_cta_close_minor_active = 0x7f070301;
        
        public static int sdm_myoffer_splash_bg_shake_hint_text = 0x7f070302;
        
        public static int sdm_myoffer_splash_bg_skip = 0x7f070303;
        
        public static int sdm_myoffer_splash_star = 0x7f070304;
        
        public static int sdm_myoffer_splash_star_gray = 0x7f070305;
        
        public static int sdm_myoffer_video_mute_icon = 0x7f070306;
        
        public static int sdm_myoffer_video_mute_icon_s = 0x7f070307;
        
        public static int sdm_myoffer_video_mute_v2 = 0x7f070308;
        
        public static int sdm_myoffer_video_no_mute_v2 = 0x7f070309;
        
        public static int sdm_myoffer_webview_bg_reload_button = 0x7f07030a;
        
        public static int sdm_myoffer_webview_reload_icon = 0x7f07030b;
        
        public static int sdm_player_view_placeholder_icon = 0x7f07030c;
        
        public static int sdm_reward_tips_icon = 0x7f07030d;
        
        public static int sdm_reward_tips_icon_check = 0x7f07030e;

        private drawable() {
        }
    }

    public static final class id {
        public static int sdm_base_media_ad_close = 0x7f08053b;
        
        public static int sdm_base_media_view_content = 0x7f08053c;
        
        public static int sdm_confirm_dialog_center_line = 0x7f08053d;
        
        public static int sdm_confirm_dialog_center_line2 = 0x7f08053e;
        
        public static int sdm_confirm_dialog_container = 0x7f08053f;
        
        public static int sdm_confirm_dialog_desc = 0x7f080540;
        
        public static int sdm_confirm_dialog_download_now = 0x7f080541;
        
        public static int sdm_confirm_dialog_give_up = 0x7f080542;
        
        public static int sdm_confirm_dialog_icon = 0x7f080543;
        
        public static int sdm_confirm_dialog_permission_manage = 0x7f080544;
        
        public static int sdm_confirm_dialog_privacy_agreement = 0x7f080545;
        
        public static int sdm_confirm_dialog_publisher_name = 0x7f080546;
        
        public static int sdm_confirm_dialog_title = 0x7f080547;
        
        public static int sdm_confirm_dialog_version_name = 0x7f080548;
        
        public static int sdm_iv_left = 0x7f080549;
        
        public static int sdm_iv_left_01 = 0x7f08054a;
        
        public static int sdm_iv_left_02 = 0x7f08054b;
        
        public static int sdm_iv_left_03 = 0x7f08054c;
        
        public static int sdm_iv_left_04 = 0x7f08054d;
        
        public static int sdm_iv_left_bottom = 0x7f08054e;
        
        public static int sdm_iv_left_top = 0x7f08054f;
        
        public static int sdm_iv_right_01 = 0x7f080550;
        
        public static int sdm_iv_right_02 = 0x7f080551;
        
        public static int sdm_iv_right_03 = 0x7f080552;
        
        public static int sdm_iv_right_bottom = 0x7f080553;
        
        public static int sdm_iv_right_top = 0x7f080554;
        
        public static int sdm_ll_title_desc = 0x7f080555;
        
        public static int sdm_myoffer_ad_lable = 0x7f080556;
        
        public static int sdm_myoffer_ad_local_logo = 0x7f080557;
        
        public static int sdm_myoffer_ad_logo = 0x7f080558;
        
        public static int sdm_myoffer_ad_logo_container = 0x7f080559;
        
        public static int sdm_myoffer_banner_ad_desc = 0x7f08055a;
        
        public static int sdm_myoffer_banner_ad_from = 0x7f08055b;
        
        public static int sdm_myoffer_banner_ad_install_btn = 0x7f08055c;
        
        public static int sdm_myoffer_banner_ad_install_btn_container = 0x7f08055d;
        
        public static int sdm_myoffer_banner_ad_logo_container = 0x7f08055e;
        
        public static int sdm_myoffer_banner_ad_title = 0x7f08055f;
        
        public static int sdm_myoffer_banner_center_line = 0x7f080560;
        
        public static int sdm_myoffer_banner_center_line2 = 0x7f080561;
        
        public static int sdm_myoffer_banner_close = 0x7f080562;
        
        public static int sdm_myoffer_banner_desc = 0x7f080563;
        
        public static int sdm_myoffer_banner_icon = 0x7f080564;
        
        public static int sdm_myoffer_banner_icon_container = 0x7f080565;
        
        public static int sdm_myoffer_banner_root = 0x7f080566;
        
        public static int sdm_myoffer_banner_self_ad_logo = 0x7f080567;
        
        public static int sdm_myoffer_banner_self_ad_logo_label = 0x7f080568;
        
        public static int sdm_myoffer_banner_template_view = 0x7f080569;
        
        public static int sdm_myoffer_banner_view_for_anim_player_id = 0x7f08056a;
        
        public static int sdm_myoffer_banner_view_id = 0x7f08056b;
        
        public static int sdm_myoffer_banner_web = 0x7f08056c;
        
        public static int sdm_myoffer_btn_close_ch_id = 0x7f08056d;
        
        public static int sdm_myoffer_btn_close_header_view_id = 0x7f08056e;
        
        public static int sdm_myoffer_btn_close_id = 0x7f08056f;
        
        public static int sdm_myoffer_btn_countdown_close_id = 0x7f080570;
        
        public static int sdm_myoffer_btn_mute_id = 0x7f080571;
        
        public static int sdm_myoffer_button_group = 0x7f080572;
        
        public static int sdm_myoffer_center_line = 0x7f080573;
        
        public static int sdm_myoffer_center_line1 = 0x7f080574;
        
        public static int sdm_myoffer_center_line2 = 0x7f080575;
        
        public static int sdm_myoffer_center_line3 = 0x7f080576;
        
        public static int sdm_myoffer_confirm_continue = 0x7f080577;
        
        public static int sdm_myoffer_confirm_give_up = 0x7f080578;
        
        public static int sdm_myoffer_confirm_line_1 = 0x7f080579;
        
        public static int sdm_myoffer_confirm_line_2 = 0x7f08057a;
        
        public static int sdm_myoffer_confirm_msg = 0x7f08057b;
        
        public static int sdm_myoffer_count_down_view_id = 0x7f08057c;
        
        public static int sdm_myoffer_cta_button_major = 0x7f08057d;
        
        public static int sdm_myoffer_cta_button_minor = 0x7f08057e;
        
        public static int sdm_myoffer_disclaimer = 0x7f08057f;
        
        public static int sdm_myoffer_end_card_id = 0x7f080580;
        
        public static int sdm_myoffer_feedback_container = 0x7f080581;
        
        public static int sdm_myoffer_feedback_et = 0x7f080582;
        
        public static int sdm_myoffer_feedback_iv_close = 0x7f080583;
        
        public static int sdm_myoffer_feedback_ll_abnormal = 0x7f080584;
        
        public static int sdm_myoffer_feedback_ll_id = 0x7f080585;
        
        public static int sdm_myoffer_feedback_ll_nobg_id = 0x7f080586;
        
        public static int sdm_myoffer_feedback_ll_report_ad_1 = 0x7f080587;
        
        public static int sdm_myoffer_feedback_ll_report_ad_2 = 0x7f080588;
        
        public static int sdm_myoffer_feedback_privacy_web_container = 0x7f080589;
        
        public static int sdm_myoffer_feedback_tv_1 = 0x7f08058a;
        
        public static int sdm_myoffer_feedback_tv_2 = 0x7f08058b;
        
        public static int sdm_myoffer_feedback_tv_3 = 0x7f08058c;
        
        public static int sdm_myoffer_feedback_tv_4 = 0x7f08058d;
        
        public static int sdm_myoffer_feedback_tv_5 = 0x7f08058e;
        
        public static int sdm_myoffer_feedback_tv_6 = 0x7f08058f;
        
        public static int sdm_myoffer_feedback_tv_7 = 0x7f080590;
        
        public static int sdm_myoffer_feedback_tv_8 = 0x7f080591;
        
        public static int sdm_myoffer_feedback_tv_9 = 0x7f080592;
        
        public static int sdm_myoffer_feedback_tv_abnormal = 0x7f080593;
        
        public static int sdm_myoffer_feedback_tv_commit = 0x7f080594;
        
        public static int sdm_myoffer_feedback_tv_other_suggestion = 0x7f080595;
        
        public static int sdm_myoffer_feedback_tv_report_ad = 0x7f080596;
        
        public static int sdm_myoffer_feedback_tv_title = 0x7f080597;
        
        public static int sdm_myoffer_fl_invalid_btn = 0x7f080598;
        
        public static int sdm_myoffer_four_element_container = 0x7f080599;
        
        public static int sdm_myoffer_four_element_container_bg = 0x7f08059a;
        
        public static int sdm_myoffer_four_element_container_subinfo = 0x7f08059b;
        
        public static int sdm_myoffer_full_screen_top_banner_cta = 0x7f08059c;
        
        public static int sdm_myoffer_full_screen_top_banner_desc = 0x7f08059d;
        
        public static int sdm_myoffer_full_screen_top_banner_icon = 0x7f08059e;
        
        public static int sdm_myoffer_full_screen_top_banner_title = 0x7f08059f;
        
        public static int sdm_myoffer_full_screen_view_id = 0x7f0805a0;
        
        public static int sdm_myoffer_function_manage = 0x7f0805a1;
        
        public static int sdm_myoffer_g2c_click_text = 0x7f0805a2;
        
        public static int sdm_myoffer_g2c_ct_cta = 0x7f0805a3;
        
        public static int sdm_myoffer_g2c_ct_min = 0x7f0805a4;
        
        public static int sdm_myoffer_g2c_ct_sec = 0x7f0805a5;
        
        public static int sdm_myoffer_g2c_fullori_bg = 0x7f0805a6;
        
        public static int sdm_myoffer_g2c_fullori_container = 0x7f0805a7;
        
        public static int sdm_myoffer_g2c_fullori_finger = 0x7f0805a8;
        
        public static int sdm_myoffer_g2c_fullori_text = 0x7f0805a9;
        
        public static int sdm_myoffer_g2c_gift_chop = 0x7f0805aa;
        
        public static int sdm_myoffer_g2c_gift_group = 0x7f0805ab;
        
        public static int sdm_myoffer_g2c_hint_text = 0x7f0805ac;
        
        public static int sdm_myoffer_g2c_item_close_iv = 0x7f0805ad;
        
        public static int sdm_myoffer_g2c_item_container = 0x7f0805ae;
        
        public static int sdm_myoffer_g2c_item_finger = 0x7f0805af;
        
        public static int sdm_myoffer_g2c_item_g2c_finger = 0x7f0805b0;
        
        public static int sdm_myoffer_g2c_item_g2c_fingerview = 0x7f0805b1;
        
        public static int sdm_myoffer_g2c_item_gift_icon = 0x7f0805b2;
        
        public static int sdm_myoffer_g2c_item_line = 0x7f0805b3;
        
        public static int sdm_myoffer_g2c_item_lucky_bag_icon = 0x7f0805b4;
        
        public static int sdm_myoffer_g2c_item_lucky_bag_iv = 0x7f0805b5;
        
        public static int sdm_myoffer_g2c_item_lucky_bag_mask_iv = 0x7f0805b6;
        
        public static int sdm_myoffer_g2c_item_point = 0x7f0805b7;
        
        public static int sdm_myoffer_g2c_item_ribbon = 0x7f0805b8;
        
        public static int sdm_myoffer_g2c_jump_confirm_ignore = 0x7f0805b9;
        
        public static int sdm_myoffer_g2c_picvertify = 0x7f0805ba;
        
        public static int sdm_myoffer_g2c_picvertify_seekbar = 0x7f0805bb;
        
        public static int sdm_myoffer_g2c_question_answer1 = 0x7f0805bc;
        
        public static int sdm_myoffer_g2c_question_answer2 = 0x7f0805bd;
        
        public static int sdm_myoffer_g2c_question_title = 0x7f0805be;
        
        public static int sdm_myoffer_g2c_slide_finger = 0x7f0805bf;
        
        public static int sdm_myoffer_g2c_slide_hint = 0x7f0805c0;
        
        public static int sdm_myoffer_g2c_white_line = 0x7f0805c1;
        
        public static int sdm_myoffer_guide2click_container = 0x7f0805c2;
        
        public static int sdm_myoffer_guide2click_mask = 0x7f0805c3;
        
        public static int sdm_myoffer_guide_to_click_finger = 0x7f0805c4;
        
        public static int sdm_myoffer_guide_to_click_hint = 0x7f0805c5;
        
        public static int sdm_myoffer_half_screen_view_id = 0x7f0805c6;
        
        public static int sdm_myoffer_header_panel_view_id = 0x7f0805c7;
        
        public static int sdm_myoffer_img_red_packet_header = 0x7f0805c8;
        
        public static int sdm_myoffer_include_4_element = 0x7f0805c9;
        
        public static int sdm_myoffer_include_invalid_button_full_screen = 0x7f0805ca;
        
        public static int sdm_myoffer_inctask_answer_hint = 0x7f0805cb;
        
        public static int sdm_myoffer_inctask_answer_right = 0x7f0805cc;
        
        public static int sdm_myoffer_inctask_answer_wrong = 0x7f0805cd;
        
        public static int sdm_myoffer_inctask_close_view = 0x7f0805ce;
        
        public static int sdm_myoffer_inctask_container = 0x7f0805cf;
        
        public static int sdm_myoffer_inctask_cta = 0x7f0805d0;
        
        public static int sdm_myoffer_inctask_desc = 0x7f0805d1;
        
        public static int sdm_myoffer_inctask_icon = 0x7f0805d2;
        
        public static int sdm_myoffer_inctask_right_hint = 0x7f0805d3;
        
        public static int sdm_myoffer_inctask_subtitle = 0x7f0805d4;
        
        public static int sdm_myoffer_inctask_title = 0x7f0805d5;
        
        public static int sdm_myoffer_invalid_btn = 0x7f0805d6;
        
        public static int sdm_myoffer_iv_banner_icon = 0x7f0805d7;
        
        public static int sdm_myoffer_letter_icon = 0x7f0805d8;
        
        public static int sdm_myoffer_letter_top = 0x7f0805d9;
        
        public static int sdm_myoffer_ll_ad_mute = 0x7f0805da;
        
        public static int sdm_myoffer_ll_jump_confirm_container = 0x7f0805db;
        
        public static int sdm_myoffer_ll_red_packet_price = 0x7f0805dc;
        
        public static int sdm_myoffer_ll_title_desc_container = 0x7f0805dd;
        
        public static int sdm_myoffer_ll_top_content = 0x7f0805de;
        
        public static int sdm_myoffer_loading_id = 0x7f0805df;
        
        public static int sdm_myoffer_main_resouce_container = 0x7f0805e0;
        
        public static int sdm_myoffer_media_ad_bg_blur = 0x7f0805e1;
        
        public static int sdm_myoffer_media_ad_container = 0x7f0805e2;
        
        public static int sdm_myoffer_media_ad_cta = 0x7f0805e3;
        
        public static int sdm_myoffer_media_ad_cta_container = 0x7f0805e4;
        
        public static int sdm_myoffer_media_ad_icon = 0x7f0805e5;
        
        public static int sdm_myoffer_media_ad_main_image = 0x7f0805e6;
        
        public static int sdm_myoffer_media_ad_main_image_container = 0x7f0805e7;
        
        public static int sdm_myoffer_media_ad_simple_player_view_no_g2c = 0x7f0805e8;
        
        public static int sdm_myoffer_media_ad_video_player = 0x7f0805e9;
        
        public static int sdm_myoffer_panel_cta_layout = 0x7f0805ea;
        
        public static int sdm_myoffer_panel_view_blank = 0x7f0805eb;
        
        public static int sdm_myoffer_permission_manage = 0x7f0805ec;
        
        public static int sdm_myoffer_player_view_container_id = 0x7f0805ed;
        
        public static int sdm_myoffer_player_view_cover_icon_id = 0x7f0805ee;
        
        public static int sdm_myoffer_player_view_cover_img_id = 0x7f0805ef;
        
        public static int sdm_myoffer_player_view_fail_id = 0x7f0805f0;
        
        public static int sdm_myoffer_player_view_id = 0x7f0805f1;
        
        public static int sdm_myoffer_player_view_progress_bar_id = 0x7f0805f2;
        
        public static int sdm_myoffer_player_view_replay_img_id = 0x7f0805f3;
        
        public static int sdm_myoffer_player_view_resume_img_id = 0x7f0805f4;
        
        public static int sdm_myoffer_privacy_agreement = 0x7f0805f5;
        
        public static int sdm_myoffer_publisher_name = 0x7f0805f6;
        
        public static int sdm_myoffer_red_packet_ad_bless = 0x7f0805f7;
        
        public static int sdm_myoffer_red_packet_ad_bless_2 = 0x7f0805f8;
        
        public static int sdm_myoffer_red_packet_ad_hint_link = 0x7f0805f9;
        
        public static int sdm_myoffer_red_packet_ad_icon = 0x7f0805fa;
        
        public static int sdm_myoffer_red_packet_ad_icon_2 = 0x7f0805fb;
        
        public static int sdm_myoffer_red_packet_ad_title = 0x7f0805fc;
        
        public static int sdm_myoffer_red_packet_ad_title_2 = 0x7f0805fd;
        
        public static int sdm_myoffer_red_packet_anim_open_icon = 0x7f0805fe;
        
        public static int sdm_myoffer_red_packet_cover = 0x7f0805ff;
        
        public static int sdm_myoffer_red_packet_cta = 0x7f080600;
        
        public static int sdm_myoffer_red_packet_half_bottombg = 0x7f080601;
        
        public static int sdm_myoffer_red_packet_half_topbg = 0x7f080602;
        
        public static int sdm_myoffer_red_packet_open_icon = 0x7f080603;
        
        public static int sdm_myoffer_red_packet_receive_page = 0x7f080604;
        
        public static int sdm_myoffer_rl = 0x7f080605;
        
        public static int sdm_myoffer_rl_root = 0x7f080606;
        
        public static int sdm_myoffer_rl_title = 0x7f080607;
        
        public static int sdm_myoffer_second_ec_ad_desc = 0x7f080608;
        
        public static int sdm_myoffer_second_ec_ad_icon = 0x7f080609;
        
        public static int sdm_myoffer_second_ec_ad_poster = 0x7f08060a;
        
        public static int sdm_myoffer_second_ec_ad_title = 0x7f08060b;
        
        public static int sdm_myoffer_second_ec_container = 0x7f08060c;
        
        public static int sdm_myoffer_second_ec_cta = 0x7f08060d;
        
        public static int sdm_myoffer_shake_border_view = 0x7f08060e;
        
        public static int sdm_myoffer_shake_hint_text = 0x7f08060f;
        
        public static int sdm_myoffer_shake_text_hint_img = 0x7f080610;
        
        public static int sdm_myoffer_shake_text_hint_title = 0x7f080611;
        
        public static int sdm_myoffer_simple_background = 0x7f080612;
        
        public static int sdm_myoffer_simple_main_image = 0x7f080613;
        
        public static int sdm_myoffer_special_cancel_text = 0x7f080614;
        
        public static int sdm_myoffer_special_countdown_text = 0x7f080615;
        
        public static int sdm_myoffer_splash_ad_bottom_bg = 0x7f080616;
        
        public static int sdm_myoffer_splash_ad_bottom_container = 0x7f080617;
        
        public static int sdm_myoffer_splash_ad_bottom_slide_hint = 0x7f080618;
        
        public static int sdm_myoffer_splash_ad_bottom_slide_icon = 0x7f080619;
        
        public static int sdm_myoffer_splash_ad_bottom_slide_title = 0x7f08061a;
        
        public static int sdm_myoffer_splash_ad_content_image_area = 0x7f08061b;
        
        public static int sdm_myoffer_splash_ad_cta_layout = 0x7f08061c;
        
        public static int sdm_myoffer_splash_ad_lable = 0x7f08061d;
        
        public static int sdm_myoffer_splash_ad_lable_area = 0x7f08061e;
        
        public static int sdm_myoffer_splash_ad_title = 0x7f08061f;
        
        public static int sdm_myoffer_splash_ambience_bg = 0x7f080620;
        
        public static int sdm_myoffer_splash_bg = 0x7f080621;
        
        public static int sdm_myoffer_splash_cta_shake = 0x7f080622;
        
        public static int sdm_myoffer_splash_cta_text = 0x7f080623;
        
        public static int sdm_myoffer_splash_desc = 0x7f080624;
        
        public static int sdm_myoffer_splash_endcard_count_down_text = 0x7f080625;
        
        public static int sdm_myoffer_splash_endcard_cta = 0x7f080626;
        
        public static int sdm_myoffer_splash_endcard_desc = 0x7f080627;
        
        public static int sdm_myoffer_splash_endcard_header_container = 0x7f080628;
        
        public static int sdm_myoffer_splash_endcard_icon = 0x7f080629;
        
        public static int sdm_myoffer_splash_endcard_shake_hint_text = 0x7f08062a;
        
        public static int sdm_myoffer_splash_endcard_title = 0x7f08062b;
        
        public static int sdm_myoffer_splash_endcard_top_bg = 0x7f08062c;
        
        public static int sdm_myoffer_splash_icon = 0x7f08062d;
        
        public static int sdm_myoffer_splash_root = 0x7f08062e;
        
        public static int sdm_myoffer_splash_shake_border_img = 0x7f08062f;
        
        public static int sdm_myoffer_splash_shake_hint_text = 0x7f080630;
        
        public static int sdm_myoffer_splash_skip = 0x7f080631;
        
        public static int sdm_myoffer_splash_skip_area = 0x7f080632;
        
        public static int sdm_myoffer_splash_web = 0x7f080633;
        
        public static int sdm_myoffer_template_bg_desc = 0x7f080634;
        
        public static int sdm_myoffer_title_desc = 0x7f080635;
        
        public static int sdm_myoffer_tv_banner_desc = 0x7f080636;
        
        public static int sdm_myoffer_tv_banner_desc2 = 0x7f080637;
        
        public static int sdm_myoffer_tv_banner_title = 0x7f080638;
        
        public static int sdm_myoffer_tv_countdown_text = 0x7f080639;
        
        public static int sdm_myoffer_tv_red_packet_number = 0x7f08063a;
        
        public static int sdm_myoffer_tv_reward_tips_icon_id = 0x7f08063b;
        
        public static int sdm_myoffer_tv_reward_tips_id = 0x7f08063c;
        
        public static int sdm_myoffer_tv_reward_tips_ll_id = 0x7f08063d;
        
        public static int sdm_myoffer_version_name = 0x7f08063e;
        
        public static int sdm_myoffer_wave_anim_image = 0x7f08063f;
        
        public static int sdm_myoffer_wave_anim_image2 = 0x7f080640;
        
        public static int sdm_tv_splash_shake_hint_icon = 0x7f080641;
        
        public static int sdm_tv_splash_shake_hint_text = 0x7f080642;
        
        public static int sdm_tv_splash_shake_view_hint_text = 0x7f080643;
        
        public static int sdm_tv_splash_shake_view_icon = 0x7f080644;
        
        public static int sdm_web_load_fail_refresh = 0x7f080645;
        
        public static int view_main = 0x7f080716;

        private id() {
        }
    }

    public static final class layout {
        public static int sdm_base_myoffer_media_ad_view = 0x7f0b0166;
        
        public static int sdm_confirm = 0x7f0b0167;
        
        public static int sdm_myoffer_banner_ad_layout_300x250 = 0x7f0b0168;
        
        public static int sdm_myoffer_banner_ad_layout_320x50 = 0x7f0b0169;
        
        public static int sdm_myoffer_banner_ad_layout_320x90 = 0x7f0b016a;
        
        public static int sdm_myoffer_banner_ad_layout_728x90 = 0x7f0b016b;
        
        public static int sdm_myoffer_banner_ad_layout_no_main_res_320x90 = 0x7f0b016c;
        
        public static int sdm_myoffer_banner_ad_layout_pure_picture = 0x7f0b016d;
        
        public static int sdm_myoffer_banner_ad_layout_template = 0x7f0b016e;
        
        public static int sdm_myoffer_banner_native_ad_layout_300x250 = 0x7f0b016f;
        
        public static int sdm_myoffer_banner_native_ad_layout_320x50 = 0x7f0b0170;
        
        public static int sdm_myoffer_banner_native_ad_layout_320x90 = 0x7f0b0171;
        
        public static int sdm_myoffer_banner_native_ad_layout_728x90 = 0x7f0b0172;
        
        public static int sdm_myoffer_banner_native_ad_layout_no_main_res_320x90 = 0x7f0b0173;
        
        public static int sdm_myoffer_close_cta_button_layout = 0x7f0b0174;
        
        public static int sdm_myoffer_close_header_view = 0x7f0b0175;
        
        public static int sdm_myoffer_confirm_dialog = 0x7f0b0176;
        
        public static int sdm_myoffer_cta_button_layout = 0x7f0b0177;
        
        public static int sdm_myoffer_endcard_improve_red_packet = 0x7f0b0178;
        
        public static int sdm_myoffer_endcard_improve_rp_second_endcard = 0x7f0b0179;
        
        public static int sdm_myoffer_endcard_improve_second_endcard = 0x7f0b017a;
        
        public static int sdm_myoffer_feedback = 0x7f0b017b;
        
        public static int sdm_myoffer_feedback_button = 0x7f0b017c;
        
        public static int sdm_myoffer_feedback_land = 0x7f0b017d;
        
        public static int sdm_myoffer_full_screen = 0x7f0b017e;
        
        public static int sdm_myoffer_full_screen_top_panel = 0x7f0b017f;
        
        public static int sdm_myoffer_g2c_inner_count_down_view = 0x7f0b0180;
        
        public static int sdm_myoffer_g2c_v2_chop_once = 0x7f0b0181;
        
        public static int sdm_myoffer_g2c_v2_finger_slide_up = 0x7f0b0182;
        
        public static int sdm_myoffer_g2c_v2_finger_slide_up_s = 0x7f0b0183;
        
        public static int sdm_myoffer_g2c_v2_full_orientation = 0x7f0b0184;
        
        public static int sdm_myoffer_g2c_v2_gesture = 0x7f0b0185;
        
        public static int sdm_myoffer_g2c_v2_gesture_v2 = 0x7f0b0186;
        
        public static int sdm_myoffer_g2c_v2_hint_text = 0x7f0b0187;
        
        public static int sdm_myoffer_g2c_v2_jump_confirm = 0x7f0b0188;
        
        public static int sdm_myoffer_g2c_v2_lucky_bag = 0x7f0b0189;
        
        public static int sdm_myoffer_g2c_v2_pic_vertify = 0x7f0b018a;
        
        public static int sdm_myoffer_g2c_v2_puzzle_v2 = 0x7f0b018b;
        
        public static int sdm_myoffer_g2c_v2_question_dialog = 0x7f0b018c;
        
        public static int sdm_myoffer_guide_to_click = 0x7f0b018d;
        
        public static int sdm_myoffer_guide_to_click_v2 = 0x7f0b018e;
        
        public static int sdm_myoffer_h5_template_half_screen = 0x7f0b018f;
        
        public static int sdm_myoffer_h5_template_splash = 0x7f0b0190;
        
        public static int sdm_myoffer_half_screen_empty_info = 0x7f0b0191;
        
        public static int sdm_myoffer_half_screen_horizontal = 0x7f0b0192;
        
        public static int sdm_myoffer_half_screen_letter_vertical = 0x7f0b0193;
        
        public static int sdm_myoffer_half_screen_vertical = 0x7f0b0194;
        
        public static int sdm_myoffer_include_4_element = 0x7f0b0195;
        
        public static int sdm_myoffer_include_4_element_banner = 0x7f0b0196;
        
        public static int sdm_myoffer_include_4_element_with_disclaimer = 0x7f0b0197;
        
        public static int sdm_myoffer_include_4_element_with_feedback = 0x7f0b0198;
        
        public static int sdm_myoffer_include_4_element_withbg = 0x7f0b0199;
        
        public static int sdm_myoffer_include_banner_video_play_fail = 0x7f0b019a;
        
        public static int sdm_myoffer_include_guide2click_container = 0x7f0b019b;
        
        public static int sdm_myoffer_include_guide2click_mask = 0x7f0b019c;
        
        public static int sdm_myoffer_include_invalid_button = 0x7f0b019d;
        
        public static int sdm_myoffer_include_splash_ad_layout_ad_label = 0x7f0b019e;
        
        public static int sdm_myoffer_include_splash_ad_layout_skip_area = 0x7f0b019f;
        
        public static int sdm_myoffer_include_video_play_fail = 0x7f0b01a0;
        
        public static int sdm_myoffer_inctask_count_down_skip = 0x7f0b01a1;
        
        public static int sdm_myoffer_inctask_qa = 0x7f0b01a2;
        
        public static int sdm_myoffer_large_cta_button_layout = 0x7f0b01a3;
        
        public static int sdm_myoffer_letter_full_screen = 0x7f0b01a4;
        
        public static int sdm_myoffer_letter_top_layout = 0x7f0b01a5;
        
        public static int sdm_myoffer_media_ad_view = 0x7f0b01a6;
        
        public static int sdm_myoffer_native_player_view = 0x7f0b01a7;
        
        public static int sdm_myoffer_panel_view_bottom_banner = 0x7f0b01a8;
        
        public static int sdm_myoffer_panel_view_bottom_banner_without_icon = 0x7f0b01a9;
        
        public static int sdm_myoffer_panel_view_empty_info = 0x7f0b01aa;
        
        public static int sdm_myoffer_panel_view_endcard_horizontal_portrait = 0x7f0b01ab;
        
        public static int sdm_myoffer_panel_view_endcard_landscape = 0x7f0b01ac;
        
        public static int sdm_myoffer_panel_view_endcard_landscape_without_icon = 0x7f0b01ad;
        
        public static int sdm_myoffer_panel_view_endcard_portrait_without_icon = 0x7f0b01ae;
        
        public static int sdm_myoffer_panel_view_endcard_vertical_portrait = 0x7f0b01af;
        
        public static int sdm_myoffer_panel_view_full_screen_empty_info = 0x7f0b01b0;
        
        public static int sdm_myoffer_panel_view_horizontal = 0x7f0b01b1;
        
        public static int sdm_myoffer_panel_view_horizontal_without_icon = 0x7f0b01b2;
        
        public static int sdm_myoffer_panel_view_letter = 0x7f0b01b3;
        
        public static int sdm_myoffer_panel_view_vertical = 0x7f0b01b4;
        
        public static int sdm_myoffer_panel_view_vertical_without_icon = 0x7f0b01b5;
        
        public static int sdm_myoffer_scale_first = 0x7f0b01b6;
        
        public static int sdm_myoffer_scale_second = 0x7f0b01b7;
        
        public static int sdm_myoffer_scale_third = 0x7f0b01b8;
        
        public static int sdm_myoffer_shake_border_thumb = 0x7f0b01b9;
        
        public static int sdm_myoffer_shake_native_border_thumb = 0x7f0b01ba;
        
        public static int sdm_myoffer_shake_text_hint = 0x7f0b01bb;
        
        public static int sdm_myoffer_shake_text_hint_splash = 0x7f0b01bc;
        
        public static int sdm_myoffer_shake_text_hint_splash_bottom = 0x7f0b01bd;
        
        public static int sdm_myoffer_shake_text_hint_white = 0x7f0b01be;
        
        public static int sdm_myoffer_simple_guide_to_click = 0x7f0b01bf;
        
        public static int sdm_myoffer_simple_guide_to_click_cta = 0x7f0b01c0;
        
        public static int sdm_myoffer_simple_guide_to_click_s = 0x7f0b01c1;
        
        public static int sdm_myoffer_simple_media_ad_view = 0x7f0b01c2;
        
        public static int sdm_myoffer_simple_player_banner_media_ad_view = 0x7f0b01c3;
        
        public static int sdm_myoffer_simple_player_media_ad_view = 0x7f0b01c4;
        
        public static int sdm_myoffer_simple_player_no_g2c_media_ad_view = 0x7f0b01c5;
        
        public static int sdm_myoffer_special_note = 0x7f0b01c6;
        
        public static int sdm_myoffer_special_note_simple = 0x7f0b01c7;
        
        public static int sdm_myoffer_splash_ad_layout_asseblem_card_horizontal = 0x7f0b01c8;
        
        public static int sdm_myoffer_splash_ad_layout_asseblem_card_vertical = 0x7f0b01c9;
        
        public static int sdm_myoffer_splash_ad_layout_asseblem_vertical_land = 0x7f0b01ca;
        
        public static int sdm_myoffer_splash_ad_layout_asseblem_vertical_port = 0x7f0b01cb;
        
        public static int sdm_myoffer_splash_ad_layout_single_bottom_slide = 0x7f0b01cc;
        
        public static int sdm_myoffer_splash_ad_layout_single_land = 0x7f0b01cd;
        
        public static int sdm_myoffer_splash_ad_layout_single_port = 0x7f0b01ce;
        
        public static int sdm_myoffer_splash_endcard = 0x7f0b01cf;
        
        public static int sdm_myoffer_splash_shake_button = 0x7f0b01d0;
        
        public static int sdm_myoffer_splash_shake_hint_text = 0x7f0b01d1;
        
        public static int sdm_myoffer_template_left_image = 0x7f0b01d2;
        
        public static int sdm_myoffer_template_left_text = 0x7f0b01d3;
        
        public static int sdm_myoffer_template_text_float = 0x7f0b01d4;
        
        public static int sdm_myoffer_template_top_image = 0x7f0b01d5;
        
        public static int sdm_myoffer_template_top_text = 0x7f0b01d6;
        
        public static int sdm_myoffer_thirdparty_full_screen = 0x7f0b01d7;
        
        public static int sdm_myoffer_web_banner_ad_layout = 0x7f0b01d8;
        
        public static int sdm_myoffer_web_splash_ad_layout = 0x7f0b01d9;
        
        public static int sdm_web_load_fail_refresh = 0x7f0b01da;

        private layout() {
        }
    }

    public static final class string {
        public static int sdm_basead_ad_text = 0x7f0e0254;
        public static int sdm_basead_click_empty = 0x7f0e0255;
        public static int sdm_basead_click_fail = 0x7f0e0256;
        public static int sdm_btn_cancel = 0x7f0e0257;
        public static int sdm_btn_install = 0x7f0e0258;
        public static int sdm_btn_install_tip = 0x7f0e0259;
        public static int sdm_btn_open = 0x7f0e025a;
        public static int sdm_btn_open_tip = 0x7f0e025b;
        public static int sdm_confirm_dialog_application_desc = 0x7f0e025c;
        public static int sdm_confirm_dialog_application_permission = 0x7f0e025d;
        public static int sdm_confirm_dialog_download_now = 0x7f0e025e;
        public static int sdm_confirm_dialog_give_up = 0x7f0e025f;
        public static int sdm_confirm_dialog_install_give_up = 0x7f0e0260;
        public static int sdm_confirm_dialog_privacy_agreement = 0x7f0e0261;
        public static int sdm_confirm_dialog_publisher = 0x7f0e0262;
        public static int sdm_confirm_dialog_version = 0x7f0e0263;
        public static int sdm_cta_download_finished = 0x7f0e0264;
        public static int sdm_cta_download_installed = 0x7f0e0265;
        public static int sdm_cta_download_paused = 0x7f0e0266;
        public static int sdm_cta_downloading = 0x7f0e0267;
        public static int sdm_location_allow = 0x7f0e0268;
        public static int sdm_location_ask_title = 0x7f0e0269;
        public static int sdm_location_deny = 0x7f0e026a;
        public static int sdm_myoffer_anim_reward_exit_confirm_continue = 0x7f0e026b;
        public static int sdm_myoffer_anim_reward_exit_confirm_msg = 0x7f0e026c;
        public static int sdm_myoffer_click_no_response = 0x7f0e026d;
        public static int sdm_myoffer_confirm_msg = 0x7f0e026e;
        public static int sdm_myoffer_continue = 0x7f0e026f;
        public static int sdm_myoffer_count_down_finish_rewarded = 0x7f0e0270;
        public static int sdm_myoffer_count_down_to_rewarded = 0x7f0e0271;
        public static int sdm_myoffer_cta_install_now = 0x7f0e0272;
        public static int sdm_myoffer_cta_learn_more = 0x7f0e0273;
        public static int sdm_myoffer_feedback_abnormal = 0x7f0e0274;
        public static int sdm_myoffer_feedback_black_white_screen = 0x7f0e0275;
        public static int sdm_myoffer_feedback_can_not_close = 0x7f0e0276;
        public static int sdm_myoffer_feedback_fraud_ads = 0x7f0e0277;
        public static int sdm_myoffer_feedback_hint = 0x7f0e0278;
        public static int sdm_myoffer_feedback_induce_click = 0x7f0e0279;
        public static int sdm_myoffer_feedback_not_interesting = 0x7f0e027a;
        public static int sdm_myoffer_feedback_plagiarism = 0x7f0e027b;
        public static int sdm_myoffer_feedback_report = 0x7f0e027c;
        public static int sdm_myoffer_feedback_submit = 0x7f0e027d;
        public static int sdm_myoffer_feedback_suggestion = 0x7f0e027e;
        public static int sdm_myoffer_feedback_text = 0x7f0e027f;
        public static int sdm_myoffer_feedback_video_freeze = 0x7f0e0280;
        public static int sdm_myoffer_feedback_violation_of_laws = 0x7f0e0281;
        public static int sdm_myoffer_feedback_vulgar_porn = 0x7f0e0282;
        public static int sdm_myoffer_g2c_chop_once_subtitle = 0x7f0e0283;
        public static int sdm_myoffer_g2c_chop_once_title = 0x7f0e0284;
        public static int sdm_myoffer_g2c_fuu_ori_hint = 0x7f0e0285;
        public static int sdm_myoffer_g2c_fuu_ori_hint_small = 0x7f0e0286;
        public static int sdm_myoffer_g2c_hint_text = 0x7f0e0287;
        public static int sdm_myoffer_g2c_inner_ct_cta = 0x7f0e0288;
        public static int sdm_myoffer_g2c_inner_ct_hint = 0x7f0e0289;
        public static int sdm_myoffer_g2c_inner_ct_subtitle = 0x7f0e028a;
        public static int sdm_myoffer_g2c_inner_ct_tile_end = 0x7f0e028b;
        public static int sdm_myoffer_g2c_inner_ct_tile_start = 0x7f0e028c;
        public static int sdm_myoffer_g2c_inner_ct_title = 0x7f0e028d;
        public static int sdm_myoffer_g2c_jump_confirm_hint_text1 = 0x7f0e028e;
        public static int sdm_myoffer_g2c_jump_confirm_hint_text2 = 0x7f0e028f;
        public static int sdm_myoffer_g2c_jump_confirm_ignore = 0x7f0e0290;
        public static int sdm_myoffer_g2c_lucky_bag_subtitle = 0x7f0e0291;
        public static int sdm_myoffer_g2c_lucky_bag_title = 0x7f0e0292;
        public static int sdm_myoffer_g2c_puzzle_v2_hint = 0x7f0e0293;
        public static int sdm_myoffer_g2c_puzzle_v2_subtitle = 0x7f0e0294;
        public static int sdm_myoffer_g2c_puzzle_v2_title = 0x7f0e0295;
        public static int sdm_myoffer_g2c_question_dialog_default_answer = 0x7f0e0296;
        public static int sdm_myoffer_g2c_question_dialog_hint = 0x7f0e0297;
        public static int sdm_myoffer_g2c_question_dialog_title = 0x7f0e0298;
        public static int sdm_myoffer_g2c_seek_to_click = 0x7f0e0299;
        public static int sdm_myoffer_g2c_slide_to_click = 0x7f0e029a;
        public static int sdm_myoffer_g2c_slide_to_click2 = 0x7f0e029b;
        public static int sdm_myoffer_give_up = 0x7f0e029c;
        public static int sdm_myoffer_inctask_cts_completed = 0x7f0e029d;
        public static int sdm_myoffer_inctask_cts_completed_cta = 0x7f0e029e;
        public static int sdm_myoffer_inctask_cts_cta_text = 0x7f0e029f;
        public static int sdm_myoffer_inctask_cts_hint = 0x7f0e02a0;
        public static int sdm_myoffer_inctask_cts_hint2 = 0x7f0e02a1;
        public static int sdm_myoffer_inctask_cts_subtitle = 0x7f0e02a2;
        public static int sdm_myoffer_inctask_cts_time = 0x7f0e02a3;
        public static int sdm_myoffer_inctask_cts_title = 0x7f0e02a4;
        public static int sdm_myoffer_inctask_qa_default_wrong = 0x7f0e02a5;
        public static int sdm_myoffer_inctask_qa_subtitle = 0x7f0e02a6;
        public static int sdm_myoffer_inctask_qa_title = 0x7f0e02a7;
        public static int sdm_myoffer_inctask_qa_toast_right = 0x7f0e02a8;
        public static int sdm_myoffer_inctask_qa_toast_wrong = 0x7f0e02a9;
        public static int sdm_myoffer_intercept_web_file_download = 0x7f0e02aa;
        public static int sdm_myoffer_minor_cta_text = 0x7f0e02ab;
        public static int sdm_myoffer_next_step = 0x7f0e02ac;
        public static int sdm_myoffer_panel_disclaimer = 0x7f0e02ad;
        public static int sdm_myoffer_panel_funtion = 0x7f0e02ae;
        public static int sdm_myoffer_panel_permission = 0x7f0e02af;
        public static int sdm_myoffer_panel_privacy = 0x7f0e02b0;
        public static int sdm_myoffer_panel_version = 0x7f0e02b1;
        public static int sdm_myoffer_red_packet_bless_text = 0x7f0e02b2;
        public static int sdm_myoffer_red_packet_cta_text = 0x7f0e02b3;
        public static int sdm_myoffer_red_packet_currency = 0x7f0e02b4;
        public static int sdm_myoffer_red_packet_hint_link4_text = 0x7f0e02b5;
        public static int sdm_myoffer_red_packet_hint_linkother_text = 0x7f0e02b6;
        public static int sdm_myoffer_red_packet_title_text = 0x7f0e02b7;
        public static int sdm_myoffer_reward_exit_confirm_continue = 0x7f0e02b8;
        public static int sdm_myoffer_reward_exit_confirm_give_up = 0x7f0e02b9;
        public static int sdm_myoffer_reward_exit_confirm_msg = 0x7f0e02ba;
        public static int sdm_myoffer_reward_exit_tips_msg = 0x7f0e02bb;
        public static int sdm_myoffer_reward_tips = 0x7f0e02bc;
        public static int sdm_myoffer_reward_tips_rewarded = 0x7f0e02bd;
        public static int sdm_myoffer_rp_second_endcard_title = 0x7f0e02be;
        public static int sdm_myoffer_rp_second_hint_link4_text = 0x7f0e02bf;
        public static int sdm_myoffer_rp_second_hint_linkother_text = 0x7f0e02c0;
        public static int sdm_myoffer_second_endcard_title = 0x7f0e02c1;
        public static int sdm_myoffer_shake_desc = 0x7f0e02c2;
        public static int sdm_myoffer_shake_full_title = 0x7f0e02c3;
        public static int sdm_myoffer_shake_full_title_download_type = 0x7f0e02c4;
        public static int sdm_myoffer_shake_simple_title = 0x7f0e02c5;
        public static int sdm_myoffer_shake_simple_title2 = 0x7f0e02c6;
        public static int sdm_myoffer_shake_title = 0x7f0e02c7;
        public static int sdm_myoffer_slide_hint = 0x7f0e02c8;
        public static int sdm_myoffer_special_note_cancel = 0x7f0e02c9;
        public static int sdm_myoffer_special_note_delay_click = 0x7f0e02ca;
        public static int sdm_myoffer_special_note_delay_click_simple = 0x7f0e02cb;
        public static int sdm_myoffer_splash_asseblem_card_cta_text = 0x7f0e02cc;
        public static int sdm_myoffer_splash_asseblem_card_title = 0x7f0e02cd;
        public static int sdm_myoffer_splash_bottom_hint = 0x7f0e02ce;
        public static int sdm_myoffer_splash_bottom_hint2 = 0x7f0e02cf;
        public static int sdm_myoffer_splash_skip_text = 0x7f0e02d0;
        public static int sdm_myoffer_sub_close_default_skip_text = 0x7f0e02d1;
        public static int sdm_myoffer_sub_close_default_text = 0x7f0e02d2;
        public static int sdm_myoffer_sub_close_default_title = 0x7f0e02d3;
        public static int sdm_myoffer_tap_for_detail = 0x7f0e02d4;
        public static int sdm_myoffer_tap_for_detail2 = 0x7f0e02d5;
        public static int sdm_myoffer_video_paly_fail_tips = 0x7f0e02d6;
        public static int sdm_myoffer_webview_reload = 0x7f0e02d7;
        public static int sdm_notification_click_to_install = 0x7f0e02d8;
        public static int sdm_notification_click_to_open = 0x7f0e02d9;
        public static int sdm_notification_click_to_retry = 0x7f0e02da;
        public static int sdm_notification_continue_to_download = 0x7f0e02db;
        public static int sdm_notification_in_download = 0x7f0e02dc;
        public static int sdm_notification_in_download_or_pause = 0x7f0e02dd;
        public static int sdm_notification_waiting_for_download = 0x7f0e02de;
        public static int sdm_notification_waiting_for_download_or_pause = 0x7f0e02df;
        public static int sdm_sample_dialog_confirm = 0x7f0e02e0;
        public static int sdm_sample_dialog_download_app = 0x7f0e02e1;
        public static int sdm_sample_dialog_give_up = 0x7f0e02e2;
        public static int sdm_sample_dialog_install_app = 0x7f0e02e3;
        public static int sdm_web_download_file_cancel = 0x7f0e02e4;
        public static int sdm_web_download_file_confirm = 0x7f0e02e5;
        public static int sdm_web_download_file_confirm_title = 0x7f0e02e6;
        public static int sdm_web_land_page_dialog_stay = 0x7f0e02e7;
        public static int sdm_web_land_page_dialog_title = 0x7f0e02e8;
        public static int sdm_web_land_page_dialog_yes = 0x7f0e02e9;
        public static int sdm_web_load_fail_hint = 0x7f0e02ea;
        public static int sdm_web_load_fail_refresh = 0x7f0e02eb;

        private string() {
        }
    }

    public static final class style {
        public static int sdm_myoffer_banner_close_view = 0x7f0f01d3;
        
        public static int sdm_myoffer_banner_privacy_text_style = 0x7f0f01d4;
        
        public static int sdm_myoffer_banner_versionname_text_style = 0x7f0f01d5;
        
        public static int sdm_myoffer_feedback_dialog = 0x7f0f01d6;
        
        public static int sdm_myoffer_feedback_textview_style = 0x7f0f01d7;
        
        public static int sdm_myoffer_feedback_textview_style_land = 0x7f0f01d8;
        
        public static int sdm_myoffer_feedback_title = 0x7f0f01d9;
        
        public static int sdm_myoffer_half_screen = 0x7f0f01da;
        
        public static int sdm_myoffer_half_screen_fit_by_o = 0x7f0f01db;
        
        public static int sdm_myoffer_single_line = 0x7f0f01dc;
        
        public static int sdm_myoffer_single_line_nofontpadding = 0x7f0f01dd;
        
        public static int sdm_style_full_screen_translucent_dialog = 0x7f0f01de;
        
        public static int sdm_system_dialog = 0x7f0f01df;

        private style() {
        }
    }

    public static final class xml {
        public static int sdm_file_paths = 0x7f110015;

        private xml() {
        }
    }
}
