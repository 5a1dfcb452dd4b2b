package pau.misscall;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
    };
    public static final class array {
        public static final int duration_labels=0x7f080000;
        public static final int duration_values=0x7f080001;
    };
    public static final class attr {
    };
    public static final class color {
        /**  Color background button normalcall 
         */
        public static final int normalcall_button=0x7f090000;
    };
    public static final class drawable {
        public static final int ic_dialog_misscall=0x7f020000;
        public static final int ic_launcher_misscall=0x7f020001;
    };
    public static final class id {
        public static final int buttonMiss=0x7f0a0001;
        public static final int buttonNormal=0x7f0a0002;
        public static final int buttons=0x7f0a0000;
        public static final int header=0x7f0a0003;
    };
    public static final class layout {
        public static final int main=0x7f030000;
    };
    public static final class plurals {
        public static final int seconds=0x7f070000;
    };
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int normalcall=0x7f060001;
        public static final int second=0x7f060002;
        public static final int seconds=0x7f060003;
        public static final int enabled_turn_on=0x7f060004;
        public static final int enabled_turn_off=0x7f060005;
        public static final int wait_timeout_title=0x7f060006;
        public static final int wait_timeout_summary=0x7f060007;
        public static final int call_duration_title=0x7f060008;
        public static final int lock_label=0x7f060009;
        public static final int lock_desc=0x7f06000a;
        public static final int lock_screen_title=0x7f06000b;
        public static final int lock_screen_turn_on=0x7f06000c;
        public static final int lock_screen_turn_off=0x7f06000d;
        public static final int vibration_title=0x7f06000e;
        public static final int vibration_turn_on=0x7f06000f;
        public static final int vibration_turn_off=0x7f060010;
    };
    public static final class xml {
        public static final int device_admin_lock=0x7f050000;
        public static final int preferences=0x7f050001;
    };
}
