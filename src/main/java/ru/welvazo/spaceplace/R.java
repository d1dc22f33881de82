package ru.welvazo.spaceplace;

public final class R {
    public static final class drawable {
        public static final int donation_qr = 0x7f010000;
        public static final int space_donut = 0x7f010001;
        public static final int spaceplace = 0x7f010002;
    }
}
