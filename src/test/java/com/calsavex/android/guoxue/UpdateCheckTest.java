/*
 * Runs HomeActivity's update check end to end against a server started as a separate Java process
 * that serves a release directory holding release.properties and an APK. The first serve() starts
 * that process and later tests reuse it, each rewriting the properties and the APK before home is
 * built; stopServer() ends it after the class and also inside the outage test, after which the
 * next serve() starts a new one. Outcomes are read from HomeActivity's log lines under tag
 * kyl_HomeActivity, whose timestamps follow the looper's fake clock, and from the dialogs
 * Robolectric records.
 */
package com.calsavex.android.guoxue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calsavex.android.guoxue.host.Device;
import com.calsavex.checkupdate.UpdateManager;
import com.obtazo.library.util.FileUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check HomeActivity runs, against stubs/update-server/UpdateServer.java on update.example:80. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String NOTE = "新增《论语》全集";
    private static final File release = new File("target/update-release");
    private static Process server;
    /**
     * Refilled from seed 7 in setUp, so every test serves and expects the same 40000 bytes.
     */
    private final byte[] apk = new byte[40000];
    private Activity home;

    @Before
    public void setUp() {
        Device.start();
        // Log times follow the main looper's fake clock, so the outage test can measure retry gaps
        // in that clock.
        ShadowLog.setTimeSupplier(() -> String.valueOf(SystemClock.uptimeMillis()));
        // Static, so it is reset here; otherwise it would keep its value from an earlier test.
        UpdateManager.isShowingDialog = false;
        new Random(7).nextBytes(apk);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * Writes the properties the check reads (the tests expect version_code 2 to be newer than the
     * app and 1 not; forceUpdate 1 forces) and the APK. A running server is reused; otherwise one
     * is started and polled every 50 ms until port 80 accepts, failing after 60 s or once the
     * process dies.
     */
    private void serve(int versionCode, int forceUpdate) throws Exception {
        release.mkdirs();
        String props = "version_name=2.0\nversion_code=" + versionCode + "\nversion_note=" + NOTE
                + "\nforceUpdate=" + forceUpdate + "\ntype=304\napk=guoxue.apk\n";
        Files.write(new File(release, "release.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
        putApk(apk);
        if (server != null) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/update-server/UpdateServer.java", release.getPath(), "80").inheritIO().start();
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException e) {
                assertTrue("update server not up", System.currentTimeMillis() < end && server.isAlive());
            }
        }
    }

    private void putApk(byte[] bytes) throws IOException {
        Files.write(new File(release, "guoxue.apk").toPath(), bytes);
    }

    /** Opens HomeActivity and waits for the check's first answer; returns the dialog shown then, if any. */
    private Dialog startHome() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The check's answer comes over the network in real time, so this polls until the first
        // status line is logged.
        waitFor(() -> !statuses().isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Messages of HomeActivity's lines that start with prefix, cut after it, e.g.
     * "onUpdateReturned: NEED" gives "NEED".
     */
    private static List<String> logs(String prefix) {
        return ShadowLog.getLogsForTag("kyl_HomeActivity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).map(msg -> msg.substring(prefix.length())).collect(Collectors.toList());
    }

    private static List<String> statuses() {
        return logs("onUpdateReturned: ");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertInstallStarted() throws IOException {
        // The install is the next activity start; the file its data points to must hold the served
        // bytes exactly.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void noNewerVersionShowsNoDialog() throws Exception {
        serve(1, 0);
        assertNull(startHome());
        assertEquals(Collections.singletonList("NO_NEED"), statuses());
    }

    @Test
    public void updateDownloadsWithProgressAndStartsTheInstall() throws Exception {
        serve(2, 0);
        Dialog dialog = startHome();
        assertEquals("发现新版本（2.0）", text(dialog, R.id.checkupdate_tv_version));
        assertEquals(NOTE, text(dialog, R.id.checkupdate_tv_message));
        dialog.findViewById(R.id.checkupdate_btn_update).performClick();
        waitFor(() -> statuses().contains("FINISHED"));
        // Downloading shows a progress dialog, which must be closed once FINISHED is logged and
        // the install started.
        assertEquals(Arrays.asList("NEED", "START", "FINISHED"), statuses());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals("下载中", shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());
        assertInstallStarted();
    }

    @Test
    public void forcedUpdateHasNoIgnoreAndBackClosesTheApp() throws Exception {
        serve(2, 1);
        Dialog dialog = startHome();
        assertEquals(View.GONE, dialog.findViewById(R.id.checkupdate_btn_ignore).getVisibility());
        // Back on a forced update dialog cancels and finishes home rather than only closing the
        // dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> home.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("NEED", "CANCEL"), statuses());
    }

    @Test
    public void failedForcedDownloadClosesItsProgressAndUpdateCanBeClickedAgain() throws Exception {
        serve(2, 1);
        Dialog dialog = startHome();
        // With the APK gone the download fails; the latest dialog is then the closed progress
        // dialog, while the update dialog stays up for a second try.
        new File(release, "guoxue.apk").delete();
        dialog.findViewById(R.id.checkupdate_btn_update).performClick();
        waitFor(() -> statuses().contains("FAILED"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialog.isShowing());
        putApk(apk);
        dialog.findViewById(R.id.checkupdate_btn_update).performClick();
        waitFor(() -> statuses().contains("FINISHED"));
        assertEquals(Arrays.asList("NEED", "START", "FAILED", "START", "FINISHED"), statuses());
    }

    @Test
    public void ignoreClosesTheDialogWithCancel() throws Exception {
        serve(2, 0);
        Dialog dialog = startHome();
        dialog.findViewById(R.id.checkupdate_btn_ignore).performClick();
        // Runs the work the click posted before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertEquals(Arrays.asList("NEED", "CANCEL"), statuses());
    }

    @Test
    public void md5MismatchDeletesTheFileAndOffersToDownloadAgain() throws Exception {
        serve(2, 0);
        Dialog dialog = startHome();
        // The served bytes change after the check has answered, so the download no longer matches
        // what the check reported; the test expects no FAILED line, the downloaded file deleted,
        // and an AlertDialog whose positive button downloads again.
        byte[] other = apk.clone();
        other[0]++;
        putApk(other);
        dialog.findViewById(R.id.checkupdate_btn_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("文件下载校验失败,是否重新下载", text(failed, android.R.id.message));
        assertFalse(new File(FileUtil.urlToFilename("http://update.example/guoxue.apk")).exists());
        putApk(apk);
        assertEquals("重新下载", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> statuses().contains("FINISHED"));
        assertEquals(Arrays.asList("NEED", "START", "START", "FINISHED"), statuses());
        assertInstallStarted();
    }

    @Test
    public void serverDownFailsAndHomeChecksAgainAfterTwoSecondsFourTimesAtMost() throws Exception {
        // With no server each check fails; HomeActivity logs FAILED, then "run: " when it checks
        // again.
        stopServer();
        Robolectric.buildActivity(HomeActivity.class).setup();
        for (int i = 0; i < 4; i++) {
            // Waits until the latest check has answered, that is more statuses than retries, then
            // moves the clock 2 s so the next retry can fire.
            waitFor(() -> statuses().size() > logs("run: ").size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(Collections.nCopies(4, "FAILED"), statuses());
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("kyl_HomeActivity").stream()
                .filter(l -> l.msg.startsWith("onUpdateReturned: ") || l.msg.startsWith("run: ")).collect(Collectors.toList());
        // FAILED, run, FAILED, run, FAILED, run, FAILED: no retry follows the fourth failure, so
        // home checks four times at most.
        assertEquals(7, lines.size());
        // Each retry, at odd index i, must come 2000 to 2099 ms of clock after the failure just
        // before it.
        for (int i = 1; i < 7; i += 2) {
            long gap = Long.parseLong(lines.get(i).timeString) - Long.parseLong(lines.get(i - 1).timeString);
            assertTrue(lines.get(i).msg.startsWith("run: ") && gap >= 2000 && gap < 2100);
        }
    }
}
