/*
 * Checks a release feed for a newer build of the running package, downloads and verifies that
 * build in the background, and offers to install it from whatever activity is in the foreground.
 * install starts the flow by scheduling a periodic job and hooking activity resumes. check runs on
 * one worker thread: it fetches and validates the JSON, downloads to a temporary file, and checks
 * size, SHA-256, package name, version code and signers. It then records the ready version in
 * preferences, which offer and installReady read on the main thread. The static fields busy,
 * offered and current are shared between the worker and main threads.
 */
package local.orderpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AutoUpdates {
    public static final String ORIGIN = "https://updates.example";
    /**
     * A single worker thread means downloads and file moves in the verified-updates directory
     * never run concurrently.
     */
    static final ExecutorService work = Executors.newSingleThreadExecutor();
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A weak reference, so a finished activity can still be collected while a check is running.
     */
    static WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Read and written only under the class lock, so that two callers cannot both start a check.
     */
    static boolean busy;
    static boolean installed;
    /**
     * Holds the version code whose dialog has already been shown in this process, so a later
     * resume does not show it again. Zero means nothing has been offered yet.
     */
    static long offered;

    /**
     * The result names the feed path segment, and it must also equal the feed's "app" field. Any
     * package not listed here falls back to "driver".
     */
    static String channel(Context x) {
        String p = x.getPackageName();
        if (p.equals("local.pridepark.admin.repair")) return "admin";
        if (p.equals("local.pridepark.support")) return "support";
        return "driver";
    }

    /**
     * Holds origin, ready, hash, size, name and checked. The ready, hash and size values must
     * describe the same file.
     */
    static SharedPreferences prefs(Context x) { return x.getSharedPreferences("auto_updates_v2", Context.MODE_PRIVATE); }

    /** The release feed's origin: ORIGIN unless the "origin" setting points elsewhere (a stand-in feed in runs). */
    static String origin(Context x) { return prefs(x).getString("origin", ORIGIN); }

    /**
     * Repeated calls do nothing. Only the first resumed activity in the process triggers a check;
     * every resume, including the first, calls offer.
     */
    public static synchronized void install(Application app) {
        if (installed) return; installed = true;
        schedule(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            boolean first = true;
            @Override public void onActivityResumed(Activity a) { current = new WeakReference<>(a); if (first) { first = false; check(a, false, null); } offer(a); }
            // The identity check stops this from clearing a reference that a different activity's
            // resume has already set.
            @Override public void onActivityPaused(Activity a) { if (current.get() == a) current.clear(); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Job 33801 runs every 6 × 60 × 60 × 1000 = 21,600,000 ms on any network and persists across
     * reboots. A scheduling failure is ignored so that install still registers the callbacks.
     */
    static void schedule(Context x) {
        try {
            JobScheduler s = (JobScheduler) x.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            s.schedule(new JobInfo.Builder(33801, new ComponentName(x, AutoUpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(6L * 60 * 60 * 1000).build());
        } catch (Exception ignored) {}
    }

    /**
     * Resetting offered lets the dialog reappear after a manual check, even if the user chose
     * "later" before.
     */
    public static void manual(Activity a) { offered = 0; check(a, true, null); }

    /**
     * done runs on the main thread once the check finishes. If a check is already running, done
     * runs at once on the caller's thread instead. The application context keeps the worker from
     * holding an activity.
     */
    public static void check(Context x, boolean manual, Runnable done) {
        Context c = x.getApplicationContext();
        synchronized (AutoUpdates.class) { if (busy) { if (done != null) done.run(); return; } busy = true; }
        work.execute(() -> {
            String text = "";
            try {
                JSONObject j = new JSONObject(readJson(new URL(origin(c) + "/releases/" + channel(c) + "/update.json")));
                PackageInfo current = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                long currentCode = version(current);
                long latest = j.optLong("version_code", 0);
                if (!j.optBoolean("ok") || !channel(c).equals(j.optString("app"))) throw new IOException("Некорректный канал обновления");
                // Returning here still runs the finally block, so the checked time, the busy reset
                // and the UI post all still happen.
                if (latest <= currentCode) { text = "Установлена последняя версия"; return; }
                long size = j.optLong("size");
                String hash = j.optString("sha256");
                URL base = new URL(origin(c));
                URL url = new URL(base, j.getString("download_url"));
                if (!validMetadata(channel(c), latest, size, hash, url, base)) throw new IOException("Не удалось проверить обновление");
                File dir = new File(c.getFilesDir(), "verified-updates");
                dir.mkdirs();
                // Files are named by version code, for example 42.apk.
                File apk = new File(dir, latest + ".apk");
                // A copy already on disk is reused only if its size and hash still match the feed.
                if (!apk.isFile() || apk.length() != size || !sha(apk).equalsIgnoreCase(hash)) {
                    File temp = new File(dir, "download.part");
                    try {
                        download(url, temp, size, hash);
                        validateApk(c, temp, latest);
                        // Because && binds before ||, this fails when an old copy cannot be
                        // deleted or when the rename fails.
                        if (apk.exists() && !apk.delete() || !temp.renameTo(apk)) throw new IOException();
                    } finally {
                        // After a successful rename the temporary file is gone, so this delete
                        // only removes leftovers from a failure.
                        temp.delete();
                    }
                }
                // A reused copy gets the same package and signer checks as a fresh download.
                validateApk(c, apk, latest);
                // The ready version is written only after validation, because offer and
                // installReady trust it.
                prefs(c).edit().putLong("ready", latest).putString("hash", hash).putLong("size", size).putString("name", j.optString("version_name")).apply();
                // Only other versions' .apk files are removed; download.part does not end in .apk.
                for (File old : dir.listFiles()) if (!old.equals(apk) && old.getName().endsWith(".apk")) old.delete();
                text = "Обновление скачано";
            } catch (Exception ignored) {
                text = "Не удалось проверить обновление. Повторим автоматически";
            } finally {
                prefs(c).edit().putLong("checked", System.currentTimeMillis()).apply();
                synchronized (AutoUpdates.class) { busy = false; }
                String finalText = text;
                // The toast is shown only for manual checks. offer runs after every outcome, so an
                // update downloaded earlier can still be offered. done runs even when no activity
                // is visible.
                ui.post(() -> {
                    Activity active = current.get();
                    if (active != null && !active.isFinishing()) {
                        if (manual) Toast.makeText(active, finalText, Toast.LENGTH_LONG).show();
                        offer(active);
                    }
                    if (done != null) done.run();
                });
            }
        });
    }

    /**
     * Size must be from 1001 bytes to 120 MiB (125,829,120). The hash must be 64 hex digits. The
     * URL must use HTTPS on the feed origin's host and port (the default port or 443 for ORIGIN),
     * with no credentials, query or fragment, under /releases/<channel>/, without "..", and ending
     * in .apk.
     */
    static boolean validMetadata(String channel, long version, long size, String hash, URL url, URL origin) {
        return version > 0 && size > 1000 && size <= 120L * 1024 * 1024 && hash.matches("[a-fA-F0-9]{64}")
            && "https".equals(url.getProtocol()) && origin.getHost().equals(url.getHost())
            && (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) == (origin.getPort() == -1 ? origin.getDefaultPort() : origin.getPort())
            && url.getUserInfo() == null && url.getQuery() == null
            && url.getRef() == null && url.getPath().startsWith("/releases/" + channel + "/")
            && !url.getPath().contains("..") && url.getPath().endsWith(".apk");
    }

    /**
     * Redirects are not followed, so a 3xx response counts as failure like any other non-200
     * status. getResponseCode is what opens the connection.
     */
    static HttpURLConnection open(URL u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException(); }
        return c;
    }

    static String readJson(URL u) throws Exception {
        HttpURLConnection c = open(u);
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            // The check runs before the write, so a body of 65,536 bytes passes and one of 65,537
            // bytes throws.
            for (int n; (n = in.read(buf)) != -1;) { if (out.size() + n > 65536) throw new IOException(); out.write(buf, 0, n); }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Reading stops as soon as the total passes the declared size. After the stream ends, both the
     * exact length and the hash must match. On failure the caller deletes the partial file.
     */
    static void download(URL u, File out, long size, String hash) throws Exception {
        HttpURLConnection c = open(u);
        long total = 0;
        try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1;) {
                total += n; if (total > size) throw new IOException();
                os.write(buf, 0, n);
            }
        } finally { c.disconnect(); }
        if (total != size || !sha(out).equalsIgnoreCase(hash)) throw new IOException();
    }

    static String sha(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) != -1;) d.update(b, 0, n);
        }
        // The 32-byte digest becomes 64 lowercase hex characters. Callers compare it ignoring
        // case.
        return hex(d.digest());
    }
    /**
     * Masking with 255 turns the signed byte -1 into 255, so it prints as "ff".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }

    /**
     * From API 28 this is the full long version code; before that it is the int versionCode.
     */
    static long version(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode; }

    /**
     * Each signer is reduced to the SHA-256 of its certificate bytes. No signers at all is treated
     * as an error, not as an empty set.
     */
    static Set<String> certs(PackageInfo p) throws Exception {
        Signature[] s = Build.VERSION.SDK_INT >= 28 ? (p.signingInfo == null ? null : p.signingInfo.getApkContentsSigners())
            : p.signatures;
        if (s == null || s.length == 0) throw new IOException();
        Set<String> r = new HashSet<>();
        for (Signature x : s) r.add(hex(MessageDigest.getInstance("SHA-256").digest(x.toByteArray())));
        return r;
    }

    /**
     * The archive must parse and match the package name, the exact expected version and the
     * installed signer set. It must also be newer than the installed build.
     */
    static void validateApk(Context c, File f, long version) throws Exception {
        PackageManager m = c.getPackageManager();
        int flag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = m.getPackageArchiveInfo(f.getAbsolutePath(), flag);
        PackageInfo installed = m.getPackageInfo(c.getPackageName(), flag);
        if (archive == null || !c.getPackageName().equals(archive.packageName) || version(archive) != version
            || version(archive) <= version(installed) || !certs(archive).equals(certs(installed))) throw new IOException();
    }

    static void offer(Activity a) {
        try {
            long target = prefs(a).getLong("ready", 0);
            // After the update is installed, the stored ready version is no longer newer, so the
            // dialog stops appearing.
            if (target <= version(a.getPackageManager().getPackageInfo(a.getPackageName(), 0)) || offered == target) return;
            if (!new File(a.getFilesDir(), "verified-updates/" + target + ".apk").isFile()) return;
            // This is set before the dialog shows, so choosing "later" keeps it hidden until a
            // manual check or a new process.
            offered = target;
            new AlertDialog.Builder(a)
                .setTitle("Обновление готово")
                .setMessage("Новая версия уже скачана. Установить обновление приложения?")
                .setPositiveButton("Установить", (d, w) -> installReady(a, target))
                .setNegativeButton("Позже", (d, w) -> {})
                .show();
        } catch (Exception ignored) {}
    }

    static void installReady(Activity a, long version) {
        try {
            File apk = new File(a.getFilesDir(), "verified-updates/" + version + ".apk");
            // The stored file is hashed again before handing it on, in case it changed since
            // download.
            if (apk.length() != prefs(a).getLong("size", 0) || !sha(apk).equalsIgnoreCase(prefs(a).getString("hash", ""))) throw new IOException();
            validateApk(a, apk, version);
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));
                // Clearing offered lets the dialog come back when the user returns from the
                // settings screen.
                offered = 0; return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The URI uses authority <package>.verified-updates with path apk/<version>.apk. The
            // flag grants the handling installer permission to read it.
            Uri uri = Uri.parse("content://" + a.getPackageName() + ".verified-updates/apk/" + version + ".apk");
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(install);
        } catch (Exception e) {
            Toast.makeText(a, "Не удалось открыть обновление. Проверьте его заново", Toast.LENGTH_LONG).show();
        }
    }
}
