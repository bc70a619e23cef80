/*
 * Handles calls on dynamic proxies and routes each by kind. Kinds 0 and 1 hand the promise, proxy,
 * method and arguments to RNDeviceModule helpers and return their result. Any other kind treats
 * target as an ImageReceiver.
 */
package app.bridge;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Promise;
import com.learnium.RNDeviceInfo.RNDeviceModule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import image.ImageReceiver;

public final class ProxyInvocationHandler implements InvocationHandler {
    public final int kind;
    public final Object target;

    public ProxyInvocationHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        switch (this.kind) {
            case 0:
                return RNDeviceModule.b((Promise) this.target, proxy, method, args);
            case 1:
                return RNDeviceModule.a((Promise) this.target, proxy, method, args);
            default:
                ImageReceiver receiver = (ImageReceiver) this.target;
                // Only onImageAvailable does anything and every other method returns null; the
                // bitmap comes from the second argument and is posted to the receiver's UI handler
                // as DeferredTask kind 24.
                if (method.getName().equals("onImageAvailable")) {
                    Bitmap bmp = (Bitmap) args[1];
                    receiver.uiHandler.post(new DeferredTask(24, receiver, bmp));
                    return null;
                }
                return null;
        }
    }
}
