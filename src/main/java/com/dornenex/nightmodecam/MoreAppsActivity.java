package com.dornenex.nightmodecam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsActivity extends AppCompatActivity {

    /**
     * Catalogue entries in display order; initData is the only code that adds to it.
     */
    private ArrayList<JSONObject> arrData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_more_apps);

        // Filled before the adapter is attached, so getCount already covers every entry when the
        // list first lays out.
        initData();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new AppsAdapter());
    }

    /**
     * Each entry uses the keys icon, name, devName, category, package, description and arrPhotos.
     * getView reads them with opt* accessors, so a missing key gives 0, an empty string or a null
     * array instead of throwing.
     */
    private void initData() {
        try {
            JSONObject info;
            JSONArray arrPhotos;

            // A fresh object and photo array are made for every entry, so entries never share
            // state even though the local variables are reused.
            info = new JSONObject();
            info.put("icon", R.drawable.m01);
            info.put("name", "Night Camera (Photo & Video)");
            info.put("devName", "Nightfall Studio");
            info.put("category", "Photography");
            info.put("package", "com.dornenex.nvcamphotoandvideo");
            info.put("description", "The application takes real pictures and videos at the lowest luminosity without any additional appliances.");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m001_1);
            arrPhotos.put(R.drawable.m001_2);
            arrPhotos.put(R.drawable.m001_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m02);
            info.put("name", "Compass Pro");
            info.put("devName", "Wayfinder Labs");
            info.put("category", "Tools");
            info.put("package", "com.dragon.compasspro");
            info.put("description", "Compass Pro is the app for professionals as well as amateurs! Compass Pro is a real compass!");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m002_1);
            arrPhotos.put(R.drawable.m002_2);
            arrPhotos.put(R.drawable.m002_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m03);
            info.put("name", "Binoculars 35x Zoom");
            info.put("devName", "Nightfall Studio");
            info.put("category", "Photography");
            info.put("package", "com.dornenex.binoculars");
            info.put("description", "Super digital binocular and magnifier app is the best for easily super zooming (35x zoom), with it`s handy zoom in and zoom out scroller. ");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m003_1);
            arrPhotos.put(R.drawable.m003_2);
            arrPhotos.put(R.drawable.m003_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m04);
            info.put("name", "Binoculars G44");
            info.put("devName", "Nightfall Studio");
            info.put("category", "Photography");
            info.put("package", "com.dornenex.binocularsg");
            info.put("description", "30x zoom binocular camera app with night mode. App has a \"Black & White\" mode and \"Color\" mode. Also you can take photo while recording video.");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m004_1);
            arrPhotos.put(R.drawable.m004_2);
            arrPhotos.put(R.drawable.m004_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m05);
            info.put("name", "Military Binoculars//Night Mode");
            info.put("devName", "Nightfall Studio");
            info.put("category", "Photography");
            info.put("package", "com.dornenex.militarybinoculars");
            info.put("description", "There is no need to carry a big binocular with you. Super zooming (35X zoom)...");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m005_1);
            arrPhotos.put(R.drawable.m005_2);
            arrPhotos.put(R.drawable.m005_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m06);
            info.put("name", "Flashlight Compass");
            info.put("devName", "Nightfall Studio");
            info.put("category", "Tools");
            info.put("package", "com.dornenex.flashlightcompass");
            info.put("description", "Bright. Fast. Simple. The most elegant and functional flashlight app, ever! And it even goes with a compass, giving you the direction in the darkness. Don't miss it!");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m006_1);
            arrPhotos.put(R.drawable.m006_2);
            arrPhotos.put(R.drawable.m006_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

            info = new JSONObject();
            info.put("icon", R.drawable.m07);
            info.put("name", "GPS Location Info");
            info.put("devName", "Wayfinder Labs");
            info.put("category", "Maps & Navigation");
            info.put("package", "com.gpsdragon.gpslocation");
            info.put("description", "Location Info Compass + app is an excellent product featured in Google Maps which will let your friends see exactly where you are, in real-time");
            arrPhotos = new JSONArray();
            arrPhotos.put(R.drawable.m007_1);
            arrPhotos.put(R.drawable.m007_2);
            arrPhotos.put(R.drawable.m007_3);
            info.put("arrPhotos", arrPhotos);
            arrData.add(info);

        } catch (JSONException e) {
            // Entries added before a JSONException stay in the list, so the screen shows whatever
            // was built up to that point.
            e.printStackTrace();
        }
    }

    /**
     * Maps each arrData index to one row, reusing recycled row views.
     */
    private class AppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated and its views looked up once; the holder is cached in the
            // view's tag and reused when the row is recycled.
            if (convertView == null) {
                convertView = LayoutInflater.from(MoreAppsActivity.this).inflate(R.layout.item_more_apps, viewGroup, false);

                holder = new ViewHolder();
                holder.imgIcon = convertView.findViewById(R.id.imgIcon);
                holder.txtName = convertView.findViewById(R.id.txtName);
                holder.txtDevName = convertView.findViewById(R.id.txtDevName);
                holder.txtCategory = convertView.findViewById(R.id.txtCategory);
                holder.txtDesc = convertView.findViewById(R.id.txtDesc);
                holder.btnSeeMore = convertView.findViewById(R.id.btnSeeMore);
                holder.recView = convertView.findViewById(R.id.recView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject info = arrData.get(i);
            holder.imgIcon.setImageResource(info.optInt("icon"));
            holder.txtName.setText(info.optString("name"));
            holder.txtDevName.setText(info.optString("devName"));
            holder.txtCategory.setText(info.optString("category"));
            holder.txtDesc.setText(info.optString("description"));
            // The package name is stored on the button's tag, so the click handler reads it from
            // the clicked view. The listener is replaced on every bind, so a recycled row opens
            // its current entry.
            holder.btnSeeMore.setTag(info.optString("package"));
            holder.btnSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + view.getTag())));
                }
            });

            // A new layout manager and adapter are set on every bind, so a recycled row shows this
            // entry's screenshots. The list scrolls horizontally and is not reversed.
            holder.recView.setLayoutManager(new LinearLayoutManager(NVApplication.getContext(), LinearLayoutManager.HORIZONTAL, false));
            holder.recView.setAdapter(new GalleryAdapter(info.optJSONArray("arrPhotos")));

            return convertView;
        }
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
        TextView txtDevName;
        TextView txtCategory;
        TextView txtDesc;
        ImageView btnSeeMore;
        RecyclerView recView;
    }

    /**
     * Shows one entry's screenshots, each as a plain ImageView created in code.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds drawable resource ids; the constructor replaces this default with the entry's
         * array.
         */
        JSONArray arrPhotos = new JSONArray();

        private GalleryAdapter(JSONArray arrPhotos) {
            this.arrPhotos = arrPhotos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RegularViewHolder(new ImageView(NVApplication.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            RegularViewHolder holder = ((RegularViewHolder)viewHolder);
            // If the value at this position is not an integer, the exception is logged and the
            // image is left unchanged.
            try {
                ((ImageView)holder.itemView).setImageResource(arrPhotos.getInt(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return arrPhotos.length();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            RegularViewHolder(View itemView) {
                super(itemView);

                // 8 dp of left and right padding on each screenshot leaves a gap between
                // neighbours.
                itemView.setPadding((int)dpToPx(8), 0, (int)dpToPx(8), 0);
            }
        }
    }

    /**
     * Converts dp to pixels by scaling with densityDpi / DENSITY_DEFAULT (160). For example, 8 dp
     * at 480 dpi gives 24 px; callers cast the result to int, which truncates.
     */
    public float dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
