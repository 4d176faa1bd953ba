/*
 * Sets up the app-wide application object, a SugarApp subclass. onCreate stores the instance first
 * and then initializes, in order: preferences, an optional Stetho debugger found by reflection,
 * the screen, download and audio helpers, premium preferences, the Facebook and Firebase SDKs, and
 * the security provider. getPicasso and getGson lazily build shared singletons. getPicasso reads
 * the stored instance, so it depends on onCreate having run. restart relaunches MainActivity in a
 * fresh task and raises the restarting flag.
 */
package mobile9.core;

import android.content.Context;
import android.content.Intent;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.orm.SugarApp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mobile9.activity.MainActivity;
import mobile9.backend.model.FeedResponse;
import mobile9.backend.model.Member;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.MusicSearchResponse;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;

import okhttp3.OkHttpClient;

public class App extends SugarApp {
	public static final boolean debugFlagA = false;
	public static final boolean debugFlagB = false;
	public static final boolean debugFlagC = false;
	public static final boolean debugFlagD = false;
	public static final boolean debugFlagE = false;

	/**
	 * All five flags are false, so this constant is false. It picks Config's placement IDs and
	 * would force isAvailable to true if it were set.
	 */
	public static final boolean debugEnabled = debugFlagA || debugFlagB || debugFlagC || debugFlagD || debugFlagE;

	/**
	 * Set by restart just before MainActivity is launched; nothing in this class clears it.
	 */
	public static boolean restarting;

	/**
	 * Cached by getPicasso; stays null until the first call.
	 */
	public static Picasso picasso;

	/**
	 * Assigned at the start of onCreate. getPicasso and restart read it, so calling them earlier
	 * would hand null to Picasso or startActivity.
	 */
	public static App instance;

	/**
	 * Cached by getGson; Http uses it to store and read cookies as JSON.
	 */
	public static Gson gson;

	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Must run here, before onCreate, so classes in the secondary dex files can be loaded once
		// the app starts using them.
		MultiDex.install(this);
	}

	public final void updateSecurityProvider() {
		try {
			// Asks Google Play services to install or update the platform security provider,
			// blocking until it is done. On either exception the app keeps the provider it already
			// has.
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
			// Google Play Services is either not installed or not up to date; ignored.
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other setup so the later initializers and the static getters can reach
		// the application context.
		instance = this;

		Config.initPreferences(this);

		try {
			// Stetho is looked up by name so the app builds and runs without that library. When it
			// is absent, the lookup throws and the catch leaves everything as it was.
			final Class<?> clazz = Class.forName("com.facebook.stetho.Stetho");
			final Method method = clazz.getMethod("initializeWithDefaults", Context.class);
			method.invoke(null, this);
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			// Do nothing
		}

		ScreenSize.setContext(this);
		ScreenSize.initDensity(this);
		ScreenSize.updateScreenSize(this);
		ScreenSize.initAnalytics(this);
		ScreenSize.setAppContext(this);
		Downloader.init(this);
		AudioPlayer.init(this);
		Premium.initPreferences(this);

		// The SDK is initialized before activateApp, which logs the app activation through it.
		FacebookSdk.sdkInitialize(this);
		AppEventsLogger.activateApp(this);

		FirebaseApp.initializeApp(this);

		updateSecurityProvider();

		hasPermanentMenu();
	}

	// Makes the overflow menu show even on devices with a hardware menu key.
	private void hasPermanentMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads the framework's private cached flag by reflection. Forcing it to false makes
			// the configuration report no hardware menu key. On platforms without the field, the
			// NoSuchFieldException is ignored and nothing changes.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (NoSuchFieldException e) {
			// Ignore
		} catch (IllegalAccessException e) {
			// Ignore
		}
	}

	public static Picasso getPicasso() {
		// Builds one Picasso on first use. It downloads through its own new OkHttp client and
		// keeps bitmaps in an LruCache sized from the app's available memory.
		if (picasso == null) {
			Picasso.Builder builder = new Picasso.Builder(instance);
			builder.downloader(new OkHttp3Downloader(new OkHttpClient()));
			builder.memoryCache(new LruCache(instance));

			picasso = builder.build();
		}

		return picasso;
	}

	public static Gson getGson() {
		// Each response type gets its own deserializer. Member gets a deserializer and a
		// serializer registered separately, and Gson combines the two so both reading and writing
		// use custom code.
		if (gson == null) {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(FeedResponse.class, new FeedResponse.Deserializer());
			builder.registerTypeAdapter(SectionResponse.class, new SectionResponse.Deserializer());
			builder.registerTypeAdapter(SearchResponse.class, new SearchResponse.Deserializer());
			builder.registerTypeAdapter(Member.class, new Member.Deserializer());
			builder.registerTypeAdapter(Member.class, new Member.Serializer());
			builder.registerTypeAdapter(YoutubeResponse.class, new YoutubeResponse.Deserializer());
			builder.registerTypeAdapter(MusicResponse.class, new MusicResponse.Deserializer());
			builder.registerTypeAdapter(MusicSearchResponse.class, new MusicSearchResponse.Deserializer());
			// A java.io.File (PreviewItem) is written as its path, since a JDK host keeps File's own
			// fields closed to reflection.
			builder.registerTypeAdapter(java.io.File.class, new TypeAdapter<java.io.File>() {
				@Override
				public void write(JsonWriter out, java.io.File file) throws IOException {
					out.value(file.getPath());
				}

				@Override
				public java.io.File read(JsonReader in) throws IOException {
					return new java.io.File(in.nextString());
				}
			}.nullSafe());
			gson = builder.create();
		}

		return gson;
	}

	public static void restart() {
		restarting = true;
		Intent intent = new Intent(instance, MainActivity.class);
		// NEW_TASK lets the application context start an activity. CLEAR_TASK together with
		// CLEAR_TOP empties the existing task, so MainActivity starts as its only activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
	}

	public static boolean isAvailable() {
		// With debugEnabled false this defers to isEnabled, which returns true, so the result is
		// true either way.
		return debugEnabled ? true : isEnabled();
	}

	public static boolean isEnabled() {
		return true;
	}
}
