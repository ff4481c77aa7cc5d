/*
 * Drives the Search_PunjabiSingleTracks screen under Robolectric. Each test starts from a freshly
 * set-up activity and acts through its search field, search button and result rows. After each
 * action the main looper is idled, so that posted database events and click handlers run before
 * the assertions. Rows are read in on-screen order and matched by text. Downloads, dialogs, toasts
 * and permission requests are then checked through Robolectric's shadows.
 */
package in.elrator.dailylatestsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies shadowed Android services, so the tests can read toasts, dialogs, download
 * requests and permission requests directly.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough to show every track of the test data at once
@Config(qualifiers = "h800dp")
public class Search_PunjabiSingleTracksTest {

    /**
     * The controller is kept so that upArrowFinishesTheScreen can destroy the activity it built.
     */
    private ActivityController<Search_PunjabiSingleTracks> controller;
    private Search_PunjabiSingleTracks activity;
    private EditText field;
    private RecyclerView list;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start, resume and visible, so the views are
        // attached and laid out before any test acts on them.
        controller = Robolectric.buildActivity(Search_PunjabiSingleTracks.class).setup();
        activity = controller.get();
        field = activity.findViewById(R.id.search_fields_punjabisingletracks);
        list = activity.findViewById(R.id.rvImagelist_punjabisingletracks);
    }

    private void idle() {
        // This advances the paused main looper by 100 ms and runs whatever is due, including the
        // listener events the database posts to a main-looper Handler. Without it, search results
        // never reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void searchWithButton(String text) {
        field.setText(text);
        activity.findViewById(R.id.search_btn_search_fields_punjabisingletracks).performClick();
        idle();
    }

    /** The rows on screen from top to bottom. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen would be missed; the h800dp
        // qualifier keeps every track visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // RecyclerView child order need not match visual order, so the rows are sorted by their
        // top edge to give top-to-bottom order.
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String[] shownSongs() {
        return rows().stream().map(row -> text(row, R.id.songid)).toArray(String[]::new);
    }

    private void tapDownload(int row) {
        // The row index is a screen position after the top-edge sort, so 0 means the first track
        // shown.
        rows().get(row).findViewById(R.id.download3).performClick();
        idle();
    }

    private String[] lastRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This returns null when no permission request has been made since the activity started;
        // the rationale test relies on that.
        return request == null ? null : request.requestedPermissions;
    }

    @Test
    public void opensWithToolbarFieldButtonAndEmptyList() {
        Toolbar toolbar = activity.findViewById(R.id.searchpunjabisingletrack_toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        // The title display flag must be off, leaving the toolbar to show only the navigation
        // icon.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue((field.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0);
        // No adapter is set until the first search runs.
        assertNull(list.getAdapter());
    }

    @Test
    public void searchButtonListsMatchingTracksHighestFirstAndHidesKeyboard() {
        // A DONE search runs first without idling, so its posted results are still pending when
        // the button search replaces its adapter.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RecyclerView.Adapter replaced = list.getAdapter();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that the later hidden-keyboard check proves the search
        // hid it.
        imm.showSoftInput(field, 0);

        searchWithButton("L");

        // The matches must appear in exactly this order; the singer and year below are read from
        // the same first row.
        assertArrayEquals(new String[]{"Lehanga", "Laung Laachi"}, shownSongs());
        assertEquals("Jass Manak", text(rows().get(0), R.id.singerid));
        assertEquals("2019", text(rows().get(0), R.id.releasedid));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The pending events of the replaced query must never fill the old adapter.
        assertEquals(0, replaced.getItemCount());
    }

    @Test
    public void keyboardDoneOnEmptyFieldListsEveryTrack() {
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        // An empty query matches all four tracks in the test data, in this order.
        assertArrayEquals(new String[]{"lamberghini", "Lehanga", "Laung Laachi", "Gallan Goodiyaan"}, shownSongs());
    }

    @Test
    public void downloadWithNetworkEnqueuesTheRowsSongIntoDownloads() {
        searchWithButton("L");
        // After searching "L", row 0 is Lehanga, so the single download request must target that
        // track's file.
        tapDownload(0);

        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        assertEquals("https://songs.example.com/punjabi/Lehanga.mp3", shadowOf(request).getUri().toString());
        // The destination is checked only by its ending, because the storage root above Download
        // varies.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Lehanga.mp3"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutNetworkShowsAlertThatOkCloses() {
        // Clearing the active network makes the screen's connectivity check fail, so a download
        // tap shows the alert instead of enqueueing.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        searchWithButton("Lehanga");
        tapDownload(0);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith("You need a network connection"));
        // The alert's negative button is the one that closes it.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void refusedDownloadRequestsStoragePermission() {
        // Searching "lam" puts lamberghini in row 0; tapping its download must ask only for
        // external storage write permission.
        searchWithButton("lam");
        tapDownload(0);

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastRequestedPermissions());
    }

    @Test
    public void rationaleDialogAsksOnOkAndDismissesOnCancel() {
        // With rationale forced on, a download tap must show an explanation dialog rather than
        // request the permission at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        searchWithButton("lam");

        tapDownload(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A null here proves no request was made while the dialog waited for an answer.
        assertNull(lastRequestedPermissions());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // A second tap shows a fresh dialog, and its positive button must lead to the actual
        // permission request.
        tapDownload(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lastRequestedPermissions());
    }

    @Test
    public void permissionResultToastsGrantedOrDenied() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 is passed, with each result array read for the granted or denied toast.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission GRANTED", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
        // An interrupted request has no results: a denial too
        ShadowToast.reset();
        // The reset clears earlier toasts, so this check can pass only on a toast shown for the
        // empty result array.
        activity.onRequestPermissionsResult(1, permissions, new int[0]);
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowFinishesTheScreen() {
        // A DONE search first gives the list an adapter, with events still pending, for the check
        // after destroy.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        controller.destroy();
        idle();
        // After destroy and idling, the pending search events must not have filled the adapter.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
