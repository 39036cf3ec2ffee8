/*
 * Lazily created singleton holding the media list that the gallery, the viewer and the camera
 * screen share. initPhotosPaths rebuilds the list from the folder and sorts it. addPhoto, addVideo
 * and deleteFile edit it in place, so between rereads the list is in the order of the edits, not
 * of the files' times. Positions are indexes into this list and shift after every insert or
 * delete.
 */
package com.dornenex.nightmodecam.utils;

import android.net.Uri;
import android.os.Environment;

import com.dornenex.nightmodecam.NVApplication;
import com.dornenex.nightmodecam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The photos and videos in Pictures/<folder_name>, newest first.
 */
public class FileManager {
    private static FileManager instance;

    /**
     * Set when the viewer deletes a file, so the gallery knows to refresh.
     */
    public boolean fileDeleted = false;

    private final List<File> files = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            // The constructor reads the folder through NVApplication's context, so the first
            // getInstance must come after the Application's onCreate.
            instance = new FileManager();
        }
        return instance;
    }

    private FileManager() {
        initPhotosPaths();
    }

    /**
     * Reads the folder again. Only the names MainActivity writes count: .jpg, .png and .mp4.
     */
    public void initPhotosPaths() {
        files.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        // null when the folder does not exist yet or cannot be listed, which leaves the list
        // empty.
        File[] list = folder.listFiles();
        if (list == null) {
            return;
        }

        for (File file : list) {
            String name = file.getName();
            // The match is case-sensitive, so a name ending in .JPG is skipped.
            if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")) {
                files.add(file);
            }
        }

        // Newest first. Files of the same second keep their time-stamped names in reverse order.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                // For equal times the name that sorts later comes first, so with time-stamped
                // names the later stamp leads.
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
    }

    public int getFilesCount() {
        return files.size();
    }

    /**
     * The file:// URI that ImageLoader and Uri.parse take.
     */
    public String getUriForPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to the count minus 1.
        return Uri.fromFile(files.get(position)).toString();
    }

    /**
     * The newest file's URI, or null when there is none.
     */
    public String getNewPhotoUri() {
        if (files.isEmpty()) {
            return null;
        }
        return getUriForPosition(0);
    }

    public void addPhoto(File file) {
        // Put first without sorting; a later initPhotosPaths moves it back if its modification
        // time is older than others.
        files.add(0, file);
    }

    public void addVideo(File file) {
        files.add(0, file);
    }

    public void deleteFile(int position) {
        // Every later file moves down one position. The flag stays set until someone clears it.
        files.remove(position).delete();
        fileDeleted = true;
    }
}
