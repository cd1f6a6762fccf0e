/*
 * Reacts to package added or replaced broadcasts by taking the package name from the intent's data
 * URI, recording the install in the app database, and then calling each live registered listener.
 * Listeners sit in a static list of weak references, and every access to that list synchronizes on
 * the list itself. Registering a listener does not keep it alive. Cleared references are pruned
 * during notification.
 */
package com.obbevik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obbevik.util.ApkInstaller;
import com.obbevik.util.PrefsHelper;
import com.obbevik.db.AppInfoDatabase;
import com.obbevik.model.AppInfoItem;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {
    /**
     * Held weakly, so an entry whose listener was garbage-collected stays in the list until
     * notifyListeners removes it.
     */
    public static List<WeakReference<PackageInstalledListener>> listeners = new ArrayList<>();

    public static void addListener(PackageInstalledListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // Compares by identity, so registering the same object twice adds only one entry.
            for (WeakReference<PackageInstalledListener> tempListener : listeners) {
                if (tempListener.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static void removeListener(PackageInstalledListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                // Only the first matching entry is removed.
                if (listeners.get(i).get() == listener) {
                    listeners.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // A data string such as "package:com.example.app" yields "com.example.app" as the
            // scheme-specific part.
            URI uri = URI.create(intent.getDataString());
            String packageName = uri.getSchemeSpecificPart();

            Log.d("HH", "package installed = " + packageName);

            // 数据库记录应用安装完成
            recordInstall(context, packageName);

            // 通知监听器
            notifyListeners(context, packageName);
        }
    }

    private static void notifyListeners(Context context, String packageName) {
        synchronized (listeners) {
            int i = 0;
            while (i < listeners.size()) {
                PackageInstalledListener listener = listeners.get(i).get();
                if (listener == null) {
                    // 已回收的监听器直接移除，下标不变
                    listeners.remove(i);
                    // The index is not advanced because removing entry i shifts the next entry
                    // into position i.
                    continue;
                }
                // Listeners run on the receiving thread while the list lock is held, so a slow
                // listener delays other add, remove and notify calls.
                listener.onPackageInstalled(context, packageName);
                i++;
            }
        }
    }

    private void recordInstall(Context context, String pkgName) {
        AppInfoDatabase db = AppInfoDatabase.getInstance(context);
        AppInfoItem info = db.getByPackageName(pkgName);
        // Packages with no database record or with an empty apkDir are ignored, so the install
        // time, installed flag and events are recorded only for tracked apps.
        if (info == null || TextUtils.isEmpty(info.apkDir)) {
            return;
        }
        PrefsHelper helper = new PrefsHelper(context);
        long now = System.currentTimeMillis();
        helper.setLastInstallTime(now);
        info.installed = true;
        db.saveItem(info);

        ApkInstaller.onInstalled(context, pkgName);
        // Two events are sent: a general install counter and one keyed by the package name.
        com.analytics.sdk.agent.event.StatsAgent.onEvent(context, "installed", 1L);
        com.analytics.sdk.agent.event.StatsAgent.onEvent(context, "install_" + pkgName, 1L);
    }

    public interface PackageInstalledListener {
        void onPackageInstalled(Context context, String packageName);
    }
}
