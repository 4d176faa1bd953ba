/*
 * Makes HTTP calls through one shared OkHttp client and keeps its own cookie jar in CookiesTable,
 * each row holding a java.net.HttpCookie as Gson JSON keyed by cookie name. newRequest builds the
 * client on first use and returns a Request carrying the user-agent and app-key headers. setUrl
 * then maps the URL onto any custom host, and execute runs the call synchronously, returning a
 * Result with the body text or an error. Requests to the media host skip cookies; all other
 * requests send every stored cookie and save any Set-Cookie they get back. updateCookies saves
 * cookie strings in the background, syncCookies copies the table into the WebView cookie manager,
 * and cancelRequests cancels calls by tag.
 */
package mobile9.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.webkit.CookieManager;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobile9.backend.MemberBackend;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.database.CookiesTable;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class Http {

	/**
	 * Shared by every Request. It is null until newRequest builds it and again after resetClient,
	 * and execute treats null as offline.
	 */
	public static OkHttpClient client;

	private static final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
		.supportsTlsExtensions(true)
		.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
		.cipherSuites(
			CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
			CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
			CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
			CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
			CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
		.build();

	/**
	 * Splits a name=value; name=value cookie string in the background and saves each pair whose
	 * URL belongs to one of the three known service domains.
	 */
	private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
		public String url;
		public String cookieString;
		/**
		 * Set when a member_id segment has no value, an empty value or 0. clearMember then runs
		 * once after the whole loop.
		 */
		public boolean memberIdFound;

		public UpdateCookieTask(String url, String cookie) {
			this.url = url;
			this.cookieString = cookie;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty string saves nothing and never clears the member.
			if (cookieString.isEmpty()) {
				return null;
			}

			String[] cookies = cookieString.split(";");
			for (String header : cookies) {
				// The URL is mapped back from any custom host so that the real host decides the
				// domain. Only the part before ? is handed to URI.create.
				String link = Config.getOriginalUrl(url);
				if (link.contains("?")) {
					String[] parts = link.split("\\?");
					if (parts.length > 0) {
						link = parts[0];
					}
				}
				String host = URI.create(link).getHost();
				String domain = null;

				// Cookies are kept only for the known service domains
				if (host != null) {
					// Matching is by substring of the host, so any subdomain of these names
					// matches too.
					if (host.contains("portal.example")) {
						domain = ".portal.example";
					} else if (host.contains("rewards.example")) {
						domain = ".rewards.example";
					} else if (host.contains("media.example")) {
						domain = ".media.example";
					}
				}

				// For any other host the segment is dropped without being saved.
				if (domain != null) {
					String[] pairs = header.split("=", 2);
					// A segment with no = is never saved, but a bare member_id still sets the
					// flag.
					if (pairs.length < 2) {
						if (pairs[0].equalsIgnoreCase("member_id")) {
							memberIdFound = true;
						}

						continue;
					}

					String name = pairs[0].trim();
					// Everything after the first "=" is the value, so a value containing "=" is
					// kept whole.
					String value = pairs[1].trim();

					if (name.equalsIgnoreCase("member_id")) {
						if (value.isEmpty() || value.equals("0")) {
							memberIdFound = true;
						}
					}

					HttpCookie cookie = new HttpCookie(name, value);

					cookie.setDomain(domain);
					cookie.setPath("/");
					// 31536000 seconds is 365 days (365 × 86400).
					cookie.setMaxAge(31536000);

					// Rows are looked up by name alone. A cookie with the same name from another
					// of the three domains therefore replaces the stored row rather than adding a
					// new one.
					Select<CookiesTable> store = new Select<>(CookiesTable.class);
					store.where(new Condition("name").eq(name));
					CookiesTable cookieTable = store.first();

					if (cookieTable == null) {
						cookieTable = new CookiesTable();
						cookieTable.setName(cookie.getName());
					}

					// Saved as full HttpCookie JSON so syncCookies and addCookieHeader can read
					// the domain, path and value back.
					cookieTable.setValue(App.getGson().toJson(cookie, HttpCookie.class));
					cookieTable.save();
				}
			}

			if (memberIdFound) {
				MemberBackend.clearMember();
			}

			return null;
		}
	}

	public static void updateCookies(String url, String cookie) {
		// From API 11 a plain execute runs tasks one at a time. The thread pool executor lets
		// cookie updates run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateCookieTask(url, cookie).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UpdateCookieTask(url, cookie).execute();
		}
	}

	public static String getUserAgent() {
		String deviceName = android.os.Build.MODEL;
		// Emulator model names contain Android SDK and are reported as emulator.
		String model = deviceName.contains("Android SDK") ? "emulator" : deviceName;

		// The version slot is fixed at 0.0.0. The rest is the model, the OS release, the language
		// code from Config (empty for unlisted languages), then density and screen size from
		// ScreenSize.
		return String.format("Appcelerator Titanium/%s (%s; Android %s; %s; %s/%s)",
			"0.0.0", model, Build.VERSION.RELEASE, Config.getLanguageCode(),
			ScreenSize.getDensity(), ScreenSize.getScreenSize());
	}

	public static void clearCookies() {
		// Only the stored table is cleared. Cookies already copied into the WebView stay until the
		// next syncCookies.
		SugarRecord.deleteAll(CookiesTable.class);
	}

	public static Request newRequest() {
		if (client == null) {
			// The client is built once, with 120-second connect and read timeouts; later calls
			// reuse it until resetClient.
			client = new OkHttpClient.Builder()
				.connectTimeout(120, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS)
				.build();

			try {
				// Stetho's OkHttp interceptor is looked up by name so the library stays optional.
				// A missing class or a failed instantiation is ignored.
				Class<?> stetho = Class.forName("com.facebook.stetho.okhttp.StethoInterceptor");
				client.networkInterceptors().add((Interceptor) stetho.newInstance());
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// Do nothing
			}
		}

		return new Request();
	}

	public static void syncCookies() {
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		// Every WebView cookie is removed first, so afterwards the manager holds only what the
		// table holds.
		manager.removeAllCookie();

		List<CookiesTable> cookies = SugarRecord.listAll(CookiesTable.class);

		for (CookiesTable item : cookies) {
			HttpCookie httpCookie = App.getGson().fromJson(item.getValue(), HttpCookie.class);

			String value = null;
			String name = httpCookie.getName() + "=" + httpCookie.getValue();

			String domain = httpCookie.getDomain();
			// Rows with no domain build no value and are skipped. Example: name a, value 1, domain
			// .d, path / and not secure give a=1; domain=.d; path=/.
			if (domain != null) {
				value = name + "; domain=" + domain;

				String path = httpCookie.getPath();
				if (path != null) {
					value = value + "; path=" + path;
				}

				if (httpCookie.getSecure()) {
					value = value + "; secure";
				}
			}

			if (value != null) {
				// The cookie's domain is passed where setCookie takes a URL.
				manager.setCookie(httpCookie.getDomain(), value);
			}
		}
	}

	public static void cancelRequests(final String tag) {
		// On the main thread the scan and cancel move to a new thread and this method returns at
		// once, so cancellation completes later. On any other thread it runs inline.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (client == null) {
						return;
					}

					for (Call call : client.dispatcher().queuedCalls()) {
						// A call with no tag never matches. Only the first match in each list is
						// cancelled.
						if (tag.equals(call.request().tag())) {
							call.cancel();
							break;
						}
					}

					for (Call call : client.dispatcher().runningCalls()) {
						if (tag.equals(call.request().tag())) {
							call.cancel();
							break;
						}
					}
				}
			}).start();

			return;
		}

		if (client == null) {
			return;
		}

		for (Call call : client.dispatcher().queuedCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
				break;
			}
		}

		for (Call call : client.dispatcher().runningCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
				break;
			}
		}
	}

	public static void resetClient() {
		// Existing Requests read the static field. Until newRequest runs again, their execute
		// returns OFFLINE and buildCall has no client.
		client = null;
	}

	/**
	 * Wraps one OkHttp request builder plus a log of what was sent and received. Create it through
	 * Http.newRequest so the client exists.
	 */
	public static class Request {
		public final okhttp3.Request.Builder requestBuilder;
		/**
		 * True when the URL targets the media host; such requests neither send nor save cookies.
		 */
		public boolean mediaHost = false;
		/**
		 * Readable trace lines for the request; setUrl puts the URL line first.
		 */
		public List<String> log = new ArrayList<>();

		public Request() {
			requestBuilder = new okhttp3.Request.Builder();

			String userAgent = Http.getUserAgent();
			requestBuilder.addHeader("User-Agent", userAgent);
			log.add("User Agent: " + userAgent);

			String key = Update.appKey;
			// The header is sent only when a key is set, but the log line is written either way.
			if (key != null) {
				requestBuilder.addHeader("App-Key", key);
			}
			log.add("App-Key: " + key);
		}

		public Request setUrl(String url) {
			// OkHttp gets the custom-host URL, while the log and the media check use the URL as
			// given. setUrl must run before execute or buildCall, because OkHttp's builder needs a
			// URL to build.
			requestBuilder.url(Config.getCustomUrl(url));
			log.add(0, "URL: " + url);

			if (url.contains("media.example/")) {
				mediaHost = true;
			} else {
				mediaHost = false;
			}

			return this;
		}

		public Result execute() {
			Result result;

			// No network, or a client not yet built, both report OFFLINE without attempting the
			// call.
			if (!ScreenSize.isNetworkConnected() || client == null) {
				result = new Result(Error.OFFLINE, null, null);
			} else {
				if (!mediaHost) {
					// addHeader appends, so calling execute or buildCall twice on one Request
					// sends the Cookie header twice.
					addCookieHeader();
				}

				String data = null;

				BufferedInputStream bis = null;
				try {
					// Blocks until the response arrives or a 120-second timeout expires, so
					// execute must run off the main thread.
					Response response = client.newCall(requestBuilder.build()).execute();

					if (response != null) {
						log.add("Code: " + response.code() + " " + response.message());
					}

					// A non-2xx response leaves data null and ends as NETWORK. Cookies are saved
					// only from successful responses.
					if (response != null && response.isSuccessful()) {
						if (!mediaHost) {
							saveResponseCookies(response);
						}

						bis = new BufferedInputStream(response.body().byteStream());
						BufferedReader bureader = new BufferedReader(new InputStreamReader(bis));

						StringBuilder buff = new StringBuilder();
						String line;

						// readLine drops line breaks, so a body made of the lines a and b comes
						// back as ab.
						while ((line = bureader.readLine()) != null) {
							buff.append(line);
						}

						data = buff.toString();
					}
				} catch (NullPointerException | IOException exception) {
					log.add("Error: " + exception.getMessage());
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e) {
							// Do nothing
						}
					}
				}

				if (data != null) {
					log.add("Response: " + data);
					// With a null error, the two-argument Result puts the string in data.
					result = new Result(null, data);
				} else {
					result = new Result(Error.NETWORK, null, null);
				}
			}

			return result;
		}

		/**
		 * Sends every stored cookie regardless of domain, joined with a semicolon and space: rows
		 * a=1 and b=2 give a=1; b=2. With no rows, an empty Cookie header is still added.
		 */
		public final void addCookieHeader() {
			List<CookiesTable> cookies = SugarRecord.listAll(CookiesTable.class);

			StringBuilder cookieList = new StringBuilder();
			boolean head = true;

			for (CookiesTable item : cookies) {
				HttpCookie cookie = App.getGson().fromJson(item.getValue(), HttpCookie.class);
				if (!head) {
					cookieList.append("; ");
				} else {
					head = false;
				}

				cookieList.append(cookie.getName()).append("=").append(cookie.getValue());
			}

			log.add("Cookie: " + cookieList.toString());
			requestBuilder.addHeader("Cookie", cookieList.toString());
		}

		/**
		 * For callers that enqueue or run the call themselves. Unlike execute, it checks neither
		 * connectivity nor a null client.
		 */
		public Call buildCall() {
			if (!mediaHost) {
				addCookieHeader();
			}

			return client.newCall(requestBuilder.build());
		}

		/**
		 * Parses each Set-Cookie header and saves every cookie by name with all its parsed
		 * attributes. A header that HttpCookie.parse rejects is skipped, and the rest are still
		 * saved. A cookie saved without a domain is later skipped by syncCookies.
		 */
		public final void saveResponseCookies(Response response) {
			List<String> setCookies = response.headers("Set-Cookie");

			StringBuilder cookieList = new StringBuilder();
			boolean head = true;

			for (String setCookie : setCookies) {
				try {
					List<HttpCookie> cookies = HttpCookie.parse(setCookie);

					for (HttpCookie cookie : cookies) {
						String name = cookie.getName();

						Select<CookiesTable> store = new Select<>(CookiesTable.class);
						store.where(new Condition("name").eq(name));
						CookiesTable item = store.first();

						if (item == null) {
							item = new CookiesTable();
							item.setName(name);
						}

						item.setValue(App.getGson().toJson(cookie, HttpCookie.class));
						item.save();

						if (!head) {
							cookieList.append("; ");
						} else {
							head = false;
						}

						cookieList.append(name).append("=").append(cookie.getValue());
					}
				} catch (IllegalArgumentException e) {
					// Do nothing
				}
			}

			// Only names and values go into the log.
			log.add("Set-Cookie: " + cookieList.toString());
		}
	}
}
