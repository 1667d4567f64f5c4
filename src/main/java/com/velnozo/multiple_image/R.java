package com.velnozo.multiple_image;

public final class R {
    private R() {}

    public static final class attr {
        public static final int addDrawable = 0x7f030025;
        public static final int deleteDrawable = 0x7f03013b;
        public static final int editable = 0x7f030162;
        public static final int imageLayoutMode = 0x7f0301e9;
        public static final int max = 0x7f0302a5;
        public static final int ratio = 0x7f03031c;
        public static final int space = 0x7f03037b;
        public static final int span = 0x7f03037c;

        private attr() {}
    }
    public static final class drawable {
        public static final int ic_multiple_image_view_add = 0x7f0700b6;
        public static final int ic_multiple_image_view_delete = 0x7f0700b7;

        private drawable() {}
    }
    public static final class id {
        public static final int DYNAMIC = 0x7f080004;
        public static final int STATIC = 0x7f08000c;

        private id() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a MultiPictureView.
         */
        public static final int[] MultiPictureView={
            0x7f030025, 0x7f03013b, 0x7f030162, 0x7f0301e9,
            0x7f0302a5, 0x7f03031c, 0x7f03037b, 0x7f03037c
        };
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#addDrawable}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:addDrawable
        */
        public static final int MultiPictureView_addDrawable = 0;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#deleteDrawable}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:deleteDrawable
        */
        public static final int MultiPictureView_deleteDrawable = 1;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#editable}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:editable
        */
        public static final int MultiPictureView_editable = 2;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#imageLayoutMode}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:imageLayoutMode
        */
        public static final int MultiPictureView_imageLayoutMode = 3;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#max}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:max
        */
        public static final int MultiPictureView_max = 4;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#ratio}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:ratio
        */
        public static final int MultiPictureView_ratio = 5;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#space}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:space
        */
        public static final int MultiPictureView_space = 6;
        /**
          <p>This symbol is the offset where the {@link com.velnozo.multiple_image.R.attr#span}
          attribute's value can be found in the {@link #MultiPictureView} array.
          @attr name com.velnozo.multiple_image:span
        */
        public static final int MultiPictureView_span = 7;

        private styleable() {}
    };
}
