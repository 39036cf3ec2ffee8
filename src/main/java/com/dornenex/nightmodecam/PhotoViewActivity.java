/*
 * Full-screen pager over the shared FileManager list. The adapter reads the count and the URIs
 * straight from that list, so a delete through FileManager followed by notifyDataSetChanged keeps
 * the pages in step. Every page shows its file through ImageLoader; a video also keeps a play mark
 * until a tap swaps in a VideoView. Going back always returns the current position as the result,
 * including after the last file is deleted.
 */
package com.dornenex.nightmodecam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.nightmodecam.utils.FileManager;

/**
 * Pages through FileManager's files, starting at the extra "pos". A video plays in place when
 * tapped, and the shown file can be deleted.
 */
public class PhotoViewActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private int startPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both must come before setContentView, because the framework rejects a window feature
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_view);

        // Defaults to 0, the newest file, when the extra is missing; the value is also kept to
        // mark the transition page.
        startPos = getIntent().getIntExtra("pos", 0);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PhotoAdapter());
        viewPager.setCurrentItem(startPos);

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the shown file from disk and from the list, and sets
                // FileManager.fileDeleted; the later files each move down one index.
                FileManager.getInstance().deleteFile(viewPager.getCurrentItem());
                // With no file left there is nothing to show, so the screen closes.
                if (FileManager.getInstance().getFilesCount() == 0) {
                    onBackPressed();
                } else {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // GalleryActivity.onActivityReenter maps the return transition to this position.
        Intent data = new Intent();
        data.putExtra("newPosition", viewPager.getCurrentItem());
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because the page is added by hand below and removed again in
            // destroyItem.
            View page = LayoutInflater.from(PhotoViewActivity.this).inflate(R.layout.item_photo_view, container, false);
            final ImageView img = page.findViewById(R.id.img);
            final ImageView iconPlay = page.findViewById(R.id.iconPlay);
            final VideoView videoView = page.findViewById(R.id.videoView);

            final String fileUri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(fileUri, img);

            // The page the gallery opened carries the shared element of the enter transition.
            if (position == startPos) {
                ViewCompat.setTransitionName(img, "photo");
            }

            // FileManager admits only .jpg, .png and .mp4 names, so this suffix alone picks out
            // the videos; for them the play mark stays visible.
            if (fileUri.endsWith("mp4")) {
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Image and mark are hidden, not removed. If the pager destroys this page
                        // and builds it again, it is inflated fresh, so playback does not outlast
                        // the page.
                        img.setVisibility(View.GONE);
                        iconPlay.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(Uri.parse(fileUri));
                        videoView.start();
                    }
                });
            } else {
                iconPlay.setVisibility(View.GONE);
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object that instantiateItem returned is the page view itself, which is also why
            // isViewFromObject compares by identity.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // After a delete every page is made again, so none shows a removed file.
            return POSITION_NONE;
        }
    }
}
