package com.renvino.app;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int estim_spike = 2130771996;
        public static int haptic_vibe = 2130771998;
        public static int piston_thrust = 2130772014;
        public static int spin_slow = 2130772015;
    }

    public static final class array {
        private array() {}

        public static int toy_mode_names = 2130903040;
    }

    public static final class color {
        private color() {}

        public static int bg_card = 2131099681;
        public static int bg_deep = 2131099682;
        public static int bg_glass = 2131099683;
        public static int border_glow = 2131099684;
        public static int border_subtle = 2131099685;
        public static int danger_red = 2131099700;
        public static int danger_red_dim = 2131099701;
        public static int device_cyan = 2131099740;
        public static int device_pink = 2131099741;
        public static int device_purple = 2131099742;
        public static int device_rose = 2131099743;
        public static int device_yellow = 2131099744;
        public static int online_green = 2131100411;
        public static int primary = 2131100412;
        public static int primary_dim = 2131100415;
        public static int secondary = 2131100424;
        public static int text_dim = 2131100435;
        public static int text_muted = 2131100436;
        public static int text_primary = 2131100437;
        public static int text_secondary = 2131100438;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_app = 2131230841;
        public static int bg_badge = 2131230842;
        public static int bg_device_card = 2131230843;
        public static int bg_dialog = 2131230844;
        public static int bg_header_pill = 2131230845;
        public static int bg_macro = 2131230846;
        public static int bg_oscilloscope = 2131230847;
        public static int bg_pill = 2131230848;
        public static int bg_power_idle = 2131230849;
        public static int bg_scope = 2131230850;
        public static int bg_sheet = 2131230851;
        public static int bg_stop = 2131230852;
        public static int bg_tile = 2131230853;
        public static int btn_call_control = 2131230854;
        public static int btn_call_control_dim = 2131230855;
        public static int btn_emergency = 2131230860;
        public static int btn_gpio_off = 2131230861;
        public static int btn_gpio_on = 2131230862;
        public static int btn_hangup = 2131230863;
        public static int btn_macro = 2131230864;
        public static int btn_outline = 2131230865;
        public static int btn_primary = 2131230866;
        public static int card_bg = 2131230871;
        public static int card_status = 2131230872;
        public static int dot_online = 2131230878;
        public static int ic_check = 2131230886;
        public static int ic_chevron_down = 2131230887;
        public static int ic_chevron_right = 2131230888;
        public static int ic_close = 2131230891;
        public static int ic_device_bolt = 2131230892;
        public static int ic_device_egg = 2131230893;
        public static int ic_device_heart = 2131230894;
        public static int ic_device_thruster = 2131230895;
        public static int ic_device_vibe = 2131230896;
        public static int ic_device_wave = 2131230897;
        public static int ic_language = 2131230899;
        public static int ic_launcher_background = 2131230919;
        public static int ic_launcher_foreground = 2131230900;
        public static int ic_logout = 2131230901;
        public static int ic_person = 2131230909;
        public static int ic_power = 2131230910;
        public static int ic_remote = 2131230911;
        public static int ic_scan = 2131230912;
        public static int ic_settings = 2131230914;
        public static int ic_update = 2131230915;
        public static int input_bg = 2131230917;
        public static int logo_bg = 2131230918;
    }

    public static final class id {
        private id() {}

        public static int active_count = 2131296326;
        public static int addStepBtn = 2131296329;
        public static int btn_add_step = 2131296359;
        public static int btn_clear_steps = 2131296360;
        public static int btn_emergency = 2131296361;
        public static int btn_high = 2131296362;
        public static int btn_low = 2131296363;
        public static int btn_macro_editor = 2131296364;
        public static int btn_med = 2131296365;
        public static int btn_play = 2131296366;
        public static int btn_record = 2131296367;
        public static int btn_save_preset = 2131296368;
        public static int btn_settings = 2131296369;
        public static int btn_step_delete = 2131296370;
        public static int btn_step_down = 2131296371;
        public static int btn_step_up = 2131296372;
        public static int btn_volume = 2131296373;
        public static int callStatusText = 2131296377;
        public static int cb_loop = 2131296380;
        public static int configCancel = 2131296400;
        public static int configName = 2131296401;
        public static int configSave = 2131296402;
        public static int configTitle = 2131296403;
        public static int device_card_container = 2131296432;
        public static int device_grid_container = 2131296433;
        public static int device_name = 2131296434;
        public static int device_switch = 2131296435;
        public static int device_title = 2131296436;
        public static int deviceList = 2131296431;
        public static int deviceNameText = 2131296835;
        public static int editBtn = 2131296836;
        public static int editNameBtn = 2131296837;
        public static int emailInput = 2131296462;
        public static int et_delay = 2131296469;
        public static int et_intensity = 2131296470;
        public static int et_step_delay = 2131296471;
        public static int flipCameraBtn = 2131296487;
        public static int flipLabel = 2131296488;
        public static int formLayout = 2131296491;
        public static int glow_bar = 2131296497;
        public static int gpioBtn0 = 2131296838;
        public static int gpioBtn1 = 2131296839;
        public static int gpioBtn2 = 2131296840;
        public static int gpioBtn3 = 2131296841;
        public static int gpioBtn4 = 2131296842;
        public static int gpioBtn5 = 2131296843;
        public static int grid_col1 = 2131296501;
        public static int grid_col2 = 2131296502;
        public static int hangupBtn = 2131296506;
        public static int hangupLabel = 2131296507;
        public static int icon_bg = 2131296517;
        public static int icon_frame = 2131296518;
        public static int icon_text = 2131296520;
        public static int intensity_label = 2131296529;
        public static int intensity_slider = 2131296530;
        public static int localVideoView = 2131296547;
        public static int loginBtn = 2131296548;
        public static int logoutBtn = 2131296844;
        public static int loop1 = 2131296549;
        public static int loop3 = 2131296550;
        public static int loop5 = 2131296551;
        public static int loopGroup = 2131296552;
        public static int loopInf = 2131296553;
        public static int macroBtn0 = 2131296845;
        public static int macroBtn1 = 2131296846;
        public static int macroBtn2 = 2131296847;
        public static int macroCancel = 2131296555;
        public static int macroName = 2131296556;
        public static int macroSave = 2131296557;
        public static int macroTitle = 2131296558;
        public static int micBtn = 2131296585;
        public static int micLabel = 2131296586;
        public static int online_dot = 2131296641;
        public static int onlineDot = 2131296848;
        public static int osc_status = 2131296656;
        public static int oscilloscope = 2131296657;
        public static int passwordInput = 2131296667;
        public static int preset_buttons = 2131296676;
        public static int preset_container = 2131296677;
        public static int progressBar = 2131296679;
        public static int registerBtn = 2131296685;
        public static int remoteVideoView = 2131296686;
        public static int rv_steps = 2131296695;
        public static int scanBtn = 2131296700;
        public static int scanLayout = 2131296701;
        public static int scanStatus = 2131296702;
        public static int setupBtn = 2131296722;
        public static int sp_action = 2131296738;
        public static int sp_device = 2131296739;
        public static int status_text = 2131296759;
        public static int statusText = 2131296758;
        public static int step_root = 2131296760;
        public static int stepsContainer = 2131296761;
        public static int templateBlink = 2131296781;
        public static int templatePulse = 2131296782;
        public static int templateSeq = 2131296783;
        public static int tv_empty_steps = 2131296819;
        public static int tv_step_action = 2131296820;
        public static int tv_step_count = 2131296821;
        public static int tv_step_device = 2131296822;
        public static int tv_step_index = 2131296823;
        public static int tv_step_intensity = 2131296824;
        public static int usernameInput = 2131296830;
        public static int videoCallBtn = 2131296849;
        public static int videoLabel = 2131296833;
        public static int videoToggleBtn = 2131296834;
    }

    public static final class layout {
        private layout() {}

        public static int activity_launch = 2131492892;
        public static int activity_login = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_scan = 2131492895;
        public static int activity_setup = 2131492896;
        public static int activity_video_call = 2131492897;
        public static int dialog_gpio_config = 2131492914;
        public static int dialog_macro_config = 2131492915;
        public static int item_device_card = 2131492918;
        public static int item_macro_step = 2131492919;
        public static int sheet_macro_editor = 2131492980;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int active_count = 2131755035;
        public static int active_count_initial = 2131755036;
        public static int app_name = 2131755038;
        public static int bind_device_action = 2131755040;
        public static int bind_device_message = 2131755041;
        public static int bind_device_title = 2131755042;
        public static int bind_new_message = 2131755043;
        public static int bind_new_title = 2131755044;
        public static int ble_connect_failed = 2131755045;
        public static int ble_wrong_box = 2131755046;
        public static int ble_wrong_box_retry = 2131755047;
        public static int btn_start = 2131755054;
        public static int btn_stop = 2131755055;
        public static int cancel = 2131755063;
        public static int channels = 2131755064;
        public static int device_aux_vibe = 2131755069;
        public static int device_thruster = 2131755070;
        public static int emergency_stop = 2131755071;
        public static int gpio_switch = 2131755077;
        public static int hold_mode = 2131755079;
        public static int hold_to_run = 2131755080;
        public static int icon_aux_vibe = 2131755081;
        public static int icon_thruster = 2131755083;
        public static int language = 2131755085;
        public static int language_chinese = 2131755086;
        public static int language_english = 2131755087;
        public static int language_german = 2131755088;
        public static int language_japanese = 2131755089;
        public static int login_expired_message = 2131755090;
        public static int login_expired_title = 2131755091;
        public static int macro_add_step = 2131755108;
        public static int macro_clear_message = 2131755109;
        public static int macro_clear_title = 2131755110;
        public static int macro_custom = 2131755111;
        public static int macro_device = 2131755112;
        public static int macro_editor = 2131755113;
        public static int macro_loop = 2131755114;
        public static int macro_max_steps = 2131755115;
        public static int macro_name_preset = 2131755116;
        public static int macro_no_steps = 2131755117;
        public static int macro_play = 2131755118;
        public static int macro_presets = 2131755119;
        public static int macro_rec = 2131755120;
        public static int macro_rename_preset = 2131755121;
        public static int macro_save = 2131755122;
        public static int macro_save_preset_title = 2131755123;
        public static int macro_saved = 2131755124;
        public static int macro_slot = 2131755125;
        public static int macro_step_count = 2131755126;
        public static int macro_stop = 2131755127;
        public static int macro_yes_clear = 2131755128;
        public static int mode_jog = 2131755151;
        public static int mode_lock = 2131755152;
        public static int mode_sheet_title = 2131755153;
        public static int mute = 2131755216;
        public static int release_to_stop = 2131755222;
        public static int scan_bind = 2131755223;
        public static int scan_bound_ok = 2131755224;
        public static int scan_bound_other_account = 2131755225;
        public static int scan_connect_failed = 2131755226;
        public static int scan_connecting = 2131755227;
        public static int scan_failed = 2131755228;
        public static int scan_found = 2131755229;
        public static int scan_hint = 2131755230;
        public static int scan_list_failed = 2131755231;
        public static int scan_network_error = 2131755232;
        public static int scan_none = 2131755233;
        public static int scan_not_bound = 2131755234;
        public static int scan_not_whitelisted = 2131755235;
        public static int scan_permission_missing = 2131755236;
        public static int scan_register_failed = 2131755237;
        public static int scan_registering = 2131755238;
        public static int scan_scanning = 2131755239;
        public static int scan_session_expired = 2131755240;
        public static int scan_signal_weak = 2131755241;
        public static int scan_wait = 2131755242;
        public static int settings = 2131755247;
        public static int settings_account = 2131755248;
        public static int settings_ble_info = 2131755249;
        public static int settings_check_updates = 2131755250;
        public static int settings_close = 2131755251;
        public static int settings_device = 2131755252;
        public static int settings_general = 2131755253;
        public static int settings_logout = 2131755254;
        public static int settings_remote = 2131755255;
        public static int settings_remote_sub = 2131755256;
        public static int settings_remote_title = 2131755257;
        public static int settings_scan = 2131755258;
        public static int settings_scan_sub = 2131755259;
        public static int settings_server = 2131755260;
        public static int settings_server_connecting = 2131755261;
        public static int settings_server_retry = 2131755262;
        public static int settings_server_unknown = 2131755263;
        public static int settings_short = 2131755264;
        public static int settings_update_sub = 2131755265;
        public static int settings_version = 2131755266;
        public static int status_connecting = 2131755270;
        public static int status_idle = 2131755271;
        public static int status_live = 2131755272;
        public static int status_offline = 2131755273;
        public static int status_online = 2131755274;
        public static int toy_dialog_title_a = 2131755275;
        public static int toy_dialog_title_b = 2131755276;
        public static int volume = 2131755277;
        public static int volume_level = 2131755278;
        public static int volume_muted = 2131755279;
    }

    public static final class style {
        private style() {}

        public static int BtnOutline = 2131820831;
        public static int BtnPrimary = 2131820832;
        public static int CardGlass = 2131820833;
        public static int SliderDevice = 2131820950;
        public static int TextBody = 2131821071;
        public static int TextCaption = 2131821072;
        public static int TextMono = 2131821073;
        public static int TextTitle = 2131821074;
        public static int Theme_RenviNo = 2131821097;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
    }
}
