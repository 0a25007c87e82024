package ru.jalladex.passlast;

/**
 * Resource ID constants for the PassLast app.
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int autofill_dataset = 0x7f070000;

        private layout() {}
    }

    public static final class id {
        public static int autofill_subtitle = 0x7f050028;
        public static int autofill_title = 0x7f050029;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int autofill_service_label = 0x7f080003;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class xml {
        public static int autofill_service = 0x7f0b0000;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Passlast = 0x7f09000a;

        private style() {}
    }

    public static final class color {
        public static int passlast_background = 0x7f020006;

        private color() {}
    }
}
