package me.dm7.barcodescanner.zxing;

public final class R {
	public static final class attr {
		public static final int borderAlpha = 2130903100;
		public static final int borderColor = 2130903101;
		public static final int borderLength = 2130903102;
		public static final int borderWidth = 2130903103;
		public static final int cornerRadius = 2130903152;
		public static final int finderOffset = 2130903224;
		public static final int laserColor = 2130903264;
		public static final int laserEnabled = 2130903265;
		public static final int maskColor = 2130903301;
		public static final int roundedCorner = 2130903381;
		public static final int shouldScaleToFill = 2130903391;
		public static final int squaredFinder = 2130903402;
	}
	public static final class color {
		public static final int viewfinder_border = 2131034234;
		public static final int viewfinder_laser = 2131034235;
		public static final int viewfinder_mask = 2131034236;
	}
	public static final class integer {
		public static final int viewfinder_border_length = 2131296267;
		public static final int viewfinder_border_width = 2131296268;
	}
	public static final class styleable {
		public static final int BarcodeScannerView_borderAlpha = 0;
		public static final int BarcodeScannerView_borderColor = 1;
		public static final int BarcodeScannerView_borderLength = 2;
		public static final int BarcodeScannerView_borderWidth = 3;
		public static final int BarcodeScannerView_cornerRadius = 4;
		public static final int BarcodeScannerView_finderOffset = 5;
		public static final int BarcodeScannerView_laserColor = 6;
		public static final int BarcodeScannerView_laserEnabled = 7;
		public static final int BarcodeScannerView_maskColor = 8;
		public static final int BarcodeScannerView_roundedCorner = 9;
		public static final int BarcodeScannerView_shouldScaleToFill = 10;
		public static final int BarcodeScannerView_squaredFinder = 11;
		public static final int[] BarcodeScannerView = { 0x7f03003c, 0x7f03003d, 0x7f03003e, 0x7f03003f, 0x7f030070, 0x7f0300b8, 0x7f0300e0, 0x7f0300e1, 0x7f030105, 0x7f030155, 0x7f03015f, 0x7f03016a };
	}
}
