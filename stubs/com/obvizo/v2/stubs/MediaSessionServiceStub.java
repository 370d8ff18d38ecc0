/*
 * Stand-in for Android's media session service, which Robolectric lacks; not part of the app. A
 * session's ISession, its token's ISessionController and their IBinder are one proxy, which keeps
 * the metadata for the controllers and hands a call such as pause(pkg) to the session as onPause.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

@Implements(MediaSessionManager.class)
public class MediaSessionServiceStub extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        MediaMetadata[] metadata = new MediaMetadata[1];
        return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class, ISessionController.class, IBinder.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": case "getController": case "queryLocalInterface": return proxy;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "session " + tag;
                        case "getMetadata": return metadata[0];
                        case "registerCallback": callbacks.add((ISessionControllerCallback) args[1]); return null;
                        case "unregisterCallback": callbacks.remove(args[0]); return null;
                        case "setMetadata":
                            metadata[0] = (MediaMetadata) args[0];
                            for (ISessionControllerCallback callback : callbacks) callback.onMetadataChanged(metadata[0]);
                            return null;
                        case "destroySession":
                            for (ISessionControllerCallback callback : callbacks) callback.onSessionDestroyed();
                            return null;
                    }
                    String name = method.getName().replaceFirst("^send", "");
                    name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method target : MediaSession.CallbackStub.class.getMethods()) {
                        if (target.getName().equals(name) && args != null
                                && target.getParameterCount() == args.length + 2) {
                            Object[] targetArgs = new Object[args.length + 2];
                            targetArgs[0] = args[0];
                            // This process's pid and uid are passed, where Android's session
                            // service passes the calling client's.
                            targetArgs[1] = Process.myPid();
                            targetArgs[2] = Process.myUid();
                            System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                            return target.invoke(cbStub, targetArgs);
                        }
                    }
                    Class<?> type = method.getReturnType();
                    // Any call neither listed above nor matched to a callback method does nothing
                    // and returns 0, false or null, where Android's session service would act on
                    // it and return the session's real value.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }

    /** Lets MediaController run as Android wrote it, through the session's binder above. */
    @Implements(MediaController.class)
    public static class Controller {
    }
}
