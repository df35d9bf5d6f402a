package be.renritra.ion;

public final class R {
    public static final class anim {
        public static final int rotate_left_1 = 2130771984;
    }

    public static final class raw {
        public static final int ionicons = 2131558400;
    }

    public static final class styleable {
        // IconView Attributes
        public static final int icon_name = 0;
        public static final int[] icon = new int[]{2130968793};
    }
}
