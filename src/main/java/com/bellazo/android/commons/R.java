package com.bellazo.android.commons;

public final class R {
    public static final class array {
        public static final int country_entries=0x7f060001;
        public static final int country_entryvalues=0x7f060002;
        public static final int genders=0x7f060000;
    }
    public static final class attr {
        public static final int offDrawable=0x7f010003;
        public static final int onDrawable=0x7f010002;
        public static final int serviceButtonHeight=0x7f010001;
        public static final int serviceButtonWidth=0x7f010000;
    }
    public static final class color {
        public static final int error_text=0x7f070000;
        public static final int pb_blue=0x7f070001;
    }
    public static final class drawable {
        public static final int dialog_rounded_frame_bg=0x7f020058;
        public static final int dialog_warn_icon=0x7f02005a;
        public static final int share_contest_icon_off=0x7f0200f1;
        public static final int share_contest_icon_on=0x7f0200f2;
        public static final int share_email_icon_off=0x7f0200f3;
        public static final int share_email_icon_on=0x7f0200f4;
        public static final int share_facebook_icon_off=0x7f0200f5;
        public static final int share_facebook_icon_on=0x7f0200f6;
        public static final int share_twitter_icon_off=0x7f0200fb;
        public static final int share_twitter_icon_on=0x7f0200fc;
    }
    public static final class id {
        public static final int btn_button1=0x7f0a0039;
        public static final int btn_button2=0x7f0a003a;
        public static final int btn_button3=0x7f0a003b;
        public static final int dialog_text=0x7f0a00b8;
        public static final int fl_content=0x7f0a0037;
        public static final int friend_list=0x7f0a0053;
        public static final int friend_picker_container=0x7f0a0051;
        public static final int friend_search_box=0x7f0a0052;
        public static final int i_error=0x7f0a0055;
        public static final int i_loading=0x7f0a0054;
        public static final int icon_checked_text_view_checked_text_view=0x7f0a005a;
        public static final int icon_checked_text_view_icon=0x7f0a0059;
        public static final int ll_busy_indicator=0x7f0a0046;
        public static final int ll_buttons=0x7f0a0038;
        public static final int login_forgot_button=0x7f0a0062;
        public static final int login_header_iv=0x7f0a005e;
        public static final int login_login_button=0x7f0a0061;
        public static final int login_main_frame=0x7f0a005b;
        public static final int login_password_edit=0x7f0a0060;
        public static final int login_register_button=0x7f0a005c;
        public static final int login_title_text=0x7f0a005f;
        public static final int login_username_edit=0x7f0a005d;
        public static final int misc_web_view_web_view=0x7f0a0082;
        public static final int register_accept_button=0x7f0a00b0;
        public static final int register_birthdate_edit=0x7f0a00ac;
        public static final int register_country_edit=0x7f0a00ad;
        public static final int register_email_edit=0x7f0a00a8;
        public static final int register_gender_edit=0x7f0a00ae;
        public static final int register_header_iv=0x7f0a00a7;
        public static final int register_password1_edit=0x7f0a00aa;
        public static final int register_password2_edit=0x7f0a00ab;
        public static final int register_terms_text=0x7f0a00af;
        public static final int register_username_edit=0x7f0a00a9;
        public static final int rl_root=0x7f0a0036;
        public static final int share_configure_web_layout=0x7f0a00cc;
        public static final int share_configure_web_view=0x7f0a00cd;
        public static final int share_destination_icon=0x7f0a00ce;
        public static final int share_destination_name=0x7f0a00cf;
        public static final int share_destination_status=0x7f0a00d0;
        public static final int share_destination_status_unconfigured=0x7f0a00d1;
        public static final int share_service_picker_add_button=0x7f0a00d5;
        public static final int share_service_picker_service_container=0x7f0a00d4;
        public static final int tv_no_friends=0x7f0a0056;
        public static final int tv_title=0x7f0a000d;
        public static final int wv_login=0x7f0a00e4;
    }
    public static final class layout {
        public static final int dialog_pb_alert=0x7f030013;
        public static final int friend_picker_list_header=0x7f03001c;
        public static final int friend_picker_list_item=0x7f03001d;
        public static final int friend_picker_widget=0x7f03001e;
        public static final int icon_checked_text_view=0x7f030020;
        public static final int listview_error=0x7f030021;
        public static final int listview_loading=0x7f030022;
        public static final int login=0x7f030023;
        public static final int misc_web_view=0x7f03002d;
        public static final int register=0x7f030038;
        public static final int scrollable_dialog=0x7f03003d;
        public static final int share_configure_web=0x7f030042;
        public static final int share_destination_descr=0x7f030043;
        public static final int share_service_picker=0x7f030045;
        public static final int web_login=0x7f030051;
    }
    public static final class string {
        public static final int common_load_failure=0x7f08007c;
        public static final int content_refresh=0x7f080007;
        public static final int create_album_task_error_album_create=0x7f080008;
        public static final int default_album_title=0x7f080002;
        public static final int ensure_album_task_missing_album=0x7f080009;
        public static final int exception=0x7f080026;
        public static final int friend_picker_no_friends=0x7f08006d;
        public static final int friend_search_hint=0x7f080022;
        public static final int friends_title=0x7f080021;
        public static final int global_privacy_url=0x7f080028;
        public static final int global_terms_url=0x7f080027;
        public static final int iby_contest_url=0x7f080001;
        public static final int listview_loading_text=0x7f08007d;
        public static final int login_forgot_button_text=0x7f08002e;
        public static final int login_label=0x7f080029;
        public static final int login_login_button_text=0x7f08002d;
        public static final int login_msg_logon_failed=0x7f080034;
        public static final int login_msg_logon_failed_exception=0x7f080035;
        public static final int login_msg_network_required=0x7f080033;
        public static final int login_msg_password_required=0x7f080032;
        public static final int login_msg_username_required=0x7f080031;
        public static final int login_password_hint=0x7f08002c;
        public static final int login_register_button_text=0x7f08002f;
        public static final int login_register_incentive_text=0x7f080030;
        public static final int login_title_text=0x7f08002a;
        public static final int login_username_hint=0x7f08002b;
        public static final int media_util_media_age_text=0x7f080010;
        public static final int media_util_media_no_title_text=0x7f080011;
        public static final int measurement_day=0x7f080077;
        public static final int measurement_hour=0x7f080078;
        public static final int measurement_minute=0x7f080079;
        public static final int measurement_month=0x7f080076;
        public static final int measurement_plural_suffix=0x7f08007b;
        public static final int measurement_second=0x7f08007a;
        public static final int measurement_year=0x7f080075;
        public static final int motd_dialog_close_button_text=0x7f080037;
        public static final int motd_dialog_title=0x7f080036;
        public static final int no_button_text=0x7f080023;
        public static final int oauthlogin_message_bad_return_url=0x7f08003f;
        public static final int oauthlogin_message_get_user_failed=0x7f08003d;
        public static final int oauthlogin_message_get_user_in_progress=0x7f08003c;
        public static final int oauthlogin_message_no_network=0x7f080038;
        public static final int oauthlogin_message_no_oauth_token=0x7f08003e;
        public static final int oauthlogin_message_request_token_bad_response=0x7f08003a;
        public static final int oauthlogin_message_request_token_failed=0x7f08003b;
        public static final int oauthlogin_message_request_token_in_progress=0x7f080039;
        public static final int ok_button_text=0x7f080025;
        public static final int pb_url=0x7f080000;
        public static final int preferences_album_load_failed=0x7f080004;
        public static final int preferences_category_album=0x7f080003;
        public static final int preferences_default_album=0x7f080005;
        public static final int preferences_login_description=0x7f08000c;
        public static final int preferences_login_logout_confirm_message=0x7f08000d;
        public static final int preferences_login_logout_confirm_negative_text=0x7f08000f;
        public static final int preferences_login_logout_confirm_positive_text=0x7f08000e;
        public static final int preferences_login_title=0x7f08000a;
        public static final int preferences_login_title_logged_out=0x7f08000b;
        public static final int register_accept_button_text=0x7f08005a;
        public static final int register_account_text=0x7f080045;
        public static final int register_birthdate_edit_hint=0x7f080054;
        public static final int register_birthdate_text=0x7f080053;
        public static final int register_confirm_dialog_message=0x7f08005c;
        public static final int register_confirm_dialog_negative_text=0x7f08005e;
        public static final int register_confirm_dialog_positive_text=0x7f08005d;
        public static final int register_confirm_dialog_title=0x7f08005b;
        public static final int register_country_edit_hint=0x7f080056;
        public static final int register_country_text=0x7f080055;
        public static final int register_default_country=0x7f08006c;
        public static final int register_email_edit_hint=0x7f080052;
        public static final int register_email_text=0x7f080051;
        public static final int register_error_dialog_positive_text=0x7f080063;
        public static final int register_error_dialog_title=0x7f080062;
        public static final int register_firstname_edit_hint=0x7f08004e;
        public static final int register_firstname_text=0x7f08004d;
        public static final int register_gender_edit_hint=0x7f080058;
        public static final int register_gender_text=0x7f080057;
        public static final int register_info_text=0x7f08004c;
        public static final int register_intro_text=0x7f080044;
        public static final int register_label=0x7f080043;
        public static final int register_lastname_edit_hint=0x7f080050;
        public static final int register_lastname_text=0x7f08004f;
        public static final int register_login_error_dialog_positive_text=0x7f080065;
        public static final int register_login_error_dialog_title=0x7f080064;
        public static final int register_msg_logon_failed=0x7f08006a;
        public static final int register_msg_logon_failed_exception=0x7f08006b;
        public static final int register_msg_register_failed=0x7f080067;
        public static final int register_msg_register_failed_generic_exception=0x7f080069;
        public static final int register_msg_register_failed_registration_exception=0x7f080068;
        public static final int register_msg_register_success=0x7f080066;
        public static final int register_password1_edit_hint=0x7f080049;
        public static final int register_password1_text=0x7f080048;
        public static final int register_password2_edit_hint=0x7f08004b;
        public static final int register_password2_text=0x7f08004a;
        public static final int register_progress_dialog_message_login=0x7f080061;
        public static final int register_progress_dialog_message_register=0x7f080060;
        public static final int register_progress_dialog_title=0x7f08005f;
        public static final int register_terms_text=0x7f080059;
        public static final int register_username_edit_hint=0x7f080047;
        public static final int register_username_text=0x7f080046;
        public static final int retrieving_albums_text=0x7f080006;
        public static final int share_configuration_label=0x7f080012;
        public static final int share_contest_name=0x7f080017;
        public static final int share_destination_configured=0x7f080019;
        public static final int share_destination_unconfigured=0x7f080018;
        public static final int share_email_name=0x7f080016;
        public static final int share_error_detail=0x7f08001a;
        public static final int share_facebook_name=0x7f080014;
        public static final int share_helper_native_chooser_title=0x7f08001e;
        public static final int share_helper_native_subject=0x7f08001f;
        public static final int share_helper_native_subject_logged_in=0x7f080020;
        public static final int share_helper_private_confirm_negative_text=0x7f08001d;
        public static final int share_helper_private_confirm_positive_text=0x7f08001c;
        public static final int share_helper_private_confirm_text=0x7f08001b;
        public static final int share_service_picker_add_label=0x7f080013;
        public static final int share_twitter_name=0x7f080015;
        public static final int tos_dialog_b_positive=0x7f080042;
        public static final int tos_dialog_message=0x7f080041;
        public static final int tos_dialog_title=0x7f080040;
        public static final int upload_result_friendly_msg_aborted=0x7f080074;
        public static final int upload_result_friendly_msg_auth_failure=0x7f080070;
        public static final int upload_result_friendly_msg_comm_failure=0x7f080071;
        public static final int upload_result_friendly_msg_confirm_failure=0x7f080073;
        public static final int upload_result_friendly_msg_general_failure=0x7f080072;
        public static final int upload_result_friendly_msg_success=0x7f08006f;
        public static final int uploader_msg_credentials_stale=0x7f08006e;
        public static final int yes_button_text=0x7f080024;
    }
    public static final class style {
        public static final int Theme_Dialog_Photobucket=0x7f090012;
        public static final int common_load_failure=0x7f090010;
        public static final int dialog_pb_alert_button=0x7f090011;
        public static final int login_button=0x7f09000c;
        public static final int login_edit=0x7f090009;
        public static final int login_forgot_button=0x7f09000e;
        public static final int login_header_iv=0x7f090007;
        public static final int login_login_button=0x7f09000d;
        public static final int login_password_edit=0x7f09000b;
        public static final int login_register_button=0x7f09000f;
        public static final int login_title_text=0x7f090008;
        public static final int login_username_edit=0x7f09000a;
        public static final int register_accept_button=0x7f090006;
        public static final int register_header_iv=0x7f090001;
        public static final int register_intro_text=0x7f090002;
        public static final int register_section_label=0x7f090003;
        public static final int register_table=0x7f090004;
        public static final int register_terms_text=0x7f090005;
        public static final int text_large=0x7f090000;
    }
    public static final class styleable {
        public static final int[] ShareServicePicker={
            0x7f010000, 0x7f010001
        };
        public static final int[] ToggleButton={
            0x7f010002, 0x7f010003
        };
        public static final int ShareServicePicker_serviceButtonHeight=1;
        public static final int ShareServicePicker_serviceButtonWidth=0;
        public static final int ToggleButton_offDrawable=1;
        public static final int ToggleButton_onDrawable=0;
    }
}
