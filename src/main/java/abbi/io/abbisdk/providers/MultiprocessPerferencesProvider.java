package abbi.io.abbisdk.providers;

import abbi.io.abbisdk.SdkLogger;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class MultiprocessPerferencesProvider extends ContentProvider {

	/**
	 * Computed once from the first context passed; later calls return it whatever context they
	 * give.
	 */
	private static String cachedAuthority;

	/**
	 * Set by initUriMatcher; getType reads it, so it stays null until the matcher has been built
	 * in this process.
	 */
	public static String authority;

	/**
	 * Null until initUriMatcher runs; buildContentUri checks it to decide whether to build the
	 * matcher first.
	 */
	public static Uri contentUri =null;

	public static String getAuthority(Context ctx) {
		if(cachedAuthority == null) {
            // Prefixing the package name makes the authority distinct per app, e.g. package
            // com.example gives com.example.abbi.io.abbisdk.providers...PREFFERENCE_AUTHORITY.
            cachedAuthority = ctx.getPackageName() + ".abbi.io.abbisdk.providers.multiprocesspreferences.PREFFERENCE_AUTHORITY";
        }
		return cachedAuthority;
	}

	public static PreferencesReader createReader(Context ctx) {
		return new PreferencesReader(ctx);
	}

	public static class PreferencesReader {
		private Context context;

		private PreferencesReader(Context context) {
			this.context = context;
		}

		public PreferencesEditor edit() {
			return new PreferencesEditor(context);
		}

		/**
		 * Returns defaultValue when the key is absent (the query yields an empty cursor) or when
		 * the resolver returns a null cursor.
		 */
		public String readString(String key, String defaultValue) {
			Cursor cursor = context.getContentResolver().query(
					buildContentUri(context, key, "string"),
					null, null, null, null);
			return readStringFromCursor(cursor, defaultValue);
		}
	}

	public static class PreferencesEditor {
		/**
		 * Accumulates put calls; a repeated key keeps only its last value, since ContentValues is
		 * keyed by name.
		 */
		private ContentValues values = new ContentValues();
		Context context;

		private PreferencesEditor(Context context) {
			this.context = context;
		}

		/**
		 * Returns this so several puts can be chained before apply().
		 */
		public PreferencesEditor put(String key, String value) {
			values.put(key, value);
			return this;
		}

		public void apply() {
			SdkLogger.logWithPriority("ABBI setVariable apply() ", MultiprocessPerferencesProvider.class.getName(), Log.DEBUG);
			SdkLogger.logWithPriority("ABBI setVariable apply() - ctx ["+context +"]", MultiprocessPerferencesProvider.class.getName(), Log.DEBUG);
			String key = "key";
			String type = "type";
			SdkLogger.logWithPriority("ABBI MultiprocessSharedPreferences apply()", MultiprocessPerferencesProvider.class.getName(), Log.DEBUG);

			// One insert carries every collected entry; values is not cleared, so a second apply()
			// resends the same entries.
			context.getContentResolver().insert(buildContentUri(context, key, type), values);
		}
	}

	private static final Uri buildContentUri(Context context, String key, String type) {

		// Builds the static matcher and base URI in the calling process, so clients work even
		// where this process never created the provider.
		if(contentUri==null) {
			initUriMatcher(context);
		}
		Uri uri = contentUri.buildUpon()
				.appendPath(key)
				.appendPath(type)
				.build();

		SdkLogger.logWithPriority("getContentUri ["+uri.toString()+"]", MultiprocessPerferencesProvider.class.getName(), Log.DEBUG);
		return uri;
	}

	/**
	 * Reads column 0 of the first row, and an empty cursor yields defaultValue. The cursor is
	 * closed here, so callers must not use it afterwards.
	 */
	private static String readStringFromCursor(Cursor cursor, String defaultValue) {
		if (cursor != null) {

			String value = defaultValue;
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
			return value;
		}
		return defaultValue;
	}

	/**
	 * Match code for the single registered pattern; any other result from match() means the URI is
	 * rejected.
	 */
	private static final int PREFERENCE = 1 << 16;
	private static UriMatcher uriMatcher;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case PREFERENCE:
			// commit() writes synchronously before delete returns.
			PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}

		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Depends on authority having been set by initUriMatcher in this process.
		return "vnd.android.cursor.item/vnd." + authority + ".item";
	}

	@SuppressLint("NewApi")
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(getClass().getName(), "Multiprocess Sharedrpefernces insert ");
		SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert " +uri.toString(), getClass().getName(), Log.DEBUG);
		switch (uriMatcher.match(uri)) {
		case PREFERENCE:
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();

			// Null values remove the key and other values are stored by their runtime type. An
			// unsupported type throws before apply(), so nothing from that batch is written.
			for (Map.Entry<String, Object> entry : values.valueSet()) {
				Object value = entry.getValue();
				String key = entry.getKey();
				if (value == null) {
					editor.remove(key);
				} else if (value instanceof String) {

					SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert : value : " +uri.toString() +" , type string ", getClass().getName(), Log.DEBUG);
					editor.putString(key, (String) value);
				} else if (value instanceof Boolean) {

					SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert : value : " +uri.toString() +" , type boolean ", getClass().getName(), Log.DEBUG);
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Long) {

					SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert : value : " +uri.toString() +" , type long ", getClass().getName(), Log.DEBUG);
					editor.putLong(key, (Long) value);
				} else if (value instanceof Integer) {

					SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert : value : " +uri.toString() +" , type integer ", getClass().getName(), Log.DEBUG);
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Float) {

					SdkLogger.logWithPriority("Multiprocess Sharedrpefernces insert : value : " +uri.toString() +" , type float ", getClass().getName(), Log.DEBUG);
					editor.putFloat(key, (Float) value);
				} else {
					throw new IllegalArgumentException("Unsupported type " + uri);
				}
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				editor.apply();
			} else {
				editor.apply();
			}

			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}

		return null;
	}

	@Override
	public boolean onCreate() {

		// Skips rebuilding when a client in this process already set up the static matcher.
		if(uriMatcher==null) {
            initUriMatcher(getContext());
        }

		return true;
	}

	private static void initUriMatcher(Context context) {
		authority = getAuthority(context) ;
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority,
				"*/*", PREFERENCE);

		contentUri = Uri.parse("content://" + authority);
	}

    /**
     * Not supported.
     */
	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {



		SdkLogger.logWithPriority("Multiprocess Sharedrpefernces query " +uri.toString(), getClass().getName(), Log.DEBUG);

		switch (uriMatcher.match(uri)) {
		case PREFERENCE:
			// Segment 0 is the key and segment 1 the type, in the order buildContentUri appends
			// them.
			String key = uri.getPathSegments().get(0);
			String type = uri.getPathSegments().get(1);
			// The column is named after the key, but readStringFromCursor reads by index 0 and
			// ignores the name.
			MatrixCursor cursor = new MatrixCursor(new String[] { key });
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext().getApplicationContext());

			// A missing key leaves the cursor empty, which the reader turns into its default
			// value.
			if (sharedPreferences.contains(key)) {
				MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
				Object value = null;
				if ("string".equals(type)) {
					value = sharedPreferences.getString(key, null);
				} else if ("boolean".equals(type)) {
					// Booleans come back as 1 or 0, so a caller reads them as integers.
					value = sharedPreferences.getBoolean(key, false) ? 1 : 0;
				} else if ("long".equals(type)) {
					value = sharedPreferences.getLong(key, 0);
				} else if ("integer".equals(type)) {
					value = sharedPreferences.getInt(key, 0);
				} else if ("float".equals(type)) {
					value = sharedPreferences.getFloat(key, 0);
				} else {
					// The type is only checked when the key exists; for an absent key an empty
					// cursor is returned whatever the type segment says.
					throw new IllegalArgumentException("Unsupported type "
							+ uri);
				}

				rowBuilder.add(value);
			}

			return cursor;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}

	}

}
