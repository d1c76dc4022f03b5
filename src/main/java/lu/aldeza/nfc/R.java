package lu.aldeza.nfc;

/**
 * Wrapper class for the R class generated from the resource android built in
 * package : Keep the constant which are not generated from android library
 * projects or declared as platform level.
 */
public final class R
{

	private R()
	{

	}

	/**
	 * All colors
	 */
	public static final class color
	{
		/**
		 * Default Holo Blue for focused states and accents. Bright version for
		 * dark background.
		 */
		public static final int holo_blue_bright = 0x7f040041;
		/**
		 * Default Holo Blue for focused states and accents. Dark version for
		 * light backgrounds.
		 */
		public static final int holo_blue_dark = 0x7f040042;
		/**
		 * Default Holo Blue for focused states and accents. Light version for
		 * inverted themes
		 */
		public static final int holo_blue_light = 0x7f040043;
		/**
		 * Default color for unimportant content. Light version for inverted
		 * themes
		 */
		public static final int holo_gray_bright = 0x7f040044;
		/**
		 * Default color for secondary content and deselected controls. dark
		 * version for light backgrounds.
		 */
		public static final int holo_gray_light = 0x7f040045;
		/**
		 * Default Holo Green for confirmation actions and indicating &quot;on&quot;. Dark
		 * version for light backgrounds.
		 */
		public static final int holo_green_dark = 0x7f040046;
		/**
		 * Default Holo Green for confirmation actions and indicating &quot;on&quot;. Light
		 * version for dark backgrounds.
		 */
		public static final int holo_green_light = 0x7f040047;
		/**
		 * Default Holo Orange for warnings. Dark version for light backgrounds
		 */
		public static final int holo_orange_dark = 0x7f040048;
		/**
		 * Default Holo Orange for warnings. Light version for inverted themes
		 */
		public static final int holo_orange_light = 0x7f040049;
		/**
		 * Default color to indicate instant feedback (selections, progress etc)
		 */
		public static final int holo_purple = 0x7f04004a;
		/**
		 * Default Holo Red for errors and destructive actions. Dark version for
		 * light backgrounds.
		 */
		public static final int holo_red_dark = 0x7f04004b;
		/**
		 * Default Holo Red for errors and destructive actions. Light version
		 */
		public static final int holo_red_light = 0x7f04004c;

		private color()
		{

		}
	}
}
