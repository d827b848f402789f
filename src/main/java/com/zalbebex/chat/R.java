package com.zalbebex.chat;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int cancel_button_background = 2131034154;
        public static int cancel_button_border = 2131034155;
        public static int cancel_button_text_color = 2131034156;
        public static int ic_launcher_background = 2131034209;
        public static int progress_background = 2131034844;
        public static int progress_color = 2131034845;
        public static int progress_detail_color = 2131034846;
        public static int progress_dialog_background = 2131034847;
        public static int progress_dialog_border = 2131034848;
        public static int progress_location_color = 2131034849;
        public static int progress_text_color = 2131034850;
        public static int purple_200 = 2131034851;
        public static int purple_500 = 2131034852;
        public static int purple_700 = 2131034853;
        public static int teal_200 = 2131034866;
        public static int teal_700 = 2131034867;
        public static int white = 2131034870;

        private color() {
        }
    }

    public static final class drawable {
        public static int cancel_button_background = 2131165314;
        public static int ic_folder = 2131165323;
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;
        public static int progress_bar_drawable = 2131165407;
        public static int progress_dialog_background = 2131165408;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_cancel_transfer = 2131230808;
        public static int navigation_bar_placeholder = 2131230996;
        public static int pb_progress = 2131231032;
        public static int progress_bar = 2131231039;
        public static int status_bar = 2131231104;
        public static int tv_file_name = 2131231155;
        public static int tv_progress_details = 2131231156;
        public static int tv_progress_percentage = 2131231157;
        public static int tv_progress_title = 2131231158;
        public static int tv_save_location = 2131231159;
        public static int webview = 2131231172;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_progress = 2131427373;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Chat = 2131755553;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {
        }
    }

    private R() {
    }
}
