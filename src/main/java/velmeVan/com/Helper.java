/*
 * Static helpers with no shared state, callable in any order: a rating bucketer, a display-size
 * reader that works on old and new API levels, per-version change notes, a local date-time
 * formatter and two cover effects. The bitmap methods each allocate a new ARGB_8888 bitmap and
 * draw onto it, leaving the input bitmap as it was. The three public flags are mutable statics, so
 * a change to one is seen process-wide.
 */
package velmeVan.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.text.format.Time;
import android.view.Display;

public class Helper {
	public static boolean LOG = false;
	public static boolean PRO_VERSION = false;
	public static boolean DEBUG = false;

	public Helper() {
	}

	/**
	 * Rounds down to the nearest multiple of 50 and clamps the result to 0..250. For example 149
	 * gives 100, 50 gives 50, any negative value gives 0 and 300 gives 250.
	 */
	public static int roundToNonHalfStarRating(int a_Rating) {
		int rating = 0;
		// The lower bound in each later branch repeats what the earlier branches already excluded,
		// so only the upper bound decides the bucket.
		if (a_Rating < 50)
			rating = 0;
		else if (a_Rating >= 50 && a_Rating < 100)
			rating = 50;
		else if (a_Rating >= 100 && a_Rating < 150)
			rating = 100;
		else if (a_Rating >= 150 && a_Rating < 200)
			rating = 150;
		else if (a_Rating >= 200 && a_Rating < 250)
			rating = 200;
		else
			rating = 250;
		return rating;
	}

	/**
	 * From API 13 (HONEYCOMB_MR2) on, Display.getSize fills the Point. Older versions fall back to
	 * getWidth/getHeight, which were deprecated later, so both paths give the size in pixels.
	 */
	public static Point getDisplaySize(Display a_Display) {
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			a_Display.getSize(size);
		else {
			size.x = a_Display.getWidth();
			size.y = a_Display.getHeight();
		}
		return size;
	}

	/**
	 * Returns change notes for an exact version match only. Any other string, including a near
	 * miss such as "1.7.0", yields "". The notes for 1.7 and later start with a newline, while
	 * those for 1.6 and earlier do not. A null argument throws NullPointerException at compareTo.
	 */
	public static String getHistoryLog(String a_Version) {
		String history = "";
		// compareTo(...) == 0 works here as a plain string equality test.
		if (a_Version.compareTo("1.7.4") == 0) {
			history += "\n* new plugin 0.6.0.5";
			history += "\n* support for UTF-8 (title, artist -> if there isn't tag information (Winamp))";
			history += "\n* added prev/next track buttons as additional buttons(swipe over the cover does the same)";
			history += "\n* added equalizer functionality";
			history += "\n* - change settings, active state";
			history += "\n* - PRO: load/save presets (MediaMonkey only)";
			history += "\n* fixed some bugs";
		} else if (a_Version.compareTo("1.7.2") == 0) {
			history += "\n* new menu design(actionbar)";
			history += "\n* rating of songs will be shown in all lists";
			history += "\n* fixed rating discrepance for Winamp";
			history += "\n* fixed bug collecting covers";
			history += "\n* fixed editing ip, port problem";
			history += "\n* added much more feedback to the user";
		} else if (a_Version.compareTo("1.7.1") == 0) {
			history += "\n* new plugin 0.6.0.2";
			history += "\n* improved performance for library Lists";
			history += "\n* added default album for mediamonkey which contains all songs(*ALL_SONGS*)";
			history += "\n* added possibility to use volume buttons from android device";
			history += "\n* modified menu -> use menu button to have access to settings and connection";
			history += "\n* fixed some state bugs while pausing app";
			history += "\n* added context menu for songs from artist";
			history += "\n* added reset library sync button";
			history += "\n* saving new playlist does update playlist library(3-4seconds delay MediaMonkey)";
			history += "\n* MediaMonkey: dialog for existing playlist with same name";
			history += "\n* added some more feedback while modifying the playlist";
		} else if (a_Version.compareTo("1.7") == 0) {
			history += "\n* new plugin with GUI - 0.6";
			history += "\n* current song will be displayed in all menus + play/pause";
			history += "\n* cover catching for playlist can be disabled";
			history += "\n* \"Play Now\" functionality = clear playlist and refill with choosen songs";
			history += "\n* playlist items can be multiple selected and deleted from active playlist";
			history += "\n* library items can be multiple selected, so inserting, adding and play now multiple songs at once";
			history += "\n* songs from library can be multiple selected and be added, inserted and support for play now functionality";
			history += "\n* modified text layout of titles of songs";
			history += "\n* Log infos only by default false -> by setting";
			history += "\n* fixed bug while adding whole albums, genres and so on ->has been wrong order (MediaMonkey)";
			history += "\n* add/insert all songs from all albums from artist -> add/insert all songs from an artist";
			history += "\n* insert next albums, genres, playlists, artists";
			history += "\n* Port can be edited";
			history += "\n* added Widget for home screens(Android >= 4.1)";
			history += "\n* fixed winamp playlist bug -> wrong playlists";
			history += "\n* saving playlists";
			history += "\n* solved high CPU Problem";
			history += "\n* solved connection problem Android >4.x";
			history += "\n* PRO FEATURES with PRO flag";
			history += "\n* - Playlist Save Dialog";
			history += "\n* - Sync Library";
			history += "\n* - Select Menu Items(insert, play now) all over, not only at library songs menu";
			history += "\n* - widget update";
		} else if (a_Version.compareTo("1.6") == 0) {
			history += "* Rating with half stars";
			history += "\n* optimization of cover catching";
			history += "\n* fixed misc bugs";
			history += "\n* added welcome message";
		} else if (a_Version.compareTo("1.4") == 0) {
			history += "* Winamp support for library browsing, playlist modifications";
			history += "\n* support for orientation landscape";
			history += "\n* library Content only if something has changed or connection has been closed/broken";
			history += "\n* ClearPlaylist";
			history += "\n* nice mirror effect for cover";
			history += "\n* fixed problem with playlist if there is first clip selected( playlist will not be filled)";
			history += "\n* fixed design problems for small devices";
			history += "\n* fixed problem if playlist is empty";
			history += "\n* fixed problem with umlauts";
		} else if (a_Version.compareTo("1.3") == 0) {
			history += "* new menu structure";
			history += "\n* MediaMonkey support for LibraryBrowsing";
			history += "\n* MediaMonkey support for PlaylistModifications";
		} else if (a_Version.compareTo("1.1") == 0) {
			history += "* added Continous Playback, Shuffle";
			history += "\n* Rate Songs( Database/Library as well as ID3Tag)";
			history += "\n* Modified Layout for large screens";
		} else if (a_Version.compareTo("1.0") == 0) {
			history += "* Play/Pause";
			history += "\n* Previous/Next Song ( Swipe left/right)";
			history += "\n* change volume/mute";
			history += "\n* Shuttle";
			history += "\n* watch Playlist and select another song";
			history += "\n* synchronous control( PC, mobile phone)";
			history += "\n* unlimited clients(mobile phones) can connect to the server";
		}
		return history;
	}

	/**
	 * Time.month counts from 0, so 1 is added. Neither month nor day is zero-padded; %k pads the
	 * hour with a space. The fifth of March at 9:07:03 comes out as "<year>-3-5,  9:07:03".
	 */
	public static String getCurrentDateAndTime() {
		// Built from the device's current timezone, so the result is local wall-clock time.
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		return today.year + "-" + (today.month + 1) + "-" + today.monthDay + ", "
				+ today.format("%k:%M:%S");
	}

	/**
	 * Paints an opaque rounded rectangle the size of the input with a fixed 25-pixel corner
	 * radius. It then draws the bitmap with SRC_IN, so only pixels inside that shape keep the
	 * image and the corners stay transparent. Because the radius is in pixels, a small 50x50 cover
	 * ends up with nearly circular corners.
	 */
	public static Bitmap getRoundedCornerImage(Bitmap a_Bitmap) {
		Bitmap output = Bitmap.createBitmap(a_Bitmap.getWidth(),
				a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, a_Bitmap.getWidth(), a_Bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = 25F;
		paint.setAntiAlias(true);
		// Fully transparent background, so SRC_IN leaves everything outside the rounded shape
		// empty.
		canvas.drawARGB(0, 0, 0, 0);
		// Only this colour's opaque alpha matters, since SRC_IN replaces its RGB with the bitmap's
		// colours.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(a_Bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Output is 1.5 times the original height. It holds the original, a 2-pixel separator, then
	 * the lower half of the image flipped and faded. A 200x200 cover gives a 200x300 bitmap: the
	 * original in rows 0–199, the separator in rows 200–201 and the reflection from row 202.
	 * Heights use integer division, so an odd height of 201 gives a half of 100.
	 */
	public static Bitmap createReflectedImage(Bitmap originalImage) {
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Matrix matrix = new Matrix();
		// Mirroring on y turns the cropped lower half upside down, so its bottom row sits next to
		// the original's bottom edge.
		matrix.preScale(1.0F, -1F);
		Bitmap reflectionImage = Bitmap.createBitmap(
				originalImage, 0, height / 2, width, height / 2, matrix, false);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(
				width, (height + height / 2), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0.0F, 0.0F, null);
		Paint defaultPaint = new Paint();
		// A default Paint is opaque black, so this fills the 2-pixel separator line.
		canvas.drawRect(0.0F, height, width, height + 2, defaultPaint);
		canvas.drawBitmap(reflectionImage, 0.0F, height + 2, null);
		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the original's bottom edge to alpha 0 (0xffffff has
		// no alpha byte). With DST_IN the area below keeps only the gradient's alpha, so the
		// reflection fades from about 44% opacity to transparent, and the separator fades with it.
		LinearGradient shader = new LinearGradient(0.0F,
				originalImage.getHeight(), 0.0F,
				bitmapWithReflection.getHeight() + 2, 0x70ffffff, 0xffffff,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));
		canvas.drawRect(0.0F, height, width, bitmapWithReflection.getHeight()
				+ 2, paint);
		return bitmapWithReflection;
	}
}
