package com.zalsanix.rec;

/**
 * R 常量声明
 */
public final class R {

    private R() {
    } // 禁止实例化

    public static final class color {
        public static int accent = 2131099673;
        public static int band_bg = 2131099682;
        public static int bg = 2131099683;
        public static int chip_off = 2131099698;
        public static int field_bg = 2131099750;
        public static int hint_dark = 2131099755;
        public static int ok = 2131100413;
        public static int on_accent = 2131100414;
        public static int panel = 2131100415;
        public static int rec = 2131100424;
        public static int text = 2131100437;
        public static int text_dark = 2131100438;
        public static int text_dark_dim = 2131100439;
        public static int text_dim = 2131100440;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_chip = 2131230841;
        public static int bg_icon_btn = 2131230842;
        public static int bg_panel = 2131230843;
        public static int bg_sel_mask = 2131230844;
        public static int bg_thumb_btn = 2131230845;
        public static int btn_photo_bg = 2131230850;
        public static int btn_photo_press_bg = 2131230851;
        public static int btn_rec_bg = 2131230856;
        public static int btn_rec_stop_bg = 2131230857;
        public static int dot_gray = 2131230863;
        public static int dot_ok = 2131230864;
        public static int dot_rec = 2131230865;
        public static int ic_back = 2131230948;
        public static int ic_back_light = 2131230949;
        public static int ic_check_circle = 2131230956;
        public static int ic_exit = 2131230959;
        public static int ic_folder = 2131230960;
        public static int ic_gallery = 2131230961;
        public static int ic_launcher_bg = 2131230963;
        public static int ic_launcher_fg = 2131230964;
        public static int ic_play_badge = 2131230972;
        public static int ic_qr = 2131230973;
        public static int ic_save = 2131230974;
        public static int ic_search = 2131230975;
        public static int ic_settings = 2131230977;
        public static int ic_settings_btn = 2131230978;
        public static int ic_settings_dark = 2131230979;
        public static int ic_watch = 2131230980;

        private drawable() {
        }
    }

    public static final class id {
        public static int bandLeft = 2131361874;
        public static int bandRight = 2131361875;
        public static int bottomBar = 2131361882;
        public static int btnAll = 2131361884;
        public static int btnBack = 2131361885;
        public static int btnDel = 2131361886;
        public static int btnDiscover = 2131361887;
        public static int btnExit = 2131361888;
        public static int btnFiles = 2131361889;
        public static int btnRec = 2131361890;
        public static int btnSave = 2131361891;
        public static int btnSettings = 2131361892;
        public static int cbSel = 2131361896;
        public static int chkBurn = 2131361906;
        public static int chkCos = 2131361907;
        public static int dot = 2131361946;
        public static int edtCode = 2131361960;
        public static int edtDevice = 2131361961;
        public static int edtPwd = 2131361962;
        public static int empty = 2131361965;
        public static int line1 = 2131362077;
        public static int line2 = 2131362078;
        public static int list = 2131362081;
        public static int llMatchInfo = 2131362084;
        public static int mainRow = 2131362086;
        public static int preview = 2131362196;
        public static int previewFrame = 2131362197;
        public static int rbModeRecord = 2131362202;
        public static int rbModeSemi = 2131362203;
        public static int rgMode = 2131362207;
        public static int spinnerCourt = 2131362251;
        public static int statusBox = 2131362267;
        public static int topBar = 2131362311;
        public static int tvMeta = 2131362325;
        public static int tvName = 2131362326;
        public static int txtCount = 2131362327;
        public static int txtMatch = 2131362328;
        public static int txtMatchPlayers = 2131362329;
        public static int txtMatchScore = 2131362330;
        public static int txtMatchTitle = 2131362331;
        public static int txtNextGame = 2131362332;
        public static int txtScore = 2131362333;
        public static int txtSel = 2131362334;
        public static int txtStat = 2131362335;
        public static int txtState = 2131362336;
        public static int txtStatus = 2131362337;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_settings = 2131558429;
        public static int activity_video_list = 2131558430;
        public static int item_found_match = 2131558459;
        public static int item_spinner_court = 2131558460;
        public static int item_video = 2131558461;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int back = 2131886111;
        public static int cancel = 2131886125;
        public static int clear_all = 2131886129;
        public static int delete = 2131886132;
        public static int delete_hint = 2131886133;
        public static int delete_many_title = 2131886134;
        public static int delete_multi_hint = 2131886135;
        public static int delete_one = 2131886136;
        public static int deleted_n = 2131886137;
        public static int deleting = 2131886138;
        public static int empty_media = 2131886139;
        public static int fill_off = 2131886197;
        public static int fill_on = 2131886198;
        public static int filter_all = 2131886199;
        public static int filter_photo = 2131886200;
        public static int filter_video = 2131886201;
        public static int gallery = 2131886202;
        public static int idle = 2131886205;
        public static int last_rec = 2131886207;
        public static int nothing_selected = 2131886317;
        public static int open = 2131886318;
        public static int pc_addr = 2131886324;
        public static int photo = 2131886325;
        public static int recording = 2131886326;
        public static int report = 2131886327;
        public static int rotate = 2131886328;
        public static int select = 2131886333;
        public static int select_all = 2131886334;
        public static int select_none = 2131886335;
        public static int selected_count = 2131886336;
        public static int settings = 2131886337;
        public static int start = 2131886340;
        public static int stop = 2131886342;
        public static int upload_all_confirm = 2131886343;
        public static int upload_gallery_confirm = 2131886344;
        public static int upload_pc_addr_hint = 2131886345;
        public static int upload_pc_addr_saved = 2131886346;
        public static int upload_pc_addr_title = 2131886347;
        public static int upload_pc_confirm = 2131886348;
        public static int upload_pc_empty = 2131886349;
        public static int upload_pc_fail = 2131886350;
        public static int upload_pc_finding = 2131886351;
        public static int upload_pc_noaddr = 2131886352;
        public static int upload_pc_notfound = 2131886353;
        public static int upload_pc_progress = 2131886354;
        public static int upload_pc_success = 2131886355;
        public static int upload_to_pc = 2131886356;
        public static int videos = 2131886357;

        private string() {
        }
    }

    public static final class style {
        public static int Chip = 2131951906;
        public static int DialogButton = 2131951907;
        public static int SectionLabel = 2131951991;
        public static int Theme_MultiCam = 2131952284;
        public static int Theme_MultiCam_Dialog = 2131952285;
        public static int Theme_MultiCam_LightField = 2131952286;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {
        }
    }
}
