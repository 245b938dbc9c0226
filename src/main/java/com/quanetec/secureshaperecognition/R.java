package com.quanetec.secureshaperecognition;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int filter_Image_during_resize=0x7f040000;
    }
    public static final class color {
        public static final int background_color=0x7f050000;
        public static final int red=0x7f050003;
        public static final int stroke_color=0x7f050001;
        public static final int white=0x7f050002;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int buttonClear=0x7f0a0004;
        public static final int buttonOptions=0x7f0a0001;
        public static final int buttonQuery=0x7f0a0005;
        public static final int confirmationDialogImage=0x7f0a0008;
        public static final int dialogConfirmation=0x7f0a0007;
        public static final int dialogConfirmationButtonCancel=0x7f0a000a;
        public static final int dialogConfirmationButtonOk=0x7f0a0009;
        public static final int dialogImageReponse=0x7f0a0012;
        public static final int dialogOptions=0x7f0a000b;
        public static final int dialogOptionsBrushSizeSeekBar=0x7f0a000e;
        public static final int dialogOptionsBrushSizeText=0x7f0a000d;
        public static final int dialogOptionsButtonOk=0x7f0a0011;
        public static final int dialogOptionsButtonPopulateDb=0x7f0a0010;
        public static final int dialogOptionsPin=0x7f0a000c;
        public static final int dialogOptionsPlayAnimation=0x7f0a000f;
        public static final int dialogResponseButtonOk=0x7f0a0014;
        public static final int drawView=0x7f0a0006;
        public static final int image=0x7f0a0013;
        public static final int mainPinLabel=0x7f0a0002;
        public static final int mainPinView=0x7f0a0003;
        public static final int mainScreen=0x7f0a0000;
        public static final int menu_settings=0x7f0a0015;
    }
    public static final class integer {
        public static final int encrypted_image_height=0x7f060008;
        public static final int encrypted_image_width=0x7f060007;
        public static final int image_height=0x7f060004;
        public static final int image_rotation_angle=0x7f060001;
        public static final int image_width=0x7f060003;
        public static final int response_buffer_length=0x7f060000;
        public static final int response_image_height=0x7f060006;
        public static final int response_image_width=0x7f060005;
        public static final int strenghten_shape_rounds=0x7f060002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_confirmation=0x7f030001;
        public static final int dialog_options=0x7f030002;
        public static final int dialog_response=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int brush_size=0x7f07000d;
        public static final int cancel=0x7f070006;
        public static final int clear=0x7f070009;
        public static final int confirmation_send=0x7f070011;
        public static final int decrypt=0x7f07000b;
        public static final int default_pin=0x7f07000f;
        public static final int image_response=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int ok=0x7f070005;
        public static final int options=0x7f070008;
        public static final int pin=0x7f07000e;
        public static final int play_animation=0x7f070010;
        public static final int populate_db=0x7f07000c;
        public static final int query=0x7f07000a;
        public static final int save=0x7f070007;
        public static final int sever_url=0x7f070012;
        public static final int title_activity_main=0x7f070003;
        public static final int title_query_response=0x7f070004;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
}
