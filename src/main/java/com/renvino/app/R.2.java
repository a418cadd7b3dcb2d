package com.renvino.app;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_launch = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_setup = 2131427360;
        public static int activity_main = 2131427358;
        public static int activity_video_call = 2131427361;
        public static int activity_scan = 2131427359;
        public static int dialog_macro_config = 2131427379;
        public static int dialog_gpio_config = 2131427378;

        private layout() {}
    }

    public static final class id {
        public static int usernameInput = 2131231258;
        public static int passwordInput = 2131231109;
        public static int loginBtn = 2131230988;
        public static int registerBtn = 2131231125;
        public static int logoutBtn = 2131230989;

        public static int emailInput = 2131230907;
        public static int formLayout = 2131230933;
        public static int progressBar = 2131231119;

        public static int onlineDot = 2131231085;
        public static int statusText = 2131231194;
        public static int videoCallBtn = 2131231261;
        public static int flipCameraBtn = 2131230929;
        public static int videoToggleBtn = 2131231263;
        public static int micBtn = 2131231029;
        public static int hangupBtn = 2131230951;
        public static int flipLabel = 2131230930;
        public static int videoLabel = 2131231262;
        public static int micLabel = 2131231030;
        public static int hangupLabel = 2131230952;

        public static int setupBtn = 2131231160;
        public static int scanBtn = 2131231139;
        public static int editBtn = 2131230902;
        public static int editNameBtn = 2131230903;

        public static int configTitle = 2131230850;
        public static int configName = 2131230848;
        public static int configCancel = 2131230847;
        public static int configSave = 2131230849;

        public static int callStatusText = 2131230825;
        public static int gpioBtn0 = 2131230940;
        public static int gpioBtn1 = 2131230941;
        public static int gpioBtn2 = 2131230942;
        public static int gpioBtn3 = 2131230943;
        public static int gpioBtn4 = 2131230944;
        public static int gpioBtn5 = 2131230945;
        public static int macroBtn0 = 2131230996;
        public static int macroBtn1 = 2131230997;
        public static int macroBtn2 = 2131230998;
        
        public static int scanLayout = 2131231140;
        public static int remoteVideoView = 2131231126;
        public static int localVideoView = 2131230987;
        
        public static int macroTitle = 2131231002;
        public static int macroName = 2131231000;
        public static int macroCancel = 2131230999;
        public static int macroSave = 2131231001;
        public static int templateBlink= 2131231215;
        public static int templatePulse = 2131231216;
        public static int templateSeq = 2131231217;
        public static int loop1 = 2131230990;
        public static int loop3 = 2131230991;
        public static int loop5 = 2131230992;
        public static int loopInf = 2131230994;
        public static int stepsContainer = 2131231195;
        public static int addStepBtn = 2131230792;
        public static int loopGroup = 2131230993;
        
        public static int deviceNameText = 2131230879;
        public static int deviceList = 2131230878;

        private id() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }

    public static final class drawable {
        public static int btn_primary = 2131165317;
        public static int btn_call_control = 2131165306;
        public static int btn_hangup = 2131165314;
        public static int btn_gpio_on = 2131165313;
        public static int btn_gpio_off = 2131165312;
        public static int btn_macro = 2131165315;
        public static int bg_dialog = 2131165305;
        public static int btn_outline = 2131165316;
        public static int btn_call_control_dim = 2131165307;
        
        public static int card_bg = 2131165322;
        public static int card_status = 2131165323;
        public static int logo_bg = 2131165352;
        public static int input_bg = 2131165351;
        public static int dot_online = 2131165329;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_RenviNo = 2131755553;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }
}
