/*
 * Starts an asynchronous install-referrer lookup. The static block resolves the client, listener
 * and details classes once per process. The constructor queues DeferredTask kind 0 on a private
 * single-thread executor, which builds the client and starts its connection by reflection. When
 * any class is null the task is never queued, and referrerClient and referrerListenerProxy stay
 * null.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InstallReferrerFetcher {
    public static final Class installReferrerClientClass;
    public static final Class installReferrerListenerClass;
    public static final Class referrerDetailsClass;

    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Written by DeferredTask kind 0 on the executor thread; null until that task builds the
     * client.
     */
    public Object referrerClient;
    public Object referrerListenerProxy;
    public final SharedPreferences preferences;

    static {
        Class clientClass = null;
        Class listenerClass = null;
        Class detailsClass = null;
        try {
            clientClass = InstallReferrerClient.class;
            listenerClass = InstallReferrerStateListener.class;
            detailsClass = ReferrerDetails.class;
        } catch (Throwable e) {
            // A throw leaves the classes resolved before it set and the rest null; the constructor
            // treats any null as unavailable.
            System.err.println("RNInstallReferrerClient exception. 'installreferrer' APIs are unavailable.");
        }
        installReferrerClientClass = clientClass;
        installReferrerListenerClass = listenerClass;
        referrerDetailsClass = detailsClass;
    }

    public InstallReferrerFetcher(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper whichever thread runs the constructor.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.preferences = context.getSharedPreferences("react-native-device-info", Context.MODE_PRIVATE);
        if (installReferrerClientClass == null || installReferrerListenerClass == null || referrerDetailsClass == null) {
            return;
        }
        // The context becomes the task's argument for newBuilder; the constructor returns without
        // waiting for the connection to start.
        this.executor.execute(new DeferredTask(0, this, context));
    }
}
