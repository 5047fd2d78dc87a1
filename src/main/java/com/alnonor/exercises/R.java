package com.alnonor.exercises;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int white = 0x7f02000e;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int settings_back = 0x7f090059;
        public static int settings_open = 0x7f09005f;
        public static int settings_title = 0x7f090060;
        public static int settings_check_updates = 0x7f09005c;
        public static int settings_movement_guide = 0x7f09005d;
        public static int settings_movement_guide_subtitle = 0x7f09005e;
        public static int settings_brand_name = 0x7f09005a;
        public static int settings_brand_tagline = 0x7f09005b;
        public static int settings_version_format = 0x7f090061;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_exercises_list = 0x7f040009;
        public static int ic_exercises_refresh = 0x7f04000c;
        public static int ic_exercises_music = 0x7f04000a;
        public static int ic_exercises_pause = 0x7f04000b;
        public static int ic_exercises_check = 0x7f040007;
        public static int ic_exercises_chevron = 0x7f040008;
        public static int ic_exercises_back = 0x7f040006;
        public static int ic_exercises_settings = 0x7f04000d;
        public static int ic_launcher_background = 0x7f04000e;
        public static int ic_launcher_foreground = 0x7f04000f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_art = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Exercises = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0002;

        private xml() {
        }
    }
}
