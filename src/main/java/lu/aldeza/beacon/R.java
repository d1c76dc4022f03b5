package lu.aldeza.beacon;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int holo_blue_bright = 2130968641;
        public static final int holo_blue_dark = 2130968642;
        public static final int holo_blue_light = 2130968643;
        public static final int holo_gray_bright = 2130968644;
        public static final int holo_gray_light = 2130968645;
        public static final int holo_green_dark = 2130968646;
        public static final int holo_green_light = 2130968647;
        public static final int holo_orange_dark = 2130968648;
        public static final int holo_orange_light = 2130968649;
        public static final int holo_purple = 2130968650;
        public static final int holo_red_dark = 2130968651;
        public static final int holo_red_light = 2130968652;

        private color() {
        }
    }
}
