/*
 * Stand-in for the GPUImage renderer's movie writer. No frames are encoded: a recording creates
 * its output file and closes it when it stops.
 */
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream mOutput;

    public void startRecording(final String outputPath, final int width, final int height, final int degree) {
        try {
            mOutput = new FileOutputStream(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutput = null;
        }
    }
}
