/*
 * Runs FilesActivity against a live TrackingService built with TrackingRig, with the sensor device
 * class replaced by ShadowSensorDevice. setUp starts the service, waits for the device's first
 * frame, opens the activity and waits until it has sent >MDF;MDF, so every test begins from the
 * same exchange. listFiles opens the file menu and waits for the >LS request, the expected list
 * size and the completion toast. Downloads are expected in both the backup and register folders.
 * The tests cover a good download, a line-count mismatch, a missing file, entries with a wrong id
 * or no size, leaving during the list request, and pressing back during a download.
 */
package ec.com.ubicar.ubicargo.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import ec.com.ubicar.stubs.ShadowSensorDevice;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.TrackingRig;
import ec.com.ubicar.ubicargo.Wait;
import ec.com.ubicar.ubicargo.utils.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config shadow swaps the app's sensor device class for ShadowSensorDevice, which connects it
 * to rig.device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorDevice.class)
public class FilesActivityTest {

    private static final String FILE = TrackingRig.ID + "_DB.txt";
    /**
     * Each record has nine semicolon-separated fields. The same shape appears in
     * TrackingServiceTest's register files.
     */
    private static final List<String> LINES = Arrays.asList(
            "1;-0.10000;-78.40000;16122026;10:15;G;80;4.50;70.00",
            "2;-0.20000;-78.50000;16122026;10:20;N;79;5.00;71.00",
            "3;-0.30000;-78.60000;16122026;10:25;G;78;5.50;72.00");

    private TrackingRig rig;
    private ActivityController<FilesActivity> controller;
    private FilesActivity activity;
    private ListView list;
    /**
     * A successful download lands here, and the failure tests check that nothing is left here.
     */
    private final File backup = new File(DataUtils.getFullPathBackupDirectory() + FILE);

    @Before
    public void setUp() throws Exception {
        rig = new TrackingRig();
        // Both folders are created up front because listsAndDownloadsAFile reads the downloaded
        // file back from each.
        new File(DataUtils.getFullPathBackupDirectory()).mkdirs();
        new File(DataUtils.getFullPathRegisterDirectory()).mkdirs();
        rig.startService();
        // The device must have received at least one frame, the service's first, before the
        // activity is built.
        Wait.until(">BTK", () -> !rig.device.received().isEmpty());
        controller = Robolectric.buildActivity(FilesActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        Wait.until(">MDF", () -> rig.device.received().contains(">MDF;MDF"));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * The three conditions together ensure the list request went out, the adapter holds count
     * entries and the activity declared the list complete.
     */
    private void listFiles(int count) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.file);
        Wait.until("the list end", () -> rig.device.received().stream().anyMatch(f -> f.startsWith(">LS")) && list.getCount() == count
                && ShadowToast.showedToast(activity.getString(R.string.files_msg_list_completed)));
    }

    @Test
    public void listsAndDownloadsAFile() throws Exception {
        rig.device.addFile(FILE, LINES.toArray(new String[0]));
        listFiles(1);
        shadowOf(list).populateItems();
        // The three lines hold 153 characters, so the reported 159 bytes are 6 more, which works
        // out to two bytes per line end.
        assertEquals("159 B", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.fileSize)).getText().toString());

        // The item click starts the download. Success is signalled only by the received-ok toast
        // naming FILE.
        shadowOf(list).performItemClick(0);
        String received = activity.getString(R.string.files_msg_file_received_ok, FILE);
        Wait.until("the file", () -> ShadowToast.showedToast(received));

        // readAllLines drops line ends, so the file text compares line for line with LINES.
        assertEquals(LINES, Files.readAllLines(backup.toPath()));
        assertEquals(LINES, Files.readAllLines(new File(DataUtils.getFullPathRegisterDirectory() + FILE).toPath()));
        // A downloaded file leaves the list, taking it from 1 entry to 0.
        assertEquals(0, list.getCount());
    }

    @Test
    public void wrongTotalDeletesTheFile() throws Exception {
        // The app takes a line equal to the one before as sent again, so the device's total differs.
        rig.device.addFile(FILE, LINES.get(0), LINES.get(1), LINES.get(1));
        listFiles(1);
        shadowOf(list).performItemClick(0);
        String error = activity.getString(R.string.files_msg_file_received_error, FILE);
        Wait.until("the error", () -> ShadowToast.showedToast(error));

        // After a failed count, no partial file may remain in the backup folder.
        assertFalse(backup.exists());
    }

    @Test
    public void missingFileIsReportedNotFound() throws Exception {
        // addFile puts a "name;size" entry straight into the list without the device listing it,
        // so the device has no such file to send.
        FilesActivity.addFile(FILE + ";159");
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        String notFound = activity.getString(R.string.files_msg_file_not_found, FILE);
        Wait.until("not found", () -> ShadowToast.showedToast(notFound));

        assertFalse(backup.exists());
    }

    @Test
    public void entriesOfAnotherIdOrWithoutSizeAreRefused() throws Exception {
        // The entry's id XYZ999 is not the rig's ABC123. The fixed 300 ms waits are needed because
        // a refused entry sends no frame to wait on.
        rig.device.addFile("XYZ999_DB.txt", LINES.get(0));
        listFiles(1);
        shadowOf(list).performItemClick(0);
        Wait.run(300);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_msg_file_wrong_id)));

        // An entry with no ";size" part is refused before any request.
        FilesActivity.addFile(FILE);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Wait.run(300);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_msg_file_wrong_size, FILE)));
        // Neither refusal reaches the device, so no >FLE frame was ever sent.
        assertFalse(rig.device.received().stream().anyMatch(f -> f.startsWith(">FLE")));
    }

    @Test
    public void leavingDuringTheListRequestLeavesFileMode() throws Exception {
        // With no answer, the list request never completes, and the activity is torn down in the
        // middle of it.
        rig.device.stopAnswering();
        shadowOf(activity).clickMenuItem(R.id.file);
        controller.pause().stop().destroy();
        // idleFor moves the paused looper's clock 5 s ahead, so tasks posted with a delay get to
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Wait.run(300);

        List<String> frames = rig.device.received();
        // The last frame the device got must be >MDS;MDS.
        assertEquals(">MDS;MDS", frames.get(frames.size() - 1));
    }

    @Test
    public void backDuringDownloadAsksToStop() throws Exception {
        rig.device.addFile(FILE, LINES.toArray(new String[0]));
        listFiles(1);
        shadowOf(list).performItemClick(0);
        activity.onBackPressed();
        Wait.run(200);
        // Advancing the clock 100 ms lets the delayed dialog work run before the dialog is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
