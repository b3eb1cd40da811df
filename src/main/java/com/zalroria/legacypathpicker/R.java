package com.zalroria.legacypathpicker;

/**
 * Resource IDs owned by LegacyPathPicker.
 */
public final class R {
    private R() {
        // Prevent instantiation.
    }

    public static final class layout {
        public static int lpp_activity_picker = 2131492957;

        private layout() {
        }
    }

    public static final class id {
        public static int lpp_app_settings = 2131296549;
        public static int lpp_create_folder = 2131296550;
        public static int lpp_entries = 2131296551;
        public static int lpp_exit = 2131296552;
        public static int lpp_locations = 2131296553;
        public static int lpp_open_path = 2131296554;
        public static int lpp_path = 2131296555;
        public static int lpp_permission_notice = 2131296556;
        public static int lpp_select = 2131296557;
        public static int lpp_status = 2131296558;
        public static int lpp_up = 2131296559;

        private id() {
        }
    }

    public static final class string {
        public static int lpp_cancel = 2131886367;
        public static int lpp_create = 2131886368;
        public static int lpp_create_folder = 2131886369;
        public static int lpp_creating_folder = 2131886370;
        public static int lpp_exit = 2131886371;
        public static int lpp_folder_create_failed = 2131886372;
        public static int lpp_folder_created = 2131886373;
        public static int lpp_folder_exists = 2131886374;
        public static int lpp_folder_name = 2131886375;
        public static int lpp_folder_name_invalid = 2131886376;
        public static int lpp_folder_readonly = 2131886377;
        public static int lpp_go_up = 2131886378;
        public static int lpp_open = 2131886379;
        public static int lpp_select_folder = 2131886380;
        public static int lpp_storage_app_settings = 2131886381;
        public static int lpp_storage_empty_folder = 2131886382;
        public static int lpp_storage_file_unreadable = 2131886383;
        public static int lpp_storage_folder_unreadable = 2131886384;
        public static int lpp_storage_loading = 2131886385;
        public static int lpp_storage_locations = 2131886386;
        public static int lpp_storage_open_path = 2131886387;
        public static int lpp_storage_permission_required = 2131886388;
        public static int lpp_storage_write_required = 2131886389;

        private string() {
        }
    }

    public static final class drawable {
        public static int outline_check = 2131230978;
        public static int outline_chevron_backward = 2131230979;
        public static int outline_create_new_folder = 2131230982;
        public static int outline_drive_folder_upload = 2131230985;
        public static int outline_folder_copy = 2131230986;
        public static int outline_sd = 2131230989;

        private drawable() {
        }
    }
}
