package com.zalroria.newnote;

/**
 * Application-owned generated constants.
 */
public final class R {
	private R() {}

	public static final class drawable {
		public static int outline_back = 2131230975;
		public static int lunar_icon = 2131230902;
		public static int help_reddit = 2131230859;
		public static int card_background = 2131230850;
		public static int help_facebook = 2131230858;
		public static int ic_launcher_foreground = 2131230886;
		public static int outline_add = 2131230974;
		public static int outline_box_edit = 2131230976;
		public static int outline_category = 2131230977;
		public static int outline_chevron_left = 2131230980;
		public static int outline_content_copy = 2131230981;
		public static int outline_delete = 2131230983;
		public static int outline_directory = 2131230984;
		public static int outline_mobile_lock = 2131230987;
		public static int outline_mobile_unlock = 2131230988;
		public static int outline_upgrade_icon = 2131230990;
		public static int widget_background = 2131230995;
		private drawable() {}
	}

	public static final class color {
		public static int ic_launcher_background = 2131099749;
		public static int card_background = 2131099690;
		private color() {}
	}

	public static final class id {
		public static int category_list = 2131296369;
		public static int cancel_note_button = 2131296363;
		public static int swipe_refresh = 2131296773;
		public static int trash_back_button = 2131296833;
		public static int empty_trash_button = 2131296438;
		public static int copy_note_button = 2131296396;
		public static int toolbar = 2131296822;
		public static int insert_separator_button = 2131296530;
		public static int nav_biometric = 2131296624;
		public static int nav_information = 2131296626;
		public static int note_category = 2131296642;
		public static int save_note_button = 2131296694;
		public static int category_filter = 2131296368;
		public static int page_root = 2131296656;
		public static int notes_container = 2131296646;
		public static int customOverflowButtonId = 2131296401;
		public static int nav_settings = 2131296628;
		public static int information_developed_by = 2131296524;
		public static int note_text = 2131296644;
		public static int nav_help = 2131296625;
		public static int information_build_date = 2131296522;
		public static int nav_update = 2131296629;
		public static int new_note_button = 2131296638;
		public static int trash_button = 2131296834;
		public static int nav_account = 2131296623;
		public static int information_version = 2131296528;
		public static int information_content = 2131296523;
		public static int information_toolbar = 2131296525;
		public static int information_update_link = 2131296526;
		public static int fragment_other_settings = 2131296467;
		public static int settings_toolbar = 2131296733;
		public static int add_category_button = 2131296324;
		public static int nav_language = 2131296627;
		public static int information_update_status = 2131296527;
		public static int help_telegram = 2131296486;
		public static int help_messenger = 2131296482;
		public static int help_follow_page = 2131296480;
		public static int information_website = 2131296529;
		public static int help_facebook_group = 2131296478;
		public static int help_reddit = 2131296483;
		public static int bottom_actions = 2131296346;
		public static int help_email = 2131296477;
		public static int note_checked_button = 2131296643;
		public static int categories_button = 2131296366;
		public static int categories_toolbar = 2131296367;
		public static int help_facebook_group_row = 2131296479;
		public static int help_follow_page_row = 2131296481;
		public static int help_reddit_row = 2131296484;
		public static int help_status = 2131296485;
		public static int help_toolbar = 2131296487;
		public static int note_toolbar = 2131296645;
		public static int status_text = 2131296766;
		public static int sync_button = 2131296775;
		private id() {}
	}

	public static final class layout {
		public static int action_unlock_categories = 2131492892;
		public static int activity_categories = 2131492893;
		public static int activity_help = 2131492894;
		public static int activity_information = 2131492895;
		public static int activity_main = 2131492896;
		public static int activity_note_editor = 2131492897;
		public static int activity_settings = 2131492898;
		private layout() {}
	}

	public static final class string {
		public static int all_categories = 2131886107;
		public static int app_name = 2131886110;
		public static int app_version = 2131886111;
		public static int auto_sync = 2131886113;
		public static int auto_sync_needs_setup = 2131886114;
		public static int auto_sync_summary = 2131886115;
		public static int back = 2131886116;
		public static int biometric_export_title = 2131886118;
		public static int biometric_hardware_busy = 2131886119;
		public static int biometric_lock = 2131886120;
		public static int biometric_lock_cancelled = 2131886121;
		public static int biometric_lock_enabled_message = 2131886122;
		public static int biometric_lock_summary = 2131886123;
		public static int biometric_no_hardware = 2131886124;
		public static int biometric_not_enrolled = 2131886125;
		public static int biometric_not_ready = 2131886126;
		public static int biometric_prompt_enable_title = 2131886127;
		public static int biometric_prompt_subtitle = 2131886128;
		public static int biometric_prompt_title = 2131886129;
		public static int biometric_required_android = 2131886130;
		public static int biometric_try_again = 2131886131;
		public static int biometric_unlock_failed = 2131886132;
		public static int build_date = 2131886144;
		public static int cancel = 2131886145;
		public static int categories = 2131886148;
		public static int category = 2131886149;
		public static int category_filter = 2131886150;
		public static int category_lock_disabled = 2131886151;
		public static int category_lock_enabled = 2131886152;
		public static int category_lock_encrypt_label = 2131886153;
		public static int category_lock_prompt = 2131886154;
		public static int category_lock_switch = 2131886155;
		public static int category_locked_only_status = 2131886156;
		public static int category_locked_without_encryption = 2131886157;
		public static int category_name = 2131886158;
		public static int change_password = 2131886160;
		public static int checking_for_updates = 2131886164;
		public static int choose_folder = 2131886165;
		public static int choose_save_location = 2131886166;
		public static int close = 2131886169;
		public static int confirm_decrypt_category_action = 2131886174;
		public static int confirm_decrypt_category_message = 2131886175;
		public static int confirm_decrypt_category_title = 2131886176;
		public static int confirm_encrypt_category_action = 2131886178;
		public static int confirm_encrypt_category_message = 2131886179;
		public static int confirm_encrypt_category_title = 2131886180;
		public static int connection_error = 2131886181;
		public static int continue_label = 2131886183;
		public static int copied_to_clipboard = 2131886184;
		public static int copy_note = 2131886186;
		public static int create = 2131886190;
		public static int create_category = 2131886191;
		public static int create_password = 2131886192;
		public static int create_security_pin = 2131886193;
		public static int current_password = 2131886194;
		public static int dav_password = 2131886195;
		public static int dav_url = 2131886196;
		public static int day_label = 2131886197;
		public static int delete = 2131886200;
		public static int delete_category = 2131886201;
		public static int delete_encrypted_note_question = 2131886202;
		public static int delete_forever = 2131886203;
		public static int delete_forever_question = 2131886204;
		public static int delete_separator = 2131886205;
		public static int developed_by = 2131886206;
		public static int discard = 2131886207;
		public static int edit = 2131886208;
		public static int edit_note = 2131886209;
		public static int email = 2131886210;
		public static int email_subject = 2131886211;
		public static int empty_trash = 2131886212;
		public static int empty_trash_question = 2131886213;
		public static int empty_trash_warning = 2131886214;
		public static int encrypted_auth_failed = 2131886215;
		public static int encrypted_key_missing = 2131886216;
		public static int encrypted_loading = 2131886217;
		public static int encrypted_note = 2131886218;
		public static int encrypted_unsupported = 2131886219;
		public static int encryption_batch_cancelled = 2131886220;
		public static int encryption_batch_summary = 2131886221;
		public static int encryption_copy_key = 2131886222;
		public static int encryption_delete_key = 2131886223;
		public static int encryption_delete_key_confirmation = 2131886224;
		public static int encryption_disable_confirm = 2131886225;
		public static int encryption_disable_confirmation = 2131886226;
		public static int encryption_disable_title = 2131886227;
		public static int encryption_export_key = 2131886228;
		public static int encryption_generate_key = 2131886229;
		public static int encryption_guide = 2131886230;
		public static int encryption_guide_message = 2131886231;
		public static int encryption_guide_title = 2131886232;
		public static int encryption_import_key = 2131886233;
		public static int encryption_key_choices = 2131886234;
		public static int encryption_key_confirm_replace = 2131886235;
		public static int encryption_key_copied = 2131886236;
		public static int encryption_key_delete_failed = 2131886237;
		public static int encryption_key_export_failed = 2131886238;
		public static int encryption_key_exported = 2131886239;
		public static int encryption_key_imported = 2131886240;
		public static int encryption_key_invalid = 2131886241;
		public static int encryption_key_migration_failed = 2131886242;
		public static int encryption_key_ready = 2131886243;
		public static int encryption_operation_cancelled = 2131886244;
		public static int encryption_operation_complete = 2131886245;
		public static int encryption_password_hint = 2131886246;
		public static int encryption_password_invalid = 2131886247;
		public static int encryption_password_key_saved = 2131886248;
		public static int encryption_preparing = 2131886249;
		public static int encryption_progress = 2131886250;
		public static int encryption_retry_failed = 2131886251;
		public static int encryption_share_key = 2131886252;
		public static int encryption_text_key_help = 2131886253;
		public static int encryption_use_password = 2131886254;
		public static int enter_security_pin = 2131886255;
		public static int export_notes_failed = 2131886259;
		public static int export_notes_json = 2131886260;
		public static int export_notes_json_summary = 2131886261;
		public static int export_notes_success = 2131886262;
		public static int facebook_group = 2131886266;
		public static int folder_selected = 2131886275;
		public static int follow_page = 2131886276;
		public static int gregorian_calendar = 2131886282;
		public static int help = 2131886284;
		public static int import_notes_failed = 2131886347;
		public static int import_notes_json = 2131886348;
		public static int import_notes_json_summary = 2131886349;
		public static int import_notes_success = 2131886350;
		public static int information = 2131886351;
		public static int insert_separator = 2131886352;
		public static int invalid_email = 2131886355;
		public static int invalid_new_password = 2131886356;
		public static int language_summary = 2131886360;
		public static int lock_category = 2131886362;
		public static int lock_unlocked_categories = 2131886363;
		public static int locked_note = 2131886364;
		public static int login_failed = 2131886365;
		public static int lunar_calendar = 2131886390;
		public static int lunar_date_out_of_range = 2131886391;
		public static int lunar_day_month = 2131886392;
		public static int lunar_leap_month = 2131886393;
		public static int lunar_year_format = 2131886394;
		public static int manage_categories = 2131886410;
		public static int manage_password = 2131886411;
		public static int mark_note_checked = 2131886412;
		public static int mark_note_unchecked = 2131886413;
		public static int menu_help = 2131886436;
		public static int menu_information = 2131886437;
		public static int menu_language = 2131886438;
		public static int menu_settings = 2131886439;
		public static int menu_sync = 2131886440;
		public static int messenger_copy = 2131886441;
		public static int month_calendar_next = 2131886442;
		public static int month_calendar_previous = 2131886443;
		public static int month_calendar_title = 2131886444;
		public static int month_label = 2131886445;
		public static int moon_phase = 2131886446;
		public static int move_to_trash = 2131886448;
		public static int msg_acra_comment_prompt = 2131886449;
		public static int new_note = 2131886513;
		public static int new_password = 2131886514;
		public static int new_update = 2131886515;
		public static int no_categories = 2131886517;
		public static int no_category = 2131886518;
		public static int no_email_app = 2131886520;
		public static int no_updates_available = 2131886519;
		public static int note_copied = 2131886521;
		public static int note_text_hint = 2131886522;
		public static int note_title_first_line = 2131886523;
		public static int notes = 2131886524;
		public static int notes_backup = 2131886525;
		public static int notes_empty = 2131886526;
		public static int notes_folder = 2131886527;
		public static int offline_encryption_summary = 2131886528;
		public static int offline_encryption_title = 2131886529;
		public static int password_optional = 2131886532;
		public static int password_save_failed = 2131886533;
		public static int password_saved = 2131886534;
		public static int pin = 2131886540;
		public static int pin_failed = 2131886541;
		public static int pin_resent = 2131886542;
		public static int pin_sent = 2131886543;
		public static int profile = 2131886546;
		public static int profile_load_failed = 2131886547;
		public static int resend_pin = 2131886549;
		public static int restore = 2131886550;
		public static int restore_note_draft_message = 2131886551;
		public static int restore_note_draft_title = 2131886552;
		public static int save = 2131886553;
		public static int save_here = 2131886554;
		public static int security_pin_cancelled = 2131886559;
		public static int security_pin_confirm_hint = 2131886560;
		public static int security_pin_four_digits = 2131886561;
		public static int security_pin_invalid = 2131886562;
		public static int security_pin_mismatch = 2131886563;
		public static int security_pin_reset = 2131886564;
		public static int settings_about = 2131886569;
		public static int settings_security = 2131886570;
		public static int settings_storage = 2131886571;
		public static int settings_theme = 2131886572;
		public static int settings_version = 2131886573;
		public static int settings_widget = 2131886574;
		public static int sign_in = 2131886577;
		public static int sign_out = 2131886578;
		public static int sync = 2131886583;
		public static int sync_cancelled = 2131886584;
		public static int sync_cancelling = 2131886585;
		public static int sync_complete = 2131886586;
		public static int sync_failed = 2131886587;
		public static int sync_server_encryption_changed = 2131886588;
		public static int sync_settings = 2131886589;
		public static int syncing = 2131886590;
		public static int telegram_copy = 2131886591;
		public static int tet_countdown_days = 2131886592;
		public static int tet_countdown_title = 2131886593;
		public static int trash = 2131886595;
		public static int trash_empty = 2131886596;
		public static int unknown = 2131886597;
		public static int unlock_locked_categories = 2131886598;
		public static int untitled = 2131886599;
		public static int update = 2131886600;
		public static int update_available = 2131886602;
		public static int update_check_failed = 2131886604;
		public static int use_theme_white = 2131886607;
		public static int use_theme_white_instead_auto_day_night = 2131886608;
		public static int widget_alarm_permission_summary = 2131886613;
		public static int widget_gregorian_date = 2131886614;
		public static int widget_lunar_day = 2131886615;
		public static int widget_nightly_refresh = 2131886616;
		public static int widget_refresh_summary = 2131886617;
		public static int widget_show_solar_date = 2131886618;
		public static int widget_solar_date_summary = 2131886619;
		public static int year_format = 2131886621;
		public static int year_label = 2131886622;
		private string() {}
	}

	public static final class style {
		public static int Theme_App = 2131952174;
		public static int customOverflowButtonStyle = 2131952763;
		private style() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131689473;
		public static int ic_launcher_foreground = 2131689474;
		public static int ic_launcher_round = 2131689475;
		private mipmap() {}
	}

	public static final class xml {
		public static int locales_config = 2132082692;
		public static int settings_preferences = 2132082696;
		private xml() {}
	}

	public static final class menu {
		public static int navigation_menu = 2131623938;
		private menu() {}
	}

	public static final class raw {
		public static int isrg_root_x1 = 2131820544;
		private raw() {}
	}
}
