package com.torbetec.android.ble;

public final class R {
    public static final class anim {
        public static final int com_mixpanel_android_fade_in = 0x7f04000c;
        public static final int com_mixpanel_android_fade_out = 0x7f04000d;
        public static final int com_mixpanel_android_slide_down = 0x7f04000e;
    }
    public static final class attr {
        public static final int circleOffsetHorizontal = 0x7f0100ef;
        public static final int circleOffsetVertical = 0x7f0100ee;
        public static final int circleRadius = 0x7f0100ec;
        public static final int maskColor = 0x7f0100ed;
        public static final int squareBottom = 0x7f0100ea;
        public static final int squareLeft = 0x7f0100e7;
        public static final int squareMaskColor = 0x7f0100eb;
        public static final int squareRight = 0x7f0100e8;
        public static final int squareTop = 0x7f0100e9;
    }
    public static final class color {
        public static final int com_mixpanel_android_selected = 0x7f0e002f;
    }
    public static final class drawable {
        public static final int com_mixpanel_android_arrowleft = 0x7f02008e;
        public static final int com_mixpanel_android_arrowleft_faded = 0x7f02008f;
        public static final int com_mixpanel_android_arrowleft_insets = 0x7f020090;
        public static final int com_mixpanel_android_arrowleft_states = 0x7f020091;
        public static final int com_mixpanel_android_arrowright = 0x7f020092;
        public static final int com_mixpanel_android_arrowright_faded = 0x7f020093;
        public static final int com_mixpanel_android_arrowright_insets = 0x7f020094;
        public static final int com_mixpanel_android_arrowright_states = 0x7f020095;
        public static final int com_mixpanel_android_checkmark = 0x7f020096;
        public static final int com_mixpanel_android_checkmark_states = 0x7f020097;
        public static final int com_mixpanel_android_choice_first_states = 0x7f020098;
        public static final int com_mixpanel_android_choice_last_states = 0x7f020099;
        public static final int com_mixpanel_android_choice_middle_states = 0x7f02009a;
        public static final int com_mixpanel_android_close = 0x7f02009b;
        public static final int com_mixpanel_android_cta_button = 0x7f02009c;
        public static final int com_mixpanel_android_cta_button_highlight = 0x7f02009d;
        public static final int com_mixpanel_android_ic_bell = 0x7f02009e;
        public static final int com_mixpanel_android_ic_clipboard_checkmark = 0x7f02009f;
        public static final int com_mixpanel_android_ic_coin = 0x7f0200a0;
        public static final int com_mixpanel_android_ic_flag = 0x7f0200a1;
        public static final int com_mixpanel_android_ic_gear = 0x7f0200a2;
        public static final int com_mixpanel_android_ic_inbox = 0x7f0200a3;
        public static final int com_mixpanel_android_ic_megaphone = 0x7f0200a4;
        public static final int com_mixpanel_android_ic_phone = 0x7f0200a5;
        public static final int com_mixpanel_android_ic_rocket = 0x7f0200a6;
        public static final int com_mixpanel_android_ic_sale_tag = 0x7f0200a7;
        public static final int com_mixpanel_android_ic_sync = 0x7f0200a8;
        public static final int com_mixpanel_android_ic_trophy = 0x7f0200a9;
        public static final int com_mixpanel_android_ic_vip = 0x7f0200aa;
        public static final int com_mixpanel_android_ic_warning = 0x7f0200ab;
        public static final int com_mixpanel_android_logo = 0x7f0200ac;
        public static final int com_mixpanel_android_nocolor_list = 0x7f0200ad;
        public static final int com_mixpanel_android_rounded_bottom = 0x7f0200ae;
        public static final int com_mixpanel_android_rounded_bottom_selected = 0x7f0200af;
        public static final int com_mixpanel_android_rounded_top = 0x7f0200b0;
        public static final int com_mixpanel_android_rounded_top_selected = 0x7f0200b1;
        public static final int com_mixpanel_android_square = 0x7f0200b2;
        public static final int com_mixpanel_android_square_dropshadow = 0x7f0200b3;
        public static final int com_mixpanel_android_square_nodropshadow = 0x7f0200b4;
        public static final int com_mixpanel_android_square_selected = 0x7f0200b5;
        public static final int com_mixpanel_android_text_answer_border = 0x7f0200b6;
    }
    public static final class id {
        public static final int com_mixpanel_android_activity_survey_id = 0x7f0f00f8;
        public static final int com_mixpanel_android_button_exit = 0x7f0f00fd;
        public static final int com_mixpanel_android_button_exit_wrapper = 0x7f0f00f2;
        public static final int com_mixpanel_android_button_next = 0x7f0f00fb;
        public static final int com_mixpanel_android_button_previous = 0x7f0f00f9;
        public static final int com_mixpanel_android_multiple_choice_answer_text = 0x7f0f00fe;
        public static final int com_mixpanel_android_notification_bottom_wrapper = 0x7f0f00f3;
        public static final int com_mixpanel_android_notification_button = 0x7f0f00f6;
        public static final int com_mixpanel_android_notification_gradient = 0x7f0f00f1;
        public static final int com_mixpanel_android_notification_image = 0x7f0f00f7;
        public static final int com_mixpanel_android_notification_subtext = 0x7f0f00f5;
        public static final int com_mixpanel_android_notification_title = 0x7f0f00f4;
        public static final int com_mixpanel_android_progress_text = 0x7f0f00fa;
        public static final int com_mixpanel_android_question_card_holder = 0x7f0f00fc;
    }
    public static final class layout {
        public static final int com_mixpanel_android_activity_notification_full = 0x7f030038;
        public static final int com_mixpanel_android_activity_notification_mini = 0x7f030039;
        public static final int com_mixpanel_android_activity_survey = 0x7f03003a;
        public static final int com_mixpanel_android_first_choice_answer = 0x7f03003b;
        public static final int com_mixpanel_android_last_choice_answer = 0x7f03003c;
        public static final int com_mixpanel_android_middle_choice_answer = 0x7f03003d;
        public static final int com_mixpanel_android_question_card = 0x7f03003e;
    }
    public static final class string {
        public static final int com_mixpanel_android_close = 0x7f07031d;
        public static final int com_mixpanel_android_done = 0x7f07031e;
        public static final int com_mixpanel_android_exit = 0x7f07031f;
        public static final int com_mixpanel_android_logo = 0x7f070320;
        public static final int com_mixpanel_android_next = 0x7f070321;
        public static final int com_mixpanel_android_notification_image = 0x7f070322;
        public static final int com_mixpanel_android_previous = 0x7f070323;
    }
    public static final class style {
        public static final int com_mixpanel_android_SurveyActivityAnimation = 0x7f0c0235;
        public static final int com_mixpanel_android_SurveyActivityTheme = 0x7f0c001d;
    }
    public static final class styleable {
        public static final int[] MaskCustomSquareView = {0x7f0100e7, 0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb};
        public static final int MaskCustomSquareView_squareBottom = 3;
        public static final int MaskCustomSquareView_squareLeft = 0;
        public static final int MaskCustomSquareView_squareMaskColor = 4;
        public static final int MaskCustomSquareView_squareRight = 1;
        public static final int MaskCustomSquareView_squareTop = 2;
        public static final int[] MaskCustomView = {0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef};
        public static final int MaskCustomView_circleOffsetHorizontal = 3;
        public static final int MaskCustomView_circleOffsetVertical = 2;
        public static final int MaskCustomView_circleRadius = 0;
        public static final int MaskCustomView_maskColor = 1;
    }
}
