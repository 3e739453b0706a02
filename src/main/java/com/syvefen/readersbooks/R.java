package com.syvefen.readersbooks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_notif = 0x7f040008;

    private drawable() {}
  }

  public static final class font {
    public static int literata = 0x7f050000;

    public static int literata_bold = 0x7f050001;

    public static int literata_regular = 0x7f050002;

    public static int roboto = 0x7f050003;

    public static int roboto_bold = 0x7f050004;

    public static int roboto_light = 0x7f050005;

    public static int roboto_mono = 0x7f050006;

    public static int roboto_mono_bold = 0x7f050007;

    public static int roboto_mono_regular = 0x7f050008;

    private font() {}
  }

  public static final class id {
    public static int widget_body = 0x7f060057;

    public static int widget_box = 0x7f060058;

    public static int widget_plus = 0x7f060059;

    public static int widget_root = 0x7f06005a;

    public static int widget_sub = 0x7f06005b;

    public static int widget_title = 0x7f06005c;

    private id() {}
  }

  public static final class layout {
    public static int widget_line = 0x7f080009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class plurals {
    public static int n_books = 0x7f0a0000;

    public static int n_folders = 0x7f0a0001;

    public static int n_folders_chosen = 0x7f0a0002;

    public static int n_folders_left_out = 0x7f0a0003;

    public static int n_issues = 0x7f0a0004;

    public static int n_kept = 0x7f0a0005;

    public static int n_new = 0x7f0a0006;

    public static int n_periodicals = 0x7f0a0007;

    private plurals() {}
  }

  public static final class string {
    public static int about = 0x7f0b0000;

    public static int action_cancel = 0x7f0b0001;

    public static int action_ok = 0x7f0b0002;

    public static int add_comment = 0x7f0b0003;

    public static int all_books = 0x7f0b0004;

    public static int app_name = 0x7f0b0006;

    public static int auto_size = 0x7f0b0007;

    public static int auto_size_hint = 0x7f0b0008;

    public static int book_text = 0x7f0b0009;

    public static int by_periodical = 0x7f0b000a;

    public static int by_periodical_hint = 0x7f0b000b;

    public static int chapters = 0x7f0b0013;

    public static int cleanup_month = 0x7f0b0014;

    public static int cleanup_never = 0x7f0b0015;

    public static int cleanup_six_months = 0x7f0b0016;

    public static int cleanup_three_months = 0x7f0b0017;

    public static int colours = 0x7f0b001a;

    public static int comment = 0x7f0b001b;

    public static int contents = 0x7f0b001c;

    public static int continue_reading = 0x7f0b001d;

    public static int continue_scan = 0x7f0b001e;

    public static int copied = 0x7f0b001f;

    public static int copy = 0x7f0b0020;

    public static int credentials_imported = 0x7f0b0021;

    public static int credentials_imported_from = 0x7f0b0022;

    public static int credentials_not_a_file = 0x7f0b0023;

    public static int credentials_nothing = 0x7f0b0024;

    public static int credentials_unreadable = 0x7f0b0025;

    public static int credits = 0x7f0b0026;

    public static int download_again = 0x7f0b0029;

    public static int download_again_hint = 0x7f0b002a;

    public static int download_failed = 0x7f0b002b;

    public static int downloading = 0x7f0b002c;

    public static int edit_comment = 0x7f0b002e;

    public static int empty_shelf = 0x7f0b002f;

    public static int every_folder = 0x7f0b0030;

    public static int every_folder_hint = 0x7f0b0031;

    public static int every_issue = 0x7f0b0032;

    public static int every_issue_hint = 0x7f0b0033;

    public static int export_credentials = 0x7f0b0034;

    public static int export_credentials_hint = 0x7f0b0035;

    public static int export_highlights = 0x7f0b0036;

    public static int export_saved = 0x7f0b0037;

    public static int folders_offer = 0x7f0b0038;

    public static int folders_offer_hint = 0x7f0b0039;

    public static int folders_unread = 0x7f0b003a;

    public static int follow_fetching = 0x7f0b003b;

    public static int follow_folder = 0x7f0b003c;

    public static int follow_folder_hint = 0x7f0b003d;

    public static int follow_looking = 0x7f0b003e;

    public static int follow_nothing_new = 0x7f0b003f;

    public static int follow_tap = 0x7f0b0040;

    public static int font = 0x7f0b0041;

    public static int font_mono = 0x7f0b0042;

    public static int font_sans = 0x7f0b0043;

    public static int font_serif = 0x7f0b0044;

    public static int forget_library = 0x7f0b0045;

    public static int forget_library_hint = 0x7f0b0046;

    public static int group_top = 0x7f0b0047;

    public static int group_top_hint = 0x7f0b0048;

    public static int haptics = 0x7f0b0049;

    public static int highlight = 0x7f0b004a;

    public static int highlights_hint = 0x7f0b004b;

    public static int import_credentials = 0x7f0b004c;

    public static int import_failed = 0x7f0b00d2;

    public static int importing = 0x7f0b00d3;

    public static int in_folder = 0x7f0b004d;

    public static int issues_on_phone = 0x7f0b0050;

    public static int keep_on_phone = 0x7f0b0051;

    public static int keep_on_phone_hint = 0x7f0b0052;

    public static int keep_screen_on = 0x7f0b0053;

    public static int kept = 0x7f0b0054;

    public static int larger_text = 0x7f0b0055;

    public static int last_time = 0x7f0b0056;

    public static int latest_issue = 0x7f0b0057;

    public static int latest_issue_first = 0x7f0b0058;

    public static int leave_out = 0x7f0b0059;

    public static int leave_out_hint = 0x7f0b005a;

    public static int left_out = 0x7f0b005b;

    public static int library = 0x7f0b005c;

    public static int library_error = 0x7f0b005d;

    public static int library_folders = 0x7f0b005e;

    public static int library_folders_hint = 0x7f0b005f;

    public static int library_hint = 0x7f0b0060;

    public static int looking_for_issues = 0x7f0b0061;

    public static int looking_for_more = 0x7f0b0062;

    public static int newer_on_drive = 0x7f0b0064;

    public static int newest_first = 0x7f0b0065;

    public static int news = 0x7f0b0066;

    public static int newsstand = 0x7f0b0067;

    public static int newsstand_hint = 0x7f0b0068;

    public static int no_book_matches = 0x7f0b0069;

    public static int no_books_found = 0x7f0b006a;

    public static int no_issues = 0x7f0b006b;

    public static int no_refresh_on_opening = 0x7f0b006c;

    public static int no_refresh_on_opening_hint = 0x7f0b006d;

    public static int not_started = 0x7f0b006f;

    public static int notes_folder = 0x7f0b0070;

    public static int notes_password = 0x7f0b0071;

    public static int notes_username = 0x7f0b0072;

    public static int notif_channel = 0x7f0b0073;

    public static int notif_scanning = 0x7f0b0074;

    public static int off = 0x7f0b0075;

    public static int offline_drive = 0x7f0b0076;

    public static int offline_list = 0x7f0b0077;

    public static int on = 0x7f0b0078;

    public static int on_shelf = 0x7f0b0079;

    public static int on_the_drive = 0x7f0b007a;

    public static int on_this_phone = 0x7f0b007b;

    public static int open_book = 0x7f0b007c;

    public static int opened_on = 0x7f0b007d;

    public static int order = 0x7f0b007e;

    public static int password = 0x7f0b007f;

    public static int plain_list = 0x7f0b0080;

    public static int plain_list_hint = 0x7f0b0081;

    public static int read = 0x7f0b0084;

    public static int reader_loading = 0x7f0b0085;

    public static int reader_unsupported = 0x7f0b0086;

    public static int reading_size = 0x7f0b0087;

    public static int reading_size_auto = 0x7f0b0088;

    public static int refresh_on_opening = 0x7f0b0089;

    public static int refresh_on_opening_hint = 0x7f0b008a;

    public static int remove = 0x7f0b008b;

    public static int remove_copy_hint = 0x7f0b008c;

    public static int remove_highlight = 0x7f0b008d;

    public static int root_folder = 0x7f0b008e;

    public static int same_as_library = 0x7f0b008f;

    public static int scan_again = 0x7f0b0090;

    public static int scan_interrupted = 0x7f0b0091;

    public static int scanned_at = 0x7f0b0092;

    public static int scanning = 0x7f0b0093;

    public static int search = 0x7f0b0094;

    public static int search_hint = 0x7f0b0095;

    public static int send_failed = 0x7f0b0097;

    public static int send_to_library = 0x7f0b0098;

    public static int send_to_library_hint = 0x7f0b0099;

    public static int sending_book = 0x7f0b009a;

    public static int sent_to_library = 0x7f0b009b;

    public static int settings = 0x7f0b009c;

    public static int setup_library = 0x7f0b009d;

    public static int setup_library_hint = 0x7f0b009e;

    public static int share_export = 0x7f0b009f;

    public static int shelf = 0x7f0b00a0;

    public static int shelf_cleanup = 0x7f0b00a1;

    public static int shelf_cleanup_hint = 0x7f0b00a2;

    public static int smaller_text = 0x7f0b00a3;

    public static int sort_added = 0x7f0b00a4;

    public static int sort_author = 0x7f0b00a5;

    public static int sort_count = 0x7f0b00a6;

    public static int sort_name = 0x7f0b00a7;

    public static int sort_newest = 0x7f0b00a8;

    public static int sort_oldest = 0x7f0b00a9;

    public static int sort_opened = 0x7f0b00aa;

    public static int sort_size = 0x7f0b00ab;

    public static int sort_title = 0x7f0b00ac;

    public static int stop_scan = 0x7f0b00b1;

    public static int sync_now = 0x7f0b00b3;

    public static int take_back = 0x7f0b00b5;

    public static int theme_coquette = 0x7f0b00b7;

    public static int theme_dark = 0x7f0b00b8;

    public static int theme_lavande = 0x7f0b00b9;

    public static int theme_light = 0x7f0b00ba;

    public static int theme_militante = 0x7f0b00bb;

    public static int theme_nature = 0x7f0b00bc;

    public static int theme_nordique = 0x7f0b00bd;

    public static int theme_sauge = 0x7f0b00be;

    public static int theme_system = 0x7f0b00bf;

    public static int theme_terracotta = 0x7f0b00c0;

    public static int theme_torride = 0x7f0b00c1;

    public static int this_folder_only = 0x7f0b00c2;

    public static int ui_size = 0x7f0b00c5;

    public static int unfollow_folder = 0x7f0b00c6;

    public static int unkeep = 0x7f0b00c7;

    public static int username = 0x7f0b00c8;

    public static int webdav_url = 0x7f0b00c9;

    public static int whole_drive = 0x7f0b00ca;

    public static int whole_folder = 0x7f0b00cb;

    public static int widget_caption = 0x7f0b00cc;

    public static int widget_line_desc = 0x7f0b00cd;

    public static int widget_line_name = 0x7f0b00ce;

    public static int with_subfolders = 0x7f0b00cf;

    public static int wrong_login = 0x7f0b00d0;

    public static int yesterday = 0x7f0b00d1;

    private string() {}
  }

  public static final class style {
    public static int Theme_ReadersBooks = 0x7f0c0008;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;

    public static int credentials_paths = 0x7f0e0001;

    public static int data_extraction_rules = 0x7f0e0002;

    public static int widget_line_info = 0x7f0e0003;

    private xml() {}
  }
}
