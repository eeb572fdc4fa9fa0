package io.github.minonia.jadecocoon;

public final class R {
    private R() { }
    public static final class drawable {
        private drawable() { }
        public static int ic_cocoon = 2131165277;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() { }
        public static int DiscTheme = 2131624097;
        public static int GameTheme = 2131624098;
    }

    public static final class color {
        private color() { }
        public static int icon_back = 2131034165;
    }

}
