package app.renvatia.tablet;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int tablet_np_landscape_01 = 2131231981;
        public static int tablet_np_landscape_02 = 2131231982;
        public static int tablet_np_landscape_03 = 2131231983;
        public static int tablet_np_landscape_04 = 2131231984;
        public static int tablet_np_landscape_05 = 2131231985;
        public static int tablet_np_landscape_06 = 2131231986;
        public static int tablet_np_landscape_07 = 2131231987;
        public static int tablet_np_landscape_08 = 2131231988;
        public static int tablet_np_landscape_09 = 2131231989;
        public static int tablet_np_landscape_10 = 2131231990;
        public static int tablet_np_portrait_01 = 2131231991;
        public static int tablet_np_portrait_02 = 2131231992;
        public static int tablet_np_portrait_03 = 2131231993;
        public static int tablet_np_portrait_04 = 2131231994;
        public static int tablet_np_portrait_05 = 2131231995;
        public static int tablet_np_portrait_06 = 2131231996;
        public static int tablet_np_portrait_07 = 2131231997;
        public static int tablet_np_portrait_08 = 2131231998;
        public static int tablet_np_portrait_09 = 2131231999;
        public static int tablet_np_portrait_10 = 2131232000;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131820703;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017153;
        public static int shortcuts = 2132017156;
        public static int widget_today = 2132017157;

        private xml() {
        }
    }
}
