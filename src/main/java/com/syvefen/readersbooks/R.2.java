package com.syvefen.readersbooks;

/**
 * Wrapper class for R resources.
 */
public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2130968582;

        public static int ic_launcher_foreground = 2130968583;

        public static int ic_notif = 2130968584;
    }

    public static final class font {

        private font() {}

        public static int literata = 2131034112;

        public static int literata_bold = 2131034113;

        public static int literata_regular = 2131034114;

        public static int roboto = 2131034115;

        public static int roboto_bold = 2131034116;

        public static int roboto_light = 2131034117;

        public static int roboto_mono = 2131034118;

        public static int roboto_mono_bold = 2131034119;

        public static int roboto_mono_regular = 2131034120;
    }

    public static final class id {

        private id() {}

        public static int widget_body = 2131099735;

        public static int widget_box = 2131099736;

        public static int widget_plus = 2131099737;

        public static int widget_root = 2131099738;

        public static int widget_sub = 2131099739;

        public static int widget_title = 2131099740;
    }

    public static final class layout {

        private layout() {}

        public static int widget_line = 2131230729;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131296256;

        public static int ic_launcher_round = 2131296257;
    }

    public static final class plurals {

        private plurals() {}

        public static int n_books = 2131361792;

        public static int n_folders = 2131361793;

        public static int n_folders_chosen = 2131361794;

        public static int n_folders_left_out = 2131361795;

        public static int n_kept = 2131361796;
    }

    public static final class string {

        private string() {}

        public static int about = 2131427328;

        public static int action_cancel = 2131427329;

        public static int action_ok = 2131427330;

        public static int add_comment = 2131427331;

        public static int all_books = 2131427332;

        public static int app_name = 2131427334;

        public static int auto_size = 2131427335;

        public static int auto_size_hint = 2131427336;

        public static int book_text = 2131427337;

        public static int chapters = 2131427345;

        public static int cleanup_month = 2131427346;

        public static int cleanup_never = 2131427347;

        public static int cleanup_six_months = 2131427348;

        public static int cleanup_three_months = 2131427349;

        public static int colours = 2131427352;

        public static int comment = 2131427353;

        public static int contents = 2131427354;

        public static int continue_scan = 2131427355;

        public static int credentials_imported = 2131427356;

        public static int credentials_imported_from = 2131427357;

        public static int credentials_not_a_file = 2131427358;

        public static int credentials_nothing = 2131427359;

        public static int credentials_unreadable = 2131427360;

        public static int credits = 2131427361;

        public static int download_again = 2131427364;

        public static int download_again_hint = 2131427365;

        public static int download_failed = 2131427366;

        public static int downloading = 2131427367;

        public static int edit_comment = 2131427369;

        public static int empty_shelf = 2131427370;

        public static int every_folder = 2131427371;

        public static int every_folder_hint = 2131427372;

        public static int export_credentials = 2131427373;

        public static int export_credentials_hint = 2131427374;

        public static int export_highlights = 2131427375;

        public static int export_saved = 2131427376;

        public static int folders_offer = 2131427377;

        public static int folders_offer_hint = 2131427378;

        public static int folders_unread = 2131427379;

        public static int font = 2131427380;

        public static int font_mono = 2131427381;

        public static int font_sans = 2131427382;

        public static int font_serif = 2131427383;

        public static int forget_library = 2131427384;

        public static int forget_library_hint = 2131427385;

        public static int group_top = 2131427386;

        public static int group_top_hint = 2131427387;

        public static int haptics = 2131427388;

        public static int highlight = 2131427389;

        public static int highlights_hint = 2131427390;

        public static int import_credentials = 2131427391;

        public static int in_folder = 2131427392;

        public static int keep_on_phone = 2131427395;

        public static int keep_on_phone_hint = 2131427396;

        public static int keep_screen_on = 2131427397;

        public static int kept = 2131427398;

        public static int larger_text = 2131427399;

        public static int last_time = 2131427400;

        public static int leave_out = 2131427401;

        public static int leave_out_hint = 2131427402;

        public static int left_out = 2131427403;

        public static int library = 2131427404;

        public static int library_error = 2131427405;

        public static int library_folders = 2131427406;

        public static int library_folders_hint = 2131427407;

        public static int library_hint = 2131427408;

        public static int newer_on_drive = 2131427410;

        public static int no_book_matches = 2131427411;

        public static int no_books_found = 2131427412;

        public static int not_started = 2131427414;

        public static int notes_folder = 2131427415;

        public static int notes_password = 2131427416;

        public static int notes_username = 2131427417;

        public static int notif_channel = 2131427418;

        public static int notif_scanning = 2131427419;

        public static int off = 2131427420;

        public static int offline_drive = 2131427421;

        public static int offline_list = 2131427422;

        public static int on = 2131427423;

        public static int on_shelf = 2131427424;

        public static int open_book = 2131427425;

        public static int opened_on = 2131427426;

        public static int order = 2131427427;

        public static int password = 2131427428;

        public static int read = 2131427431;

        public static int reader_loading = 2131427432;

        public static int reader_unsupported = 2131427433;

        public static int reading_size = 2131427434;

        public static int reading_size_auto = 2131427435;

        public static int remove = 2131427436;

        public static int remove_copy_hint = 2131427437;

        public static int remove_highlight = 2131427438;

        public static int root_folder = 2131427439;

        public static int same_as_library = 2131427440;

        public static int scan_again = 2131427441;

        public static int scan_interrupted = 2131427442;

        public static int scanned_at = 2131427443;

        public static int scanning = 2131427444;

        public static int search = 2131427445;

        public static int search_hint = 2131427446;

        public static int send_failed = 2131427448;

        public static int send_to_library = 2131427449;

        public static int send_to_library_hint = 2131427450;

        public static int sending_book = 2131427451;

        public static int sent_to_library = 2131427452;

        public static int settings = 2131427453;

        public static int share_export = 2131427454;

        public static int shelf = 2131427455;

        public static int shelf_cleanup = 2131427456;

        public static int shelf_cleanup_hint = 2131427457;

        public static int smaller_text = 2131427458;

        public static int sort_added = 2131427459;

        public static int sort_author = 2131427460;

        public static int sort_count = 2131427461;

        public static int sort_name = 2131427462;

        public static int sort_newest = 2131427463;

        public static int sort_oldest = 2131427464;

        public static int sort_opened = 2131427465;

        public static int sort_size = 2131427466;

        public static int sort_title = 2131427467;

        public static int stop_scan = 2131427472;

        public static int sync_now = 2131427474;

        public static int take_back = 2131427476;

        public static int theme_dark = 2131427478;

        public static int theme_light = 2131427479;

        public static int this_folder_only = 2131427480;

        public static int ui_size = 2131427483;

        public static int unkeep = 2131427484;

        public static int username = 2131427485;

        public static int webdav_url = 2131427486;

        public static int whole_drive = 2131427487;

        public static int widget_caption = 2131427488;

        public static int widget_line_desc = 2131427489;

        public static int widget_line_name = 2131427490;

        public static int with_subfolders = 2131427491;

        public static int wrong_login = 2131427492;

        public static int yesterday = 2131427493;
    }

    public static final class style {

        private style() {}

        public static int Theme_ReadersBooks = 2131492872;
    }

    public static final class xml {

        private xml() {}

        public static int credentials_paths = 2131623936;

        public static int widget_line_info = 2131623937;
    }
}
