package com.evmevik.clientmanager;

public final class R {
    private R() {
    }

    public static final class array {
        public static int client_sort_options = 2130903040;
        public static int com_google_android_gms_fonts_certs = 2130903041;
        public static int com_google_android_gms_fonts_certs_dev = 2130903042;
        public static int com_google_android_gms_fonts_certs_prod = 2130903043;
        public static int preloaded_fonts = 2130903044;
        public static int service_sort_options = 2130903045;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue_500 = 2131099682;
        public static int colorPrimary = 2131099697;
        public static int finance_green = 2131099742;
        public static int gray_600 = 2131099745;
        public static int ic_launcher_background = 2131099748;
        public static int table_striped_color = 2131100596;
        public static int white = 2131100599;

        private color() {
        }
    }

    public static final class drawable {
        public static int appointment_count_badge = 2131230839;
        public static int avatar_bg = 2131230840;
        public static int button_apple_primary = 2131230851;
        public static int button_apple_secondary = 2131230852;
        public static int button_outline_bg = 2131230853;
        public static int button_primary_bg = 2131230854;
        public static int button_white_bg = 2131230855;
        public static int calendar_cell_border = 2131230856;
        public static int calendar_day_bg = 2131230857;
        public static int calendar_day_selected_bg = 2131230858;
        public static int calendar_day_today_bg = 2131230859;
        public static int card_bg = 2131230860;
        public static int edit_text_apple_bg = 2131230866;
        public static int edit_text_bg = 2131230867;
        public static int ic_about = 2131230868;
        public static int ic_account = 2131230869;
        public static int ic_add = 2131230870;
        public static int ic_app_logo = 2131230871;
        public static int ic_arrow_left = 2131230873;
        public static int ic_arrow_right = 2131230874;
        public static int ic_calendar = 2131230875;
        public static int ic_call = 2131230876;
        public static int ic_clients = 2131230884;
        public static int ic_close = 2131230886;
        public static int ic_comment = 2131230887;
        public static int ic_communication = 2131230888;
        public static int ic_delete = 2131230889;
        public static int ic_developer = 2131230890;
        public static int ic_edit = 2131230891;
        public static int ic_finance = 2131230894;
        public static int ic_history = 2131230895;
        public static int ic_instagram = 2131230896;
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int ic_logo = 2131230900;
        public static int ic_management = 2131230904;
        public static int ic_max = 2131230905;
        public static int ic_menu = 2131230906;
        public static int ic_message = 2131230907;
        public static int ic_no_ads = 2131230913;
        public static int ic_notifications = 2131230914;
        public static int ic_person = 2131230915;
        public static int ic_pro_expired = 2131230916;
        public static int ic_qr = 2131230917;
        public static int ic_qr_code = 2131230918;
        public static int ic_search = 2131230919;
        public static int ic_security = 2131230921;
        public static int ic_services = 2131230922;
        public static int ic_settings = 2131230923;
        public static int ic_stability = 2131230924;
        public static int ic_sync = 2131230925;
        public static int ic_team = 2131230926;
        public static int ic_telegram = 2131230927;
        public static int ic_vk = 2131230928;
        public static int ic_web = 2131230929;
        public static int ic_whatsapp = 2131230930;
        public static int item_service_background = 2131230931;
        public static int month_earnings_bg = 2131230954;
        public static int services_table_background = 2131231006;
        public static int spinner_background = 2131231007;
        public static int year_earnings_bg = 2131231011;

        private drawable() {
        }
    }

    public static final class font {
        public static int montserrat = 2131296256;
        public static int montserrat_bold = 2131296257;
        public static int montserrat_medium = 2131296258;

        private font() {
        }
    }

    public static final class id {
        public static int agreeCheckBox = 2131361865;
        public static int appointmentsContainer = 2131361875;
        public static int appointmentsSection = 2131361876;
        public static int appointmentsTitle = 2131361877;
        public static int avatarImageView = 2131361888;
        public static int btnActivateCode = 2131361902;
        public static int btnAddClient = 2131361903;
        public static int btnAddFromContacts = 2131361904;
        public static int btnAddService = 2131361905;
        public static int btnCall = 2131361906;
        public static int btnClose = 2131361907;
        public static int btnContactMax = 2131361908;
        public static int btnDeleteClient = 2131361909;
        public static int btnEditClient = 2131361910;
        public static int btnEditService = 2131361911;
        public static int btnLogin = 2131361912;
        public static int btnLogout = 2131361913;
        public static int btnMessage = 2131361914;
        public static int btnNewClient = 2131361915;
        public static int btnNextMonth = 2131361916;
        public static int btnPreviousMonth = 2131361917;
        public static int btnRegister = 2131361918;
        public static int btnRemoveAvatar = 2131361919;
        public static int btnSaveService = 2131361920;
        public static int btnScheduleService = 2131361921;
        public static int btnSelectAvatar = 2131361922;
        public static int calendarContainer = 2131361925;
        public static int cancelButton = 2131361927;
        public static int clientNameText = 2131361943;
        public static int clientSpinner = 2131361944;
        public static int clientsCountText = 2131361945;
        public static int clientsRecyclerView = 2131361946;
        public static int commentContainer = 2131361952;
        public static int commentEditText = 2131361953;
        public static int commentTextView = 2131361954;
        public static int confirmPasswordInput = 2131361956;
        public static int dateTextView = 2131361972;
        public static int dateTimeText = 2131361973;
        public static int daysLeftText = 2131361975;
        public static int dialogCloseButton = 2131361987;
        public static int dialogTitle = 2131361988;
        public static int drawer_layout = 2131362005;
        public static int emailInput = 2131362015;
        public static int emptyStateLayout = 2131362017;
        public static int emptyStateText = 2131362018;
        public static int fabAddAppointment = 2131362028;
        public static int historyContainer = 2131362058;
        public static int historyRecyclerView = 2131362059;
        public static int hourPicker = 2131362065;
        public static int instagramEditText = 2131362076;
        public static int instagramTextView = 2131362077;
        public static int menuButton = 2131362120;
        public static int minutePicker = 2131362124;
        public static int monthAmountText = 2131362125;
        public static int monthEarningsText = 2131362126;
        public static int monthServicesText = 2131362127;
        public static int monthText = 2131362128;
        public static int nameEditText = 2131362159;
        public static int nameInput = 2131362160;
        public static int nameTextView = 2131362161;
        public static int nav_about = 2131362162;
        public static int nav_account = 2131362163;
        public static int nav_calendar = 2131362164;
        public static int nav_clients = 2131362165;
        public static int nav_finance = 2131362166;
        public static int nav_history = 2131362167;
        public static int nav_services = 2131362168;
        public static int nav_view = 2131362169;
        public static int noHistoryLayout = 2131362183;
        public static int notificationSwitch = 2131362189;
        public static int passwordInput = 2131362222;
        public static int phoneEditText = 2131362228;
        public static int phoneInput = 2131362229;
        public static int phoneTextView = 2131362230;
        public static int priceEditText = 2131362235;
        public static int priceTextView = 2131362236;
        public static int proExpiryText = 2131362237;
        public static int proStatusText = 2131362238;
        public static int progressBar = 2131362239;
        public static int promoCodeInput = 2131362242;
        public static int qrCodeImage = 2131362243;
        public static int removeButton = 2131362247;
        public static int salonIdText = 2131362257;
        public static int saveButton = 2131362258;
        public static int searchEditText = 2131362269;
        public static int selectedDateText = 2131362282;
        public static int selectedServicesContainer = 2131362283;
        public static int selectedTimeText = 2131362284;
        public static int serviceName = 2131362286;
        public static int servicesContainer = 2131362287;
        public static int servicesCountText = 2131362288;
        public static int servicesRecyclerView = 2131362289;
        public static int sessionNumberText = 2131362290;
        public static int socialMediaTitle = 2131362305;
        public static int sortSpinner = 2131362306;
        public static int textView = 2131362353;
        public static int textView2 = 2131362354;
        public static int textViewTop = 2131362355;
        public static int todayAmountText = 2131362369;
        public static int todayServicesText = 2131362370;
        public static int toolbar = 2131362372;
        public static int totalPriceContainer = 2131362376;
        public static int totalPriceText = 2131362377;
        public static int totalText = 2131362378;
        public static int tvForgotPassword = 2131362391;
        public static int userEmailText = 2131362397;
        public static int userNameText = 2131362398;
        public static int userPhoneText = 2131362399;
        public static int vkEditText = 2131362411;
        public static int vkTextView = 2131362412;
        public static int weekAmountText = 2131362413;
        public static int weekServicesText = 2131362414;
        public static int yearEarningsText = 2131362424;
        public static int yearText = 2131362425;
        public static int yesterdayAmountText = 2131362426;
        public static int yesterdayServicesText = 2131362427;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_account = 2131558429;
        public static int activity_add_client = 2131558430;
        public static int activity_add_service = 2131558431;
        public static int activity_client_details = 2131558432;
        public static int activity_client_registration = 2131558433;
        public static int activity_clients = 2131558434;
        public static int activity_finance = 2131558435;
        public static int activity_history = 2131558436;
        public static int activity_login = 2131558437;
        public static int activity_main = 2131558438;
        public static int activity_pro_expired = 2131558439;
        public static int activity_qrshowcase = 2131558440;
        public static int activity_register = 2131558441;
        public static int activity_service_details = 2131558442;
        public static int activity_services = 2131558443;
        public static int activity_splash = 2131558444;
        public static int dialog_select_client = 2131558461;
        public static int dialog_select_service = 2131558462;
        public static int dialog_title = 2131558463;
        public static int item_client = 2131558466;
        public static int item_client_selection = 2131558467;
        public static int item_history = 2131558468;
        public static int item_history_group = 2131558469;
        public static int item_selected_service = 2131558470;
        public static int item_service = 2131558471;
        public static int item_service_selection = 2131558472;
        public static int nav_header = 2131558526;

        private layout() {
        }
    }

    public static final class menu {
        public static int navigation_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_appointment = 2131951643;
        public static int add_client = 2131951644;
        public static int add_from_contacts = 2131951645;
        public static int add_photo = 2131951646;
        public static int add_service = 2131951647;
        public static int app_name = 2131951649;
        public static int cancel = 2131951664;
        public static int choose_color = 2131951668;
        public static int clear = 2131951669;
        public static int client_added = 2131951671;
        public static int client_name = 2131951672;
        public static int client_saved = 2131951673;
        public static int clients = 2131951674;
        public static int color_blue = 2131951675;
        public static int color_cleared = 2131951676;
        public static int color_cyan = 2131951677;
        public static int color_green = 2131951678;
        public static int color_orange = 2131951679;
        public static int color_red = 2131951680;
        public static int color_set = 2131951681;
        public static int color_yellow = 2131951682;
        public static int comment = 2131951683;
        public static int contact_selection_error = 2131951684;
        public static int edit_service = 2131951686;
        public static int fill_name_phone = 2131951692;
        public static int fill_required_fields = 2131951693;
        public static int finance_month = 2131951694;
        public static int finance_today = 2131951695;
        public static int finance_week = 2131951696;
        public static int finance_yesterday = 2131951697;
        public static int menu_about = 2131951749;
        public static int menu_calendar = 2131951750;
        public static int menu_clients = 2131951751;
        public static int menu_finance = 2131951752;
        public static int menu_qr = 2131951753;
        public static int menu_services = 2131951754;
        public static int menu_settings = 2131951755;
        public static int navigation_drawer_close = 2131951824;
        public static int navigation_drawer_open = 2131951825;
        public static int new_client = 2131951826;
        public static int phone_number = 2131951832;
        public static int save_service = 2131951833;
        public static int search_clients = 2131951834;
        public static int select_date_first = 2131951839;
        public static int selected_date = 2131951840;
        public static int service_added = 2131951841;
        public static int service_comment = 2131951842;
        public static int service_deleted = 2131951843;
        public static int service_details = 2131951844;
        public static int service_name = 2131951845;
        public static int service_price = 2131951846;
        public static int service_updated = 2131951847;
        public static int services = 2131951848;
        public static int social_networks = 2131951851;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2132017271;
        public static int TextInputLayoutStyle = 2132017744;
        public static int Theme_MyApplication = 2132017850;
        public static int Theme_MyApplication_NoActionBar = 2132017851;
        public static int Theme_MyApplication_WithActionBar = 2132017852;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int file_paths = 2132148226;

        private xml() {
        }
    }
}
