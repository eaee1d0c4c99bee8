/*
 * Sets up process-wide services when the app starts: the React Native host and its package list,
 * Branch, shared preferences, and a Fetch download manager backed by OkHttp. onCreate computes the
 * user-agent string first, and a request interceptor reads it at send time, so each request
 * through this client carries it. The constructor stores the instance in a static field, so other
 * code can reach Fetch through getApplication().getFetch(), which returns null until onCreate has
 * run.
 */
package com.alsano.podcasts;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import cl.json.ShareApplication;

import com.facebook.CallbackManager;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.android.exoplayer2.util.Util;
import com.pixplicity.easyprefs.library.Prefs;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2core.Logger;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import io.branch.referral.Branch;
import io.invertase.firebase.analytics.RNFirebaseAnalyticsPackage;
import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;
import io.invertase.firebase.notifications.RNFirebaseNotificationsPackage;
import io.invertase.firebase.perf.RNFirebasePerformancePackage;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainApplication extends MultiDexApplication implements ReactApplication, ShareApplication {
  private static final String TAG = LogHelper.makeLogTag(MainApplication.class);
  /**
   * Set in the constructor, before onCreate runs, and never cleared.
   */
  private static MainApplication instance;

  private String mUserAgent;
  private Fetch mFetch;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable") List<ReactPackage> packages =
              new PackageList(this).getPackages();
          // Added by hand alongside the autolinked packages. AlsanoExtensionsPackage registers the
          // app's own native modules and views.
          packages.add(new RNFirebasePerformancePackage());
          packages.add(new RNFirebaseAnalyticsPackage());
          packages.add(new RNFirebaseMessagingPackage());
          packages.add(new RNFirebaseNotificationsPackage());
          packages.add(new AlsanoExtensionsPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the host loads the bundled JavaScript instead of
          // connecting to a development server.
          return false;
        }
      };

  /**
   * Created once when the class loads and shared with MainActivity, which forwards activity
   * results to it.
   */
  private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

  protected static CallbackManager getCallbackManager() {
    return mCallbackManager;
  }

  public MainApplication() {
    instance = this;
  }

  public static MainApplication getApplication() {
    return instance;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override // react-native-share
  public String getFileProviderAuthority() {
    // Gives the package name followed by ".provider".
    return getApplicationContext().getPackageName().concat(".provider");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mUserAgent = Util.getUserAgent(this, "Podhero");
    // SoLoader is initialised before the React instance manager is requested on the next line.
    SoLoader.init(this, false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    Branch.getAutoInstance(this);
    new Prefs.Builder().setContext(getApplicationContext()).setUseDefaultSharedPreference(true).build();
    // Redirects are followed, including between HTTP and HTTPS, and the interceptor adds the user
    // agent to each request.
    OkHttpClient newClient = new OkHttpClient.Builder()
         .followRedirects(true)
         .followSslRedirects(true)
         .addInterceptor(new UserAgentInterceptor())
         .build();
     // Downloads run one at a time, progress is reported every 500 ms, no global network type is
     // imposed, and downloads retry when a network becomes available again.
     FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
         .setDownloadConcurrentLimit(1)
         .enableLogging(true)
          .setLogger(new Logger() {
            // Fetch's debug lines go to LogHelper.d, whose body is empty, so only its error lines
            // show, logged as warnings that also add a Sentry breadcrumb.
            private final String TAG = LogHelper.makeLogTag("Fetch");
            private boolean enabled = true;
            @Override public boolean getEnabled() { return this.enabled; }
            @Override public void setEnabled(boolean b) { this.enabled = b; }
            @Override public void d(String message) { if (enabled) LogHelper.d(TAG, message); }
            @Override public void d(String message, Throwable throwable) { if (enabled) LogHelper.d(TAG, message, throwable); }
            @Override public void e(String message) { if (enabled) LogHelper.w(TAG, message); }
            @Override public void e(String message, Throwable throwable) { if (enabled) LogHelper.w(TAG, message, throwable); }
          })
         .setHttpDownloader(new OkHttpDownloader(newClient))
         .setProgressReportingInterval(500)
         .setGlobalNetworkType(NetworkType.GLOBAL_OFF)
         .enableRetryOnNetworkGain(true)
         .build();
    mFetch = Fetch.Impl.getInstance(fetchConfiguration);
  }

  public Fetch getFetch() {
    return this.mFetch;
  }

  private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }

  private class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      Request originalRequest = chain.request();
      Request.Builder builder = originalRequest.newBuilder();
      // Uses the string onCreate built from the name "Podhero" through ExoPlayer's
      // Util.getUserAgent.
      builder.addHeader("User-Agent", mUserAgent);
      return chain.proceed(builder.build());
    }
  }
}
