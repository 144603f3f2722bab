package com.torbetec.android.core;

/**
 * R file for sdk
 */
public final class R {

	public static final class styleable {

		public static final int MaskCustomSquareView_squareLeft = 0;
		public static final int MaskCustomSquareView_squareRight = 1;
		public static final int MaskCustomSquareView_squareTop = 2;
		public static final int MaskCustomSquareView_squareBottom = 3;
		public static final int MaskCustomSquareView_squareMaskColor = 4;
		public static final int[] MaskCustomSquareView = { 0x7f0100e7,
                0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb };

		public static final int MaskCustomView_circleRadius = 0;
		public static final int MaskCustomView_maskColor = 1;
        public static final int MaskCustomView_circleOffsetVertical = 2;
		public static final int MaskCustomView_circleOffsetHorizontal = 3;
		public static final int[] MaskCustomView = { 0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef};
    }

	public static final class attr {

        public static final int maskColor = 0x7f0100ed;
        public static final int circleRadius = 0x7f0100ec;
		public static final int circleOffsetVertical = 0x7f0100ee;
		public static final int circleOffsetHorizontal = 0x7f0100ef;
		public static final int squareBottom = 0x7f0100ea;
		public static final int squareLeft = 0x7f0100e7;
		public static final int squareMaskColor = 0x7f0100eb;
		public static final int squareRight = 0x7f0100e8;
		public static final int squareTop = 0x7f0100e9;
	}
}
