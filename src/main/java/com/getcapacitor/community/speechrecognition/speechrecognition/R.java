package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {

    private R() {}

    public static final class id {

        public static int webview = 2131296470;

        private id() {}
    }

    public static final class layout {

        public static int bridge_layout_main = 2131492893;

        private layout() {}
    }

    public static final class string {

        public static int my_string = 2131689556;

        private string() {}
    }
}
