/*
 * Robolectric tests that write real files into the public Pictures folder, have FileManager reread
 * it, and then drive GalleryActivity, PhotoViewActivity and MoreAppsActivity through their views.
 * The shared FileManager singleton links the steps: each test calls initPhotosPaths after writing,
 * so the list matches the folder before an activity reads it. Video durations come from
 * ShadowMediaMetadataRetriever entries registered per file. Grid spacing is checked by calling the
 * decoration directly on laid-out cells.
 */
package com.dornenex.nightmodecam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dornenex.nightmodecam.utils.FileManager;
import com.dornenex.nightmodecam.utils.GridSpacingItemDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery, the viewer and the list of other apps, on files the test writes into the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File folder;

    @Before
    public void setUp() {
        // The tests rely on this being the folder FileManager lists; mkdirs leaves an existing
        // folder as it is.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NightModeCamera");
        folder.mkdirs();
        // The singleton's flag is cleared so that an assertion on it reflects only deletes made in
        // the running test.
        FileManager.getInstance().fileDeleted = false;
    }

    private File write(String name, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is just the name's bytes; the list order depends only on the time set
            // next.
            out.write(name.getBytes());
        }
        // Sets the time FileManager sorts by, newest first, so each test chooses the order
        // directly.
        file.setLastModified(modified);
        return file;
    }

    private void video(String name, long modified, String durationMs) throws Exception {
        File file = write(name, modified);
        // The duration is keyed by the data source built from this file's URI, so a retriever
        // pointed at the same URI reports it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
    }

    private static View cell(RecyclerView recView, int position) {
        // Throws a NullPointerException when no view holder exists at that position, that is when
        // the cell was not laid out.
        return recView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void galleryShowsFilesNewestFirstAndOpensViewer() throws Exception {
        // The txt file is the newest but is filtered out by its extension. That leaves 3 items,
        // with the jpg at 3000000 first and the video at 2000000 second.
        write("20240101_100000.jpg", 1000000L);
        video("20240101_110000.mp4", 2000000L, "65000");
        write("20240101_120000.jpg", 3000000L);
        write("notes.txt", 4000000L);
        FileManager.getInstance().initPhotosPaths();

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recView = activity.findViewById(R.id.recView);
        assertEquals(3, recView.getAdapter().getItemCount());
        assertTrue(FileManager.getInstance().getUriForPosition(0).endsWith("20240101_120000.jpg"));
        assertEquals(View.GONE, cell(recView, 0).findViewById(R.id.iconVideo).getVisibility());
        View videoCell = cell(recView, 1);
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.iconVideo).getVisibility());
        // 65000 ms is 65 s, shown as 01:05 in minutes and seconds.
        assertEquals("01:05", ((TextView) videoCell.findViewById(R.id.txtLength)).getText().toString());

        // The viewer receives the tapped cell's adapter position, 1, as its start page.
        cell(recView, 1).findViewById(R.id.img).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));

        final boolean[] asked = {false};
        // Registered only now, so the receiver catches only what the back press sends.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = true;
            }
        }, new IntentFilter(NVApplication.SHOW_AD));
        activity.onBackPressed();
        // Lets anything queued on the main looper, such as an asynchronously delivered local
        // broadcast, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoLengthUnderAndOverAnHour() throws Exception {
        video("20240101_100000.mp4", 1000000L, "59999");
        video("20240101_110000.mp4", 2000000L, "3725500");
        FileManager.getInstance().initPhotosPaths();

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView recView = activity.findViewById(R.id.recView);
        // The video at 2000000 is position 0. 3725500 ms is 3725 s, or 1 h 2 min 5 s, which takes
        // the hour form; 59999 ms truncates to 59 s and keeps the short form.
        assertEquals("01:02:05", ((TextView) cell(recView, 0).findViewById(R.id.txtLength)).getText().toString());
        assertEquals("00:59", ((TextView) cell(recView, 1).findViewById(R.id.txtLength)).getText().toString());
    }

    @Test
    public void gridOffsetsKeepColumnsEqualWithAndWithoutEdges() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Times fall as i rises, so the i = 0 file is newest and position 0, and position 3
            // starts the second row of 3.
            write("20240101_10000" + i + ".jpg", 1000000L * (4 - i));
        }
        FileManager.getInstance().initPhotosPaths();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView recView = activity.findViewById(R.id.recView);

        // Each row is {left, top, right, bottom}. Without edges only position 3 gets a top of 10;
        // with edges the first row gets a top of 10 and every cell a bottom of 10.
        int[][] inner = {{0, 0, 7, 0}, {3, 0, 4, 0}, {6, 0, 0, 0}, {0, 10, 7, 0}};
        int[][] edge = {{10, 10, 3, 10}, {7, 10, 6, 10}, {4, 10, 10, 10}, {10, 0, 3, 10}};
        for (int position = 0; position < 4; position++) {
            assertArrayEquals(inner[position], offsets(new GridSpacingItemDecoration(3, 10, false), recView, position));
            assertArrayEquals(edge[position], offsets(new GridSpacingItemDecoration(3, 10, true), recView, position));
        }
    }

    private static int[] offsets(GridSpacingItemDecoration decoration, RecyclerView recView, int position) {
        Rect rect = new Rect();
        // The state argument is null, which works because getItemOffsets never reads it.
        decoration.getItemOffsets(rect, cell(recView, position), recView, null);
        return new int[]{rect.left, rect.top, rect.right, rect.bottom};
    }

    @Test
    public void viewerOpensAtPositionDeletesAndReturnsPosition() throws Exception {
        write("20240101_100000.jpg", 1000000L);
        // Sorted newest first, the mp4 is position 0, this file position 1 and the oldest jpg
        // position 2.
        File middle = write("20240101_110000.jpg", 2000000L);
        write("20240101_120000.mp4", 3000000L);
        FileManager.getInstance().initPhotosPaths();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("pos", 1);
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        assertEquals(1, viewPager.getCurrentItem());
        // The video beside it has a play mark, and a tap plays it in place.
        int played = 0;
        // ViewPager keeps one page on each side of the current one by default, so pages 0 to 2 are
        // all children here; only the mp4 page has a visible play mark.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            if (page.findViewById(R.id.iconPlay).getVisibility() == View.VISIBLE) {
                page.performClick();
                VideoView videoView = page.findViewById(R.id.videoView);
                assertEquals(View.VISIBLE, videoView.getVisibility());
                assertTrue(shadowOf(videoView).getVideoURIString().endsWith("20240101_120000.mp4"));
                assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
                played++;
            }
        }
        assertEquals(1, played);

        // Deletes the shown file, position 1, so the list and the adapter both shrink to 2.
        activity.findViewById(R.id.btnDelete).performClick();
        assertFalse(middle.exists());
        assertEquals(2, FileManager.getInstance().getFilesCount());
        assertEquals(2, viewPager.getAdapter().getCount());
        assertTrue(FileManager.getInstance().fileDeleted);

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned position equals whichever page is current after the delete.
        assertEquals(viewPager.getCurrentItem(), shadowOf(activity).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void fileManagerIsEmptyWithoutFilesAndPutsNewOnesFirst() throws Exception {
        // Nothing was written in this test, so the folder lists no files and the newest URI is
        // null.
        FileManager.getInstance().initPhotosPaths();
        assertEquals(0, FileManager.getInstance().getFilesCount());
        assertNull(FileManager.getInstance().getNewPhotoUri());

        FileManager.getInstance().addPhoto(write("20240101_100000.jpg", 5000000L));
        // The video is older by time but was added last, so it comes first until the folder is
        // reread. Rereading sorts by time and puts the jpg at 5000000 first.
        FileManager.getInstance().addVideo(write("20240101_090000.mp4", 1000000L));
        assertTrue(FileManager.getInstance().getNewPhotoUri().endsWith("20240101_090000.mp4"));
        FileManager.getInstance().initPhotosPaths();
        assertTrue(FileManager.getInstance().getNewPhotoUri().endsWith("20240101_100000.jpg"));
    }

    @Test
    public void moreAppsListsSevenAppsAndOpensStorePage() {
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(7, adapter.getCount());

        // Builds row 2 directly through the adapter, with no view to recycle, to check its name,
        // its 3 picture items and its button's store link.
        View row = adapter.getView(2, null, listView);
        assertEquals("Binoculars 35x Zoom", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals(3, ((RecyclerView) row.findViewById(R.id.recView)).getAdapter().getItemCount());
        row.findViewById(R.id.btnSeeMore).performClick();
        assertEquals("market://details?id=com.dornenex.binoculars",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // btnBack closes the screen.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
