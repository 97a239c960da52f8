package org.cyvaro.avigenie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for files, storage, dialogs, sounds, vibration and name text. Holds the native
 * engine flag, the vibrator, the last tone track and the name tables.
 */
public final class FileUtils {

	/**
	 * Stays false until setNativeMode is called.
	 */
	private static boolean nativeLoaded = false;
	private static Vibrator vibrator = null;
	/**
	 * Kept so the next playTone can release it before making a new track.
	 */
	private static AudioTrack toneTrack = null;

	private static HashMap<String, String> regionNames;
	private static HashMap<String, String> countryCodes;
	private static Map<String, String> streetReplacements;
	private static Map<String, String> streetAbbreviations;
	private static Map<String, String> intersectionRules;
	private static Map<String, String> streetRules;
	private static Map<String, String> instructionTable;
	private static Map<String, String> roadNameTable;
	private static Pattern numberPattern;
	private static Pattern routeLabelPattern;

	/**
	 * The canonical path, so symbolic links are resolved before the path reaches the engine; the
	 * trailing '/' is kept. The input comes back unchanged if it cannot be resolved.
	 */
	public static String resolvePath(String path) {
		try {
			// getCanonicalPath drops any trailing separator, so '/' is added back; e.g. a link
			// "/sdcard/maps" that resolves to "/mnt/sdcard/maps" gives "/mnt/sdcard/maps/".
			return new File(path).getCanonicalPath() + "/";
		} catch (IOException e) {
			return path;
		}
	}

	public static void setNativeMode(boolean loaded) {
		nativeLoaded = loaded;
	}

	/** True only with the 2.4 engine, which has the map view and ngDealloc. */
	public static boolean isNativeLoaded() {
		return nativeLoaded;
	}

	/** Builds the name tables once; rules are applied in insertion order. */
	public static void initFiles() {
		// regionNames doubles as the built flag, so later calls keep the tables from the first
		// call.
		if (regionNames != null)
			return;
		regionNames = new HashMap<String, String>();
		// The map set covers the USA and Canada ("usa_can").
		countryCodes = new HashMap<String, String>();
		countryCodes.put("US", "USA");
		countryCodes.put("CA", "CAN");
		streetReplacements = new HashMap<String, String>();
		streetAbbreviations = new HashMap<String, String>();
		// The rule tables keep insertion order, since each rule works on the text the previous
		// rules produced.
		intersectionRules = new LinkedHashMap<String, String>();
		streetRules = new LinkedHashMap<String, String>();
		instructionTable = new HashMap<String, String>();
		roadNameTable = new HashMap<String, String>();
		numberPattern = Pattern.compile("[0-9]+");
		// Anchored with ^, so only a number at the very start matches; e.g. "123 Main St" gives
		// "123". numberPattern finds digits anywhere.
		routeLabelPattern = Pattern.compile("^[0-9]+");
	}

	public static void setVibrator(Vibrator v) {
		vibrator = v;
	}

	/**
	 * Returns dir when it is an existing writable directory on another volume than primary, told
	 * apart by total size; otherwise null, also when StatFs fails.
	 */
	public static File findStorageDir(File dir, StatFs primary) {
		if (!dir.isDirectory() || !dir.canWrite())
			return null;
		try {
			StatFs stats = new StatFs(dir.getAbsolutePath());
			// Cast to long before multiplying so a large volume cannot overflow int; e.g.
			// 1,000,000 blocks of 4096 bytes are 4,096,000,000 bytes. A volume of exactly the
			// primary's total size counts as the primary.
			if ((long) stats.getBlockCount() * stats.getBlockSize() != (long) primary.getBlockCount() * primary.getBlockSize())
				return dir;
		} catch (Exception e) {
		}
		return null;
	}

	/** Deletes everything under dir, and dir itself when removeDir is true. */
	public static void clearDir(File dir, boolean removeDir) {
		// listFiles gives null when dir is no directory or cannot be read; only the removeDir step
		// then runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Subdirectories are emptied first, as File.delete does not remove a directory
				// that still has entries.
				if (f.isDirectory())
					clearDir(f, true);
				else
					f.delete();
			}
		}
		if (removeDir)
			dir.delete();
	}

	public static boolean isWifiAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo gives null on a device without this network type, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public static boolean hasCell(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/** A message with one OK button; the listener, which may be null, runs when it closes. */
	public static void showMessage(Context context, String title, String message, DialogInterface.OnDismissListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new NoOpClickListener()).create();
		// A dismiss listener also runs when the dialog is closed with back, not only with OK.
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	public static void showMessage(Context context, int titleId, int messageId, DialogInterface.OnDismissListener listener) {
		showMessage(context, context.getString(titleId), context.getString(messageId), listener);
	}

	public static void hideKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Nothing stores the e-mail of a registration, so there is none to give back. */
	public static String getSavedEmail(Context context) {
		return null;
	}

	public static void playSound(Context context, int rawId) {
		playSound(context, rawId, false);
	}

	/** Plays a raw sound once; with wait, returns only when it has played. */
	public static void playSound(Context context, int rawId, boolean wait) {
		// create gives null when the resource cannot be prepared; the sound is then skipped
		// without error.
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player != null) {
			// Each call makes its own player, and the completion listener frees it.
			player.setOnCompletionListener(new SoundReleaseListener());
			player.start();
			if (wait)
				SystemClock.sleep(player.getDuration());
		}
	}

	/** 16-bit mono PCM at ToneGenerator's 44100 Hz; the previous tone's track is released. */
	public static void playTone(short[] pcm) {
		// Releasing the old track stops a tone still playing, so tones never overlap.
		if (toneTrack != null)
			toneTrack.release();
		// Two bytes per 16-bit sample; e.g. 4410 samples need a buffer of 8820 bytes.
		toneTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
		ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(pcm);
		// In static mode the whole tone is written before play starts.
		toneTrack.write(bytes.array(), 0, bytes.capacity());
		toneTrack.play();
	}

	/** The step up would pass the end. */
	public static void playUpperLimit() {
		playTone(ToneGenerator.generateSquareWave(1200.0f, 0.1f, -12.0f));
	}

	/** The step down would pass the start: lower than the upper limit. */
	public static void playLowerLimit() {
		playTone(ToneGenerator.generateSquareWave(600.0f, 0.1f, -12.0f));
	}

	public static void signalError() {
		playTone(ToneGenerator.generateSquareWave(200.0f, 0.25f, -12.0f));
	}

	public static void vibrate(long[] pattern) {
		// A repeat index of -1 plays the pattern once. setVibrator must be called before any of
		// these.
		vibrator.vibrate(pattern, -1);
	}

	public static void feedback(long ms) {
		vibrator.vibrate(ms);
	}

	/** A tick, shorter than any feedback. */
	public static void click() {
		// 20 ms.
		vibrator.vibrate(20L);
	}

	/** Title case of an engine name, e.g. "MAIN ST" gives "Main St"; null gives "". */
	public static String cleanText(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		boolean wordStart = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// Only whitespace starts a new word; e.g. "NORTH-WEST" gives "North-west".
			wordStart = Character.isWhitespace(c);
		}
		return sb.toString();
	}

	/** Display form of a name: the style text, then the title-cased name. */
	public static String formatText(String style, String text) {
		// With getDefault's "" as style, the result is only the title-cased name.
		return style + cleanText(text);
	}

	/** The display style and name prefixes: no text for any of them exists. */
	public static String getDefault() {
		return "";
	}

	public static String joinText(String prefix, String text) {
		return prefix + text;
	}

	public static String separator() {
		return "";
	}

	public static String labelPrefix() {
		return "";
	}

	/** Upper-case region abbreviation or name to the region name PlaceParser.normalize uses. */
	public static HashMap<String, String> getRegionNames() {
		return regionNames;
	}

	/** Upper-case country abbreviation typed after a city to the country Geocode.findCities takes. */
	public static HashMap<String, String> getCountryCodes() {
		return countryCodes;
	}

	/** Replaces each whole-word key with its value. */
	public static String applyReplacements(Map<String, String> table, String text) {
		for (Map.Entry<String, String> e : table.entrySet()) {
			// The key is quoted so its characters match literally, and quoteReplacement keeps '$'
			// and '\' in the value literal. With word boundaries "ST" changes "MAIN ST" but not
			// "STATE".
			text = text.replaceAll("\\b" + Pattern.quote(e.getKey()) + "\\b", Matcher.quoteReplacement(e.getValue()));
		}
		return text;
	}

	public static Map<String, String> getStreetReplacements() {
		return streetReplacements;
	}

	/** Upper-case street words to the engine's short forms. */
	public static Map<String, String> getStreetAbbreviations() {
		return streetAbbreviations;
	}

	/** Applies each regular expression in order, replacing its matches. */
	public static String applyRules(Map<String, String> rules, String text) {
		for (Map.Entry<String, String> e : rules.entrySet()) {
			// Unlike applyReplacements, key and value act as a regular expression and replacement,
			// so a value may refer to groups such as $1.
			text = text.replaceAll(e.getKey(), e.getValue());
		}
		return text;
	}

	public static Map<String, String> intersectionRules() {
		return intersectionRules;
	}

	public static Map<String, String> streetRules() {
		return streetRules;
	}

	/** The entry for key, or key itself when the table has none. */
	public static String lookup(Map<String, String> table, String key) {
		String value = table.get(key);
		// A key mapped to null also gives the key back.
		return value != null ? value : key;
	}

	public static Map<String, String> getInstructionTable() {
		return instructionTable;
	}

	public static Map<String, String> getRoadNameTable() {
		return roadNameTable;
	}

	public static String toKey(String text) {
		// null gives "", so the result can always be used as a map key.
		return text == null ? "" : text.trim();
	}

	public static Pattern numberPattern() {
		return numberPattern;
	}

	/** The house number leading an address subtitle. */
	public static Pattern routeLabelPattern() {
		return routeLabelPattern;
	}
}
