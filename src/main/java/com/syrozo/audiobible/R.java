package com.syrozo.audiobible;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launch_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EnYanLibrary = 0x7f09000e;

        private style() {
        }
    }
}
