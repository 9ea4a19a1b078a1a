package com.valleria.calendar;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int factory_angry = 0x7f020000;
        public static int factory_cat_rest = 0x7f020001;
        public static int factory_cat_work = 0x7f020002;
        public static int factory_closed = 0x7f020003;
        public static int factory_rebel = 0x7f020004;
        public static int factory_worship = 0x7f020005;
        public static int ic_app = 0x7f020006;
        public static int ic_launcher_foreground = 0x7f020007;
        public static int ic_notification = 0x7f020008;
        public static int widget_bg = 0x7f020009;
        public static int widget_bg_dark = 0x7f02000a;
        public static int widget_clock_dark = 0x7f02000b;
        public static int widget_clock_light = 0x7f02000c;
    }

    public static final class id {
        private id() {
        }

        public static int widget_alarm = 0x7f030000;
        public static int widget_art = 0x7f030001;
        public static int widget_brigade = 0x7f030002;
        public static int widget_content = 0x7f030003;
        public static int widget_divider = 0x7f030004;
        public static int widget_root = 0x7f030005;
        public static int widget_sample = 0x7f030006;
        public static int widget_today_row = 0x7f030007;
        public static int widget_today_status = 0x7f030008;
        public static int widget_tomorrow_label = 0x7f030009;
        public static int widget_tomorrow_row = 0x7f03000a;
        public static int widget_tomorrow_status = 0x7f03000b;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_shifts = 0x7f040000;
        public static int widget_shifts_v3 = 0x7f040001;
        public static int widget_shifts_v4 = 0x7f040002;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f060000;
    }

    public static final class xml {
        private xml() {
        }

        public static int shift_widget_info = 0x7f070000;
    }
}
