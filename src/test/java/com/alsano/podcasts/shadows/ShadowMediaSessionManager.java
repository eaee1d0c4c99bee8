/*
 * Gives MediaSessionManager a working createSession, so a MediaSession and a MediaController in
 * the same process reach each other through dynamic proxies instead of system calls. Each created
 * session gets one Session holder whose fields back both proxies: ISession setters write them and
 * notify the registered controller callbacks, and ISessionController getters read them back. proxy
 * pairs each handler with a Binder that has the proxy attached as its local interface.
 */
package com.alsano.podcasts.shadows;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's media session manager is a do-nothing proxy, so a controller never reaches its
 * session. This shadow hands out an in-process session: the ISession stores what the session sets
 * and tells the registered controller callbacks, and the ISessionController calls x(pkg, args)
 * reach the session's callback as onX(pkg, pid, uid, args).
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionManager {

  /**
   * Replaces the framework constructor, so nothing of the real manager is set up and only
   * createSession is used.
   */
  @Implementation
  protected void __constructor__(Context context) {
  }

  @Implementation
  protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
    // Only the ISession goes back; the controller side is reached through its getController call.
    return new Session(callback, tag, sessionInfo).session;
  }

  private static final class Session {
    final ISession session;
    final ISessionController controller;
    final List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
    final ISessionCallback sessionCallback;
    final String tag;
    final Bundle sessionInfo;
    long flags;
    MediaMetadata metadata;
    PlaybackState state;
    Bundle extras;
    Object launchIntent;

    Session(ISessionCallback sessionCallback, String tag, Bundle sessionInfo) {
      this.sessionCallback = sessionCallback;
      this.tag = tag;
      this.sessionInfo = sessionInfo;
      controller = proxy(ISessionController.class, this::onController);
      session = proxy(ISession.class, this::onSession);
    }

    private Object onSession(String name, Object[] args) throws Exception {
      switch (name) {
        case "getController": return controller;
        // ISession.setFlags takes an int, widened into the long field that the controller's
        // getFlags returns.
        case "setFlags": flags = (Integer) args[0]; return null;
        case "setLaunchPendingIntent": launchIntent = args[0]; return null;
        case "setMetadata":
          metadata = (MediaMetadata) args[0];
          // The value is stored first and then pushed to each registered callback in registration
          // order, so a controller that registers later still reads it through getMetadata.
          for (ISessionControllerCallback cb : callbacks) cb.onMetadataChanged(metadata);
          return null;
        case "setPlaybackState":
          state = (PlaybackState) args[0];
          for (ISessionControllerCallback cb : callbacks) cb.onPlaybackStateChanged(state);
          return null;
        case "setExtras":
          extras = (Bundle) args[0];
          for (ISessionControllerCallback cb : callbacks) cb.onExtrasChanged(extras);
          return null;
        case "sendEvent":
          // Events are passed on only, not stored, so a callback registered afterwards never sees
          // them.
          for (ISessionControllerCallback cb : callbacks) cb.onEvent((String) args[0], (Bundle) args[1]);
          return null;
        case "destroySession":
          // The stored state stays readable after this call and the callback list is left as it
          // is.
          for (ISessionControllerCallback cb : callbacks) cb.onSessionDestroyed();
          return null;
        // Any other ISession call does nothing; proxy turns this null into false or zero where the
        // method returns a primitive.
        default: return null;
      }
    }

    private Object onController(String name, Object[] args) throws Exception {
      // Controller and session share the test process, so its own pid and uid stand for the
      // caller.
      int pid = Process.myPid();
      int uid = Process.myUid();
      switch (name) {
        case "getMetadata": return metadata;
        case "getPlaybackState": return state;
        case "getFlags": return flags;
        case "getExtras": return extras;
        case "getTag": return tag;
        case "getSessionInfo": return sessionInfo;
        case "getLaunchPendingIntent": return launchIntent;
        // registerCallback takes the package name first and the callback second, while
        // unregisterCallback takes the callback first.
        case "registerCallback": callbacks.add((ISessionControllerCallback) args[1]); return null;
        case "unregisterCallback": callbacks.remove(args[0]); return null;
        case "sendCommand":
          sessionCallback.onCommand((String) args[0], pid, uid, (String) args[1], (Bundle) args[2], (android.os.ResultReceiver) args[3]);
          return null;
        case "sendMediaButton":
          sessionCallback.onMediaButtonFromController((String) args[0], pid, uid,
              new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
          // True tells the controller the button was delivered.
          return true;
        case "sendCustomAction":
          sessionCallback.onCustomAction((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
          return null;
        case "skipToQueueItem":
          sessionCallback.onSkipToTrack((String) args[0], pid, uid, (Long) args[1]);
          return null;
        default:
          // Any other controller call is matched by name: a call seekTo(pkg, position) looks for
          // onSeekTo taking four parameters and is invoked as onSeekTo(pkg, pid, uid, position).
          String callbackName = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
          for (Method method : ISessionCallback.class.getMethods()) {
            // Calls without arguments are skipped because args is null for them, and the first
            // method with the right name and count wins.
            if (method.getName().equals(callbackName) && args != null && method.getParameterCount() == args.length + 2) {
              Object[] callArgs = new Object[args.length + 2];
              callArgs[0] = args[0];
              callArgs[1] = pid;
              callArgs[2] = uid;
              System.arraycopy(args, 1, callArgs, 3, args.length - 1);
              return method.invoke(sessionCallback, callArgs);
            }
          }
          // An unmatched call is silently ignored and answers null, or false or zero for a
          // primitive return.
          return null;
      }
    }
  }

  /**
   * Each proxy has one handler, which receives the called method's name and arguments.
   */
  private interface Handler {
    Object handle(String name, Object[] args) throws Exception;
  }

  private static <T extends IInterface> T proxy(Class<T> type, Handler handler) {
    // Every proxy gets its own Binder, so asBinder gives the same object on each call.
    Binder binder = new Binder();
    @SuppressWarnings("unchecked")
    T instance = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // asBinder is answered here, so handlers never see it.
      if (method.getName().equals("asBinder")) return binder;
      if (method.getDeclaringClass() == Object.class) {
        // Object methods are handled here: equals compares identity, hashCode is the identity
        // hash, and toString gives a name such as ISessionProxy.
        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
            ? System.identityHashCode(proxy) : type.getSimpleName() + "Proxy";
      }
      try {
        Object result = handler.handle(method.getName(), args);
        Class<?> returnType = method.getReturnType();
        // Returning null for a primitive would throw, so a boolean return gets false, a long 0L
        // and any other primitive 0.
        if (result == null && returnType.isPrimitive() && returnType != void.class) {
          return returnType == boolean.class ? false : returnType == long.class ? 0L : 0;
        }
        return result;
      } catch (InvocationTargetException e) {
        // Unwraps reflective calls from the default branch, so the caller sees the session
        // callback's own exception.
        throw e.getCause();
      }
    });
    // With the proxy attached under the interface's descriptor, queryLocalInterface on this
    // binder, and so Stub.asInterface, gives back the proxy itself.
    binder.attachInterface(instance, type.getName());
    return instance;
  }
}
