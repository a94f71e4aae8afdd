package jp.calvetia.activities;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02001a;
    }
    public static final class id {
        public static final int action_settings=0x7f080019;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f0a0001;
    }
    public static final class string {
        public static final int action_settings=0x7f050004;
        public static final int already_bought_in_the_past=0x7f050011;
        public static final int app_name=0x7f050000;
        public static final int appmart_connection_not_possible=0x7f050008;
        public static final int appmart_connection_success=0x7f050007;
        public static final int button2_value=0x7f050003;
        public static final int button_value=0x7f050002;
        public static final int check_previous_managed_status=0x7f05000f;
        public static final int check_previous_managed_status_button=0x7f050010;
        public static final int data_encryption_failed=0x7f05000e;
        public static final int exception_occured=0x7f05000a;
        public static final int hello_world=0x7f050001;
        public static final int never_bought=0x7f050012;
        public static final int no_appmart_installed=0x7f050006;
        public static final int settlement_confirmed=0x7f05000d;
        public static final int settlement_not_confirmed=0x7f05000b;
        public static final int start_information_handle=0x7f05000c;
        public static final int success=0x7f050005;
        public static final int wrong_parameters=0x7f050009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
