package com.privonix.touch.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Robolectric creates this in place of App (its "Test" + application class rule) and this does what
 * the Android host does before App.onCreate and Robolectric doesn't, no more: the VM names itself
 * Dalvik (libraries such as Retrofit take their Android behaviour, answers on the main thread, from
 * that name), and the manifest's content providers, Firebase's initialiser among them, are installed.
 */
public class TestApp extends App {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // This is set before super.onCreate so that libraries used in App.onCreate already see the
        // Dalvik name.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Every provider named in the manifest must be on the test classpath, or startup fails
            // with IllegalStateException.
            for (ProviderInfo provider : providers)
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Called last so the providers are installed before App.onCreate, as on a device.
        super.onCreate();
    }
}
