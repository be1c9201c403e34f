/*
 * Runs the update path against a local HTTPS update feed. Before each test, a 4096-byte APK is
 * published as version 2 ("1.1"). The server's trust becomes the process-wide default socket
 * factory, the app's update origin is pointed at the server, and the installed package and the
 * parsed archive are given the same signer. The first test waits for the offer dialog, confirms it
 * and checks the installer intent and the size of the file it gets. The second shows that a
 * plain-HTTP feed, a changed byte and an extra byte each leave nothing ready, while the exact file
 * marks version 2 ready. The teardown restores the socket factory and stops the server.
 */
package local.orderpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.updates.UpdateServer;

/** Updates: the feed's APK is downloaded, checked against its size, hash and signer, and offered for install. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    UpdateServer server;
    javax.net.ssl.SSLSocketFactory previous;
    /**
     * These are the APK bytes the feed publishes. Their 4096-byte length is the size the install
     * test reads back through the file provider.
     */
    byte[] apk = new byte[4096];

    /**
     * Builds a SigningInfo with one fixed signature through Robolectric's shadow. Because both the
     * installed build and the archive get it, their signers match.
     */
    static SigningInfo signer() {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        return info;
    }

    @Before
    public void feed() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // The feed and its APK come over HTTPS, from a stand-in that the device trusts.
        server = new UpdateServer(true);
        // The default is process-wide, so it is saved here and put back in close().
        previous = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.trust().getSocketFactory());
        // Version 2 matches the archive's versionCode and the value expected under "ready".
        server.publish("driver", 2, "1.1", apk);
        Application app = (Application) AppDriver.app();
        app.getSharedPreferences("auto_updates_v2", 0).edit().putString("origin", server.url()).commit();
        // The installed build (version 1) and what the package parser reads from the downloaded file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signingInfo = signer();
        // Archive info is registered for both the partial download path and the final "2.apk"
        // path, so whichever file the app parses reads as version 2 with the same signer.
        for (String name : new String[]{"download.part", "2.apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getFilesDir(), "verified-updates/" + name).getPath(), archive);
    }

    @After
    public void close() {
        // Restores the default socket factory so that later tests don't keep this server's trust.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.close();
    }

    @Test
    public void anUpdateIsDownloadedOnStartAndOfferedForInstall() throws Exception {
        AutoUpdates.installed = false;
        AutoUpdates.install((Application) AppDriver.app());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Downloading and checking run in the background, so the test waits until the offer dialog
        // is showing.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Installs from this app are allowed before the tap, so confirming leads straight to the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, so the install intent has started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the verified file through the app's file provider.
        try (Cursor file = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            file.moveToFirst();
            // The provider reports the file's size as exactly the published 4096 bytes.
            assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void aDownloadThatDiffersFromTheFeedOrComesOverPlainHttpIsRefused() throws Exception {
        // This server serves plain HTTP, and a check against it must not mark any version ready.
        try (UpdateServer plain = new UpdateServer()) {
            plain.publish("driver", 2, "1.1", apk);
            AutoUpdates.prefs(AppDriver.app()).edit().putString("origin", plain.url()).commit();
            AtomicBoolean done = new AtomicBoolean();
            AutoUpdates.check(AppDriver.app(), false, () -> done.set(true));
            AppDriver.await(done::get);
            assertEquals(0, AutoUpdates.prefs(AppDriver.app()).getLong("ready", 0));
            // The origin goes back to the HTTPS server for the remaining cases.
            AutoUpdates.prefs(AppDriver.app()).edit().putString("origin", server.url()).commit();
        }
        byte[] damaged = apk.clone();
        // The damaged copy changes byte 100 from 7 to 8 and keeps the length. The longer copy adds
        // one byte. One case differs in content at the same size, the other in size.
        damaged[100] = 8;
        byte[] longer = Arrays.copyOf(apk, apk.length + 1);
        for (byte[] served : new byte[][]{damaged, longer}) {
            server.releases.get("driver").file = served;
            AtomicBoolean done = new AtomicBoolean();
            AutoUpdates.check(AppDriver.app(), false, () -> done.set(true));
            AppDriver.await(done::get);
            assertEquals(0, AutoUpdates.prefs(AppDriver.app()).getLong("ready", 0));
            // A refused download leaves no verified file behind.
            assertFalse(new File(AppDriver.app().getFilesDir(), "verified-updates/2.apk").exists());
        }
        server.releases.get("driver").file = apk;
        AtomicBoolean done = new AtomicBoolean();
        AutoUpdates.check(AppDriver.app(), false, () -> done.set(true));
        AppDriver.await(done::get);
        // With the exact bytes served again, "ready" becomes 2.
        assertEquals(2, AutoUpdates.prefs(AppDriver.app()).getLong("ready", 0));
    }
}
