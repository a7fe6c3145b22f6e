package com.example.stockdanmaku;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int emotion_array = 2130903040;
        public static int holding_array = 2130903041;
        public static int position_array = 2130903042;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int background = 2131099678;
        public static int background_card = 2131099679;
        public static int background_dark = 2131099680;
        public static int background_elevated = 2131099681;
        public static int background_surface = 2131099686;
        public static int black = 2131099687;
        public static int border = 2131099688;
        public static int border_light = 2131099689;
        public static int button_danger = 2131099696;
        public static int button_primary = 2131099699;
        public static int button_primary_text = 2131099700;
        public static int button_secondary = 2131099701;
        public static int card_background = 2131099704;
        public static int card_border = 2131099705;
        public static int divider = 2131099752;
        public static int error = 2131099753;
        public static int error_container = 2131099756;
        public static int glow_cyan = 2131099759;
        public static int glow_purple = 2131099760;
        public static int gradient_end = 2131099761;
        public static int gradient_start = 2131099762;
        public static int info = 2131099765;
        public static int input_background = 2131099766;
        public static int input_border = 2131099767;
        public static int input_focus_border = 2131099768;
        public static int nav_background = 2131100423;
        public static int nav_selected = 2131100424;
        public static int nav_unselected = 2131100425;
        public static int on_background = 2131100428;
        public static int on_error = 2131100429;
        public static int on_surface = 2131100430;
        public static int primary = 2131100431;
        public static int primary_dark = 2131100432;
        public static int primary_light = 2131100435;
        public static int purple_100 = 2131100442;
        public static int purple_500 = 2131100443;
        public static int purple_700 = 2131100444;
        public static int secondary = 2131100447;
        public static int secondary_dark = 2131100448;
        public static int stock_down = 2131100453;
        public static int stock_down_bg = 2131100454;
        public static int stock_neutral = 2131100455;
        public static int stock_up = 2131100456;
        public static int stock_up_bg = 2131100457;
        public static int success = 2131100458;
        public static int surface = 2131100459;
        public static int teal_100 = 2131100466;
        public static int teal_200 = 2131100467;
        public static int teal_700 = 2131100468;
        public static int text_disabled = 2131100469;
        public static int text_hint = 2131100470;
        public static int text_primary = 2131100471;
        public static int text_secondary = 2131100472;
        public static int warning = 2131100475;
        public static int white = 2131100476;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131230839;
        public static int app_iconbak = 2131230840;
        public static int btn_border = 2131230843;
        public static int btn_rounded = 2131230852;
        public static int btn_rounded_selector = 2131230853;
        public static int card_background = 2131230854;
        public static int circle_color = 2131230855;
        public static int danmaku_input_bg = 2131230856;
        public static int float_button_background = 2131230862;
        public static int ic_about = 2131230863;
        public static int ic_add = 2131230864;
        public static int ic_arrow_right = 2131230866;
        public static int ic_back = 2131230867;
        public static int ic_circle = 2131230874;
        public static int ic_follow = 2131230877;
        public static int ic_server = 2131230887;
        public static int ic_settings = 2131230888;
        public static int ic_update = 2131230889;
        public static int network_indicator_background = 2131230950;
        public static int search_bg = 2131230964;
    }

    public static final class id {
        private id() {}

        public static int about_button = 2131296270;
        public static int action_buttons = 2131296315;
        public static int add_follow_button = 2131296329;
        public static int agree_button = 2131296330;
        public static int agreement_text = 2131296331;
        public static int app_name = 2131296341;
        public static int avatar = 2131296349;
        public static int back_button = 2131296350;
        public static int bearish_percent = 2131296353;
        public static int bottom_nav = 2131296359;
        public static int btnAdminLogin = 2131296364;
        public static int btnAdminLogout = 2131296365;
        public static int btnBack = 2131296366;
        public static int btnBackToLogin = 2131296367;
        public static int btnCancel = 2131296368;
        public static int btnCheckUpdate = 2131296369;
        public static int btnConfirm = 2131296370;
        public static int btnDelete = 2131296371;
        public static int btnImportStocks = 2131296372;
        public static int btnManageDanmakus = 2131296373;
        public static int btnManageReports = 2131296374;
        public static int btnManageUsers = 2131296375;
        public static int btnManageVip = 2131296376;
        public static int btnRefresh = 2131296377;
        public static int btnSave = 2131296378;
        public static int btnSaveVersion = 2131296379;
        public static int btnSearch = 2131296380;
        public static int btnStockSearch = 2131296381;
        public static int btnToggleVip = 2131296382;
        public static int btnUpdateEtf = 2131296383;
        public static int btnUpdateStocksAndEtfs = 2131296384;
        public static int btnUploadForbiddenWords = 2131296385;
        public static int btnViewForbiddenWords = 2131296386;
        public static int btn_camera = 2131296387;
        public static int btn_cancel = 2131296388;
        public static int btn_color = 2131296389;
        public static int btn_confirm = 2131296390;
        public static int btn_gallery = 2131296391;
        public static int btn_speed = 2131296392;
        public static int bullish_percent = 2131296393;
        public static int captcha_image = 2131296398;
        public static int captcha_input = 2131296399;
        public static int captcha_input_layout = 2131296400;
        public static int chart_container = 2131296410;
        public static int close_button = 2131296419;
        public static int close_search_result = 2131296420;
        public static int color_blue = 2131296423;
        public static int color_button = 2131296424;
        public static int color_container = 2131296425;
        public static int color_gray = 2131296426;
        public static int color_green = 2131296427;
        public static int color_options = 2131296428;
        public static int color_orange = 2131296429;
        public static int color_pink = 2131296430;
        public static int color_red = 2131296431;
        public static int color_white = 2131296432;
        public static int color_yellow = 2131296433;
        public static int compliance_text = 2131296434;
        public static int confirm_password_input = 2131296437;
        public static int confirm_password_input_layout = 2131296438;
        public static int danmakuListLayout = 2131296453;
        public static int danmaku_content = 2131296454;
        public static int danmaku_count = 2131296455;
        public static int danmaku_header = 2131296456;
        public static int danmaku_input = 2131296457;
        public static int danmaku_input_layout = 2131296458;
        public static int danmaku_list = 2131296459;
        public static int danmaku_send = 2131296460;
        public static int danmaku_switch = 2131296461;
        public static int danmaku_switch_text = 2131296462;
        public static int danmaku_text = 2131296463;
        public static int danmaku_time = 2131296464;
        public static int delete_account_button = 2131296470;
        public static int delete_button = 2131296471;
        public static int description = 2131296474;
        public static int emotion_panel = 2131296506;
        public static int emotion_spinner = 2131296507;
        public static int etAdminPassword = 2131296513;
        public static int etAdminUsername = 2131296514;
        public static int etForbiddenWords = 2131296515;
        public static int etMinVersion = 2131296516;
        public static int etReleaseNotes = 2131296517;
        public static int etSearch = 2131296518;
        public static int etSearchKeyword = 2131296519;
        public static int etUpdateUrl = 2131296520;
        public static int etVersion = 2131296521;
        public static int exit_button = 2131296523;
        public static int follow_button = 2131296539;
        public static int follow_list = 2131296540;
        public static int forgot_confirm_password_input = 2131296542;
        public static int forgot_confirm_password_input_layout = 2131296543;
        public static int forgot_new_password_input = 2131296544;
        public static int forgot_new_password_input_layout = 2131296545;
        public static int forgot_password_link = 2131296546;
        public static int forgot_phone_input = 2131296547;
        public static int forgot_phone_input_layout = 2131296548;
        public static int forgot_username_input = 2131296549;
        public static int forgot_username_input_layout = 2131296550;
        public static int guest_login_button = 2131296562;
        public static int heavy_percent = 2131296564;
        public static int holding_spinner = 2131296567;
        public static int hot_stock_tabs = 2131296572;
        public static int input_container = 2131296583;
        public static int light_percent = 2131296596;
        public static int loading_indicator = 2131296602;
        public static int login_subtitle = 2131296603;
        public static int login_title = 2131296604;
        public static int logo_card = 2131296605;
        public static int logo_section = 2131296606;
        public static int logout_button = 2131296607;
        public static int lvStockList = 2131296608;
        public static int medium_percent = 2131296635;
        public static int menu_about = 2131296636;
        public static int menu_list = 2131296637;
        public static int menu_my_follow = 2131296638;
        public static int menu_settings = 2131296639;
        public static int menu_update = 2131296640;
        public static int monthly_price = 2131296650;
        public static int nav_follow = 2131296676;
        public static int nav_home = 2131296677;
        public static int nav_profile = 2131296678;
        public static int neutral_percent = 2131296686;
        public static int nickname = 2131296690;
        public static int password_input = 2131296725;
        public static int password_input_layout = 2131296726;
        public static int phone_input = 2131296732;
        public static int phone_input_layout = 2131296733;
        public static int position_spinner = 2131296737;
        public static int price_container = 2131296740;
        public static int privilege_list = 2131296741;
        public static int progressBar = 2131296742;
        public static int radio_fast = 2131296746;
        public static int radio_medium = 2131296747;
        public static int radio_slow = 2131296748;
        public static int reconnect_btn = 2131296750;
        public static int recyclerViewUsers = 2131296752;
        public static int register_agreement_text = 2131296753;
        public static int register_button = 2131296754;
        public static int register_form = 2131296755;
        public static int register_link = 2131296756;
        public static int register_password_input = 2131296757;
        public static int register_password_input_layout = 2131296758;
        public static int register_title = 2131296759;
        public static int register_username_input = 2131296760;
        public static int register_username_input_layout = 2131296761;
        public static int root_layout = 2131296768;
        public static int search_button = 2131296783;
        public static int search_edit = 2131296785;
        public static int search_result_container = 2131296790;
        public static int search_result_list = 2131296791;
        public static int send_button = 2131296797;
        public static int server_status_indicator = 2131296798;
        public static int server_status_layout = 2131296799;
        public static int server_status_text = 2131296800;
        public static int settings_button = 2131296801;
        public static int slogan = 2131296812;
        public static int speed_radio_group = 2131296820;
        public static int stock_change = 2131296837;
        public static int stock_change_percent = 2131296838;
        public static int stock_code = 2131296839;
        public static int stock_info = 2131296840;
        public static int stock_list = 2131296841;
        public static int stock_name = 2131296842;
        public static int stock_pinyin = 2131296843;
        public static int stock_price = 2131296844;
        public static int sub_slogan = 2131296847;
        public static int swForceUpdate = 2131296851;
        public static int swipe_refresh = 2131296852;
        public static int tab_3h = 2131296854;
        public static int tab_today = 2131296855;
        public static int tab_yesterday = 2131296856;
        public static int test_result = 2131296870;
        public static int title = 2131296888;
        public static int toolbar = 2131296892;
        public static int tvChannel = 2131296907;
        public static int tvContent = 2131296908;
        public static int tvCurrentVersion = 2131296909;
        public static int tvLatestVersion = 2131296910;
        public static int tvMessage = 2131296911;
        public static int tvNickname = 2131296912;
        public static int tvOnlineStatus = 2131296913;
        public static int tvOnlineUsers = 2131296914;
        public static int tvPendingReports = 2131296915;
        public static int tvPhone = 2131296916;
        public static int tvRegisterTime = 2131296917;
        public static int tvResultCount = 2131296918;
        public static int tvTime = 2131296919;
        public static int tvTitle = 2131296920;
        public static int tvTotalDanmakus = 2131296921;
        public static int tvTotalUsers = 2131296922;
        public static int tvUpdateUrl = 2131296923;
        public static int tvUsername = 2131296924;
        public static int tvVipBadge = 2131296925;
        public static int tvWordCount = 2131296926;
        public static int unfollow_button = 2131296928;
        public static int userListLayout = 2131296933;
        public static int user_id = 2131296934;
        public static int user_info = 2131296935;
        public static int username_input = 2131296936;
        public static int username_input_layout = 2131296937;
        public static int username_login_button = 2131296938;
        public static int username_login_form = 2131296939;
        public static int version_text = 2131296940;
        public static int vip_badge = 2131296948;
        public static int vip_button = 2131296949;
        public static int vip_card = 2131296950;
        public static int vip_subtitle = 2131296951;
        public static int vip_title = 2131296952;
        public static int web_view = 2131296955;
        public static int wechat_login_button = 2131296956;
        public static int welcome_scroll_view = 2131296957;
        public static int welcome_text = 2131296958;
        public static int yearly_price = 2131296968;
    }

    public static final class layout {
        private layout() {}

        public static int activity_admin_dashboard = 2131492892;
        public static int activity_admin_login = 2131492893;
        public static int activity_api_test = 2131492894;
        public static int activity_danmaku_management = 2131492895;
        public static int activity_follow = 2131492896;
        public static int activity_forbidden_words = 2131492897;
        public static int activity_home = 2131492898;
        public static int activity_login = 2131492899;
        public static int activity_main = 2131492900;
        public static int activity_profile = 2131492901;
        public static int activity_register = 2131492902;
        public static int activity_splash = 2131492903;
        public static int activity_stock_detail = 2131492904;
        public static int activity_stock_search = 2131492905;
        public static int activity_user_management = 2131492906;
        public static int activity_vip = 2131492907;
        public static int activity_vip_management = 2131492908;
        public static int activity_webview = 2131492909;
        public static int activity_welcome = 2131492910;
        public static int danmaku_color_dialog = 2131492912;
        public static int danmaku_window = 2131492913;
        public static int dialog_avatar_edit = 2131492929;
        public static int dialog_confirm = 2131492930;
        public static int dialog_danmaku_speed = 2131492931;
        public static int dialog_force_logout = 2131492932;
        public static int dialog_forgot_password = 2131492933;
        public static int dialog_logout_confirm = 2131492934;
        public static int dialog_progress = 2131492935;
        public static int dialog_settings_submenu = 2131492936;
        public static int dialog_update_result = 2131492937;
        public static int dialog_update_stocks = 2131492938;
        public static int float_button = 2131492939;
        public static int input_dialog = 2131492942;
        public static int item_danmaku = 2131492943;
        public static int item_danmaku_management = 2131492944;
        public static int item_follow = 2131492945;
        public static int item_search_result = 2131492946;
        public static int item_stock = 2131492947;
        public static int item_user = 2131492948;
        public static int item_user_management = 2131492949;
        public static int popup_menu = 2131493007;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int about = 2131820571;
        public static int app_name = 2131820573;
        public static int danmaku_off = 2131820592;
        public static int danmaku_on = 2131820593;
        public static int enter_danmaku = 2131820594;
        public static int enter_phone_number = 2131820595;
        public static int enter_verification_code = 2131820596;
        public static int exit = 2131820599;
        public static int get_verification_code = 2131820603;
        public static int login = 2131820607;
        public static int login_as_guest = 2131820608;
        public static int login_with_phone = 2131820609;
        public static int login_with_wechat = 2131820610;
        public static int send = 2131820720;
        public static int settings = 2131820721;
        public static int welcome_compliance = 2131820725;
        public static int welcome_danmaku = 2131820726;
        public static int welcome_disclaimer = 2131820727;
        public static int welcome_drag = 2131820728;
        public static int welcome_favorite = 2131820729;
        public static int welcome_important = 2131820730;
        public static int welcome_message = 2131820731;
        public static int welcome_pip = 2131820732;
        public static int welcome_register = 2131820733;
        public static int welcome_search = 2131820734;
        public static int welcome_vip = 2131820735;
    }

    public static final class style {
        private style() {}

        public static int AlertDialogCustom = 2131886082;
        public static int ButtonDanger = 2131886368;
        public static int ButtonPrimary = 2131886369;
        public static int ButtonSecondary = 2131886370;
        public static int CardStyle = 2131886371;
        public static int ChipStyle = 2131886375;
        public static int CustomAlertDialog = 2131886376;
        public static int DialogStyle = 2131886377;
        public static int InputStyle = 2131886378;
        public static int StockDown = 2131886492;
        public static int StockNeutral = 2131886493;
        public static int StockUp = 2131886494;
        public static int TabStyle = 2131886495;
        public static int TextBody = 2131886616;
        public static int TextCaption = 2131886617;
        public static int TextHeading = 2131886618;
        public static int TextSubtitle = 2131886619;
        public static int TextTitle = 2131886620;
        public static int Theme_StockDanmaku = 2131886726;
        public static int Theme_StockDanmaku_Transparent = 2131886727;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132017152;
    }
}
