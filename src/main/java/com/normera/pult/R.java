package com.normera.pult;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int Background=0x7f060000;
        public static final int CommonText=0x7f060001;
        public static final int active_indicator=0x7f06000c;
        public static final int focused_button_gradient_end=0x7f060005;
        public static final int focused_button_gradient_start=0x7f060004;
        public static final int green_signal=0x7f060009;
        public static final int normal_button_gradient_end=0x7f060003;
        public static final int normal_button_gradient_start=0x7f060002;
        public static final int passive_indicator=0x7f06000d;
        public static final int pressed_button_gradient_end=0x7f060007;
        public static final int pressed_button_gradient_start=0x7f060006;
        public static final int pressed_button_stroke=0x7f060008;
        public static final int red_signal=0x7f06000b;
        public static final int yellow_signal=0x7f06000a;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int button_text=0x7f070002;
        public static final int weight_text=0x7f070003;
    }
    public static final class drawable {
        public static final int hbutton=0x7f020000;
        public static final int hbutton_focused=0x7f020001;
        public static final int hbutton_normal=0x7f020002;
        public static final int hbutton_pressed=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int texture=0x7f020005;
        public static final int texture2=0x7f020006;
    }
    public static final class id {
        public static final int Button01=0x7f0b0007;
        public static final int Button02=0x7f0b0006;
        public static final int Button03=0x7f0b0009;
        public static final int action_settings=0x7f0b000a;
        public static final int button1=0x7f0b0008;
        public static final int textView1=0x7f0b0004;
        public static final int textView2=0x7f0b0005;
        public static final int textView3=0x7f0b0000;
        public static final int textView5=0x7f0b0001;
        public static final int textView6=0x7f0b0002;
        public static final int textView7=0x7f0b0003;
    }
    public static final class layout {
        public static final int activity_pult=0x7f030000;
    }
    public static final class menu {
        public static final int pult=0x7f0a0000;
        public static final int settings=0x7f0a0001;
    }
    public static final class raw {
        public static final int siren=0x7f050000;
    }
    public static final class string {
        public static final int action_settings=0x7f080001;
        public static final int app_name=0x7f080000;
        public static final int brutto=0x7f080006;
        public static final int brutto_netto_button=0x7f08000b;
        public static final int control=0x7f080008;
        public static final int kg=0x7f080009;
        public static final int menu_button=0x7f08000d;
        public static final int menu_button_settings_key=0x7f080010;
        public static final int menu_button_settings_summary=0x7f080012;
        public static final int menu_button_settings_title=0x7f080011;
        public static final int name_settings_default=0x7f080004;
        public static final int name_settings_key=0x7f080003;
        public static final int name_settings_summary=0x7f08000f;
        public static final int name_settings_title=0x7f08000e;
        public static final int netto=0x7f080007;
        public static final int server_port=0x7f080005;
        public static final int server_settings_default=0x7f080014;
        public static final int server_settings_key=0x7f080013;
        public static final int server_settings_summary=0x7f080016;
        public static final int server_settings_title=0x7f080015;
        public static final int tare_button=0x7f08000c;
        public static final int title_activity_settings=0x7f080002;
        public static final int zero_button=0x7f08000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int MyTheme=0x7f090002;
        public static final int MyThemeButton=0x7f090003;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
