package com.bh.alignment.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int dalsavel_view=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bravo=0x7f040000;
        public static final int fail=0x7f040001;
        public static final int line=0x7f040002;
        public static final int menu=0x7f040003;
        public static final int o=0x7f040004;
        public static final int x=0x7f040005;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int BaseTheme=0x7f060000;
    }
}
