package uni.UNI8DEFE0E;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated
 * from the resource data.  It should not be
 * modified by hand.
 */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon=0x7f0800d3;
        public static int splash=0x7f08011c;
        public static int splash_for_android11=0x7f08011d;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f10001c;
    }
    public static final class style {
        private style() {}

        public static int DCloudActivityTheme=0x7f1100a4;
        public static int DCloudActivityWithSPlashTheme=0x7f1100a5;
        public static int DCloudSplashTheme=0x7f1100a6;
        public static int DCloudTranslucentTheme=0x7f1100a9;
    }
}
