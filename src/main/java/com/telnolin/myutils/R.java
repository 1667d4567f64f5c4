package com.telnolin.myutils;

public final class R {
    private R() {}

    public static final class attr {
        public static final int isBright = 0x7f0301f4;
        public static final int title = 0x7f030424;
        public static final int titleTextSize = 0x7f030431;

        private attr() {}
    }
    public static final class drawable {
        public static final int ic_white_1 = 0x7f0700c1;
        public static final int shape_base_no = 0x7f070106;
        public static final int shape_base_yes = 0x7f070107;
        public static final int shape_bg_dialog_myutils = 0x7f070108;
        public static final int shape_round_white = 0x7f07011b;

        private drawable() {}
    }
    public static final class id {
        public static final int actionBarView = 0x7f080035;
        public static final int agreementContent = 0x7f08004b;
        public static final int agreementTitle = 0x7f08004d;
        public static final int dialogMsg = 0x7f0800f1;
        public static final int goBack = 0x7f080168;
        public static final int ll_guide_detail_loading = 0x7f0801c9;
        public static final int no = 0x7f080216;
        public static final int scrollView = 0x7f0802ac;
        public static final int titleText = 0x7f08034f;
        public static final int yes = 0x7f08038b;

        private id() {}
    }
    public static final class layout {
        public static final int activity_agreement_content = 0x7f0b001d;
        public static final int dialog_agreement_new = 0x7f0b0055;
        public static final int dialog_loading_myutils = 0x7f0b0063;
        public static final int item_action_bar2_myutils = 0x7f0b0078;
        public static final int item_action_bar_myutils = 0x7f0b0079;
        public static final int item_action_bar_no_padding_myutils = 0x7f0b007a;

        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_back_myutils = 0x7f0d000f;

        private mipmap() {}
    }
    public static final class string {
        public static final int userAgreement = 0x7f0f0096;

        private string() {}
    }
    public static final class styleable {
        public static final int[] ActionBar={
            0x7f03003d, 0x7f030044, 0x7f030045, 0x7f030102,
            0x7f030103, 0x7f030104, 0x7f030105, 0x7f030106,
            0x7f030107, 0x7f030130, 0x7f030142, 0x7f030143,
            0x7f030163, 0x7f0301cd, 0x7f0301d4, 0x7f0301da,
            0x7f0301db, 0x7f0301df, 0x7f0301ec, 0x7f0301f4,
            0x7f030204, 0x7f030278, 0x7f0302dd, 0x7f03030b,
            0x7f030312, 0x7f030313, 0x7f0303b0, 0x7f0303b4,
            0x7f030424, 0x7f030431, 0x7f030432
        };
        public static final int ActionBar_background = 0;
        public static final int ActionBar_backgroundSplit = 1;
        public static final int ActionBar_backgroundStacked = 2;
        public static final int ActionBar_contentInsetEnd = 3;
        public static final int ActionBar_contentInsetEndWithActions = 4;
        public static final int ActionBar_contentInsetLeft = 5;
        public static final int ActionBar_contentInsetRight = 6;
        public static final int ActionBar_contentInsetStart = 7;
        public static final int ActionBar_contentInsetStartWithNavigation = 8;
        public static final int ActionBar_customNavigationLayout = 9;
        public static final int ActionBar_displayOptions = 10;
        public static final int ActionBar_divider = 11;
        public static final int ActionBar_elevation = 12;
        public static final int ActionBar_height = 13;
        public static final int ActionBar_hideOnContentScroll = 14;
        public static final int ActionBar_homeAsUpIndicator = 15;
        public static final int ActionBar_homeLayout = 16;
        public static final int ActionBar_icon = 17;
        public static final int ActionBar_indeterminateProgressStyle = 18;
        /**
          <p>This symbol is the offset where the {@link com.telnolin.myutils.R.attr#isBright}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.telnolin.myutils:isBright
        */
        public static final int ActionBar_isBright = 19;
        public static final int ActionBar_itemPadding = 20;
        public static final int ActionBar_logo = 21;
        public static final int ActionBar_navigationMode = 22;
        public static final int ActionBar_popupTheme = 23;
        public static final int ActionBar_progressBarPadding = 24;
        public static final int ActionBar_progressBarStyle = 25;
        public static final int ActionBar_subtitle = 26;
        public static final int ActionBar_subtitleTextStyle = 27;
        /**
          <p>This symbol is the offset where the {@link com.telnolin.myutils.R.attr#title}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.telnolin.myutils:title
        */
        public static final int ActionBar_title = 28;
        /**
          <p>This symbol is the offset where the {@link com.telnolin.myutils.R.attr#titleTextSize}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.telnolin.myutils:titleTextSize
        */
        public static final int ActionBar_titleTextSize = 29;
        public static final int ActionBar_titleTextStyle = 30;

        private styleable() {}
    };
    public static final class xml {
        public static final int my_utils_file_paths = 0x7f120002;

        private xml() {}
    }
}
