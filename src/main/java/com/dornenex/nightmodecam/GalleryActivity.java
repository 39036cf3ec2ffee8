/*
 * Shows the app's saved photos and videos as a grid of square tiles. The list of items and its
 * count come from the FileManager singleton, and thumbnails load through ImageLoader. Tapping a
 * tile opens PhotoViewActivity at that position, using a "photo" shared-element transition where
 * available. On return, the position the viewer reports is scrolled to and mapped as the shared
 * element, so the return animation lands on that tile. One MediaMetadataRetriever, created in
 * onCreate and released in onDestroy, reads video durations while rows are bound.
 */
package com.dornenex.nightmodecam;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.nightmodecam.utils.FileManager;
import com.dornenex.nightmodecam.utils.GridSpacingItemDecoration;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {

    /**
     * The first fully visible position, restored from saved state. It is also the fallback when
     * the viewer returns no "newPosition" extra; -1 means none is known.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * The tile to use as the shared element for the next return transition. onActivityReenter sets
     * it, and the exit callback resets it to -1 after using it.
     */
    private int newSharedPos = -1;
    /**
     * Display width in pixels, read once in onCreate and divided by spanCount to size each square
     * tile.
     */
    private int screenWidth;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    /**
     * One retriever is shared by every video row bound; onDestroy releases it.
     */
    private MediaMetadataRetriever retriever;
    private static String LASTPOS = "lastPos";
    /**
     * Column count: 3 in portrait and 5 when the display is rotated 90 or 270 degrees. For
     * example, a 1080 px width with 3 columns gives 360 px tiles.
     */
    private int spanCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery);

        retriever = new MediaMetadataRetriever();
        // This must run before the adapter creates view holders, because their tile size is
        // computed from screenWidth.
        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnMoreApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GalleryActivity.this, MoreAppsActivity.class));
            }
        });

        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        spanCount = 3;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();
        // more columns in landscape
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
            spanCount = 5;
        }
        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        // The manager is kept so that scrolling, the shared-element lookup and onSaveInstanceState
        // can query positions.
        recView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
        recView.setAdapter(adapter = new GalleryAdapter());
        // Spacing uses the same spanCount, so the gaps match the column layout.
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        manager.scrollToPosition(lastFirstVisiblePosition);

        // Runs when returning from the viewer. If onActivityReenter recorded a position, the view
        // now at that position replaces the "photo" element, so the animation returns to the tile
        // the user ended on rather than the one tapped. Otherwise the mapping is left untouched.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    View view = manager.findViewByPosition(newSharedPos);
                    sharedElements.put("photo", view);

                    newSharedPos = -1;
                }
            }
        });

        // AD
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads a default ad request into the banner declared in the layout.
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure to release is only logged, so destruction still completes.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The broadcast stays inside this app's process and is sent before super finishes the
        // activity.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives on the FileManager singleton and is cleared before refreshing, so each
        // time it is set causes one full rebind. Counts and URIs are read live from FileManager,
        // so a full rebind is enough.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // Uses the viewer's "newPosition" extra, falling back to lastFirstVisiblePosition.
        // Scrolling there brings that tile on screen, where the exit callback looks it up by
        // position.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    /**
     * Binds grid positions straight to FileManager entries, with no local copy of the list.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);

            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            RegularViewHolder holder = ((RegularViewHolder)viewHolder);

            final String fileUri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(fileUri, holder.img);

            // The type is decided only by the URI suffix. Names ending in jpg or png are stills,
            // and anything else, such as a .mp4, gets the video icon and a duration.
            if (fileUri.endsWith("jpg") || fileUri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            } else {

                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);

                // Any failure to open the file or parse its duration is only logged, and the row
                // is still bound, showing "00:00".
                holder.txtLength.setText("00:00");
                try {
                    Uri uri = Uri.parse(fileUri);
                    retriever.setDataSource(NVApplication.getContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is a millisecond count given as a string.
                    long timeInmillisec = Long.parseLong( time );

                    // Milliseconds are truncated to whole seconds, then split into parts. For
                    // example, 3725400 ms → 3725 s → 1 h, 2 min, 5 s.
                    long duration = timeInmillisec / 1000;
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);

                    String strMinutes;
                    // Pads a single digit with a leading zero, so 5 becomes "05"; values of 10 or
                    // more are printed as they are.
                    if (minutes < 10) {
                        strMinutes = String.format(Locale.US, "0%d", minutes);
                    } else {
                        strMinutes = String.valueOf(minutes);
                    }

                    String strSeconds;
                    if (seconds < 10) {
                        strSeconds = String.format(Locale.US, "0%d", seconds);
                    } else {
                        strSeconds = String.valueOf(seconds);
                    }

                    // Hours appear only when nonzero, with one leading zero. For example, 3725 s
                    // shows "01:02:05" and 65 s shows "01:05".
                    if (hours == 0) {
                        holder.txtLength.setText(strMinutes + ":" + strSeconds);
                    } else {
                        holder.txtLength.setText("0" + hours + ":" + strMinutes + ":" + strSeconds);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The position is stored on the view's tag and read back on click, so the click uses
            // whatever position the recycled holder was last bound to.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", (int)v.getTag());

                    // On newer platforms, the tapped thumbnail is passed as the "photo" shared
                    // element, matching the name the exit callback remaps. The viewer is started
                    // for a result with request code 100. Older platforms start it with no
                    // transition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this, v, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img, iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);

                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);

                // Each tile is a square of screenWidth / spanCount pixels, set when the holder is
                // created.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the first fully visible item, which is -1 (no position) when no item is fully
        // visible.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }
}
