/*
 * Stand-in for the GPUImage renderer's view: a plain view with no GL. Its frame is blank, of the
 * view's size; saving writes that frame as a JPEG turned by the given angle.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends View {
    private final GPUImage mGPUImage = new GPUImage();
    private GPUImageFilter mFilter;

    public GPUImageView(final Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setFilter(final GPUImageFilter filter) {
        // Only stored; the library also hands it to its renderer and redraws.
        mFilter = filter;
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    /**
     * Does nothing, unlike the library, which pauses its GL surface.
     */
    public void onPause() {
    }

    public void saveToPictures(final String folderName, final String fileName, final int degree,
                               final OnPictureSavedListener listener) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        final File file = new File(folder, fileName);
        Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap turned = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        // The file is written on the calling thread, while the library saves from a background
        // task.
        try {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            turned.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureSaved(file);
            }
        });
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
