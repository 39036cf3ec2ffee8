/*
 * Screen reached when the camera permission is missing. It asks at once on creation and again on
 * every tap of btnAllow. A grant opens MainActivity and closes this screen; a refusal leaves it
 * open so the user can ask again.
 */
package com.dornenex.nightmodecam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Says that the camera permission is needed and asks for it. Once it is granted, MainActivity
 * opens and this screen closes.
 */
public class PermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });

        requestCameraPermission();
    }

    private void requestCameraPermission() {
        // 300 is the request code. The result handler never compares it and reads only the first
        // result, which is the camera because that is the only permission asked.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as for an interrupted request, and a denial both leave the screen
        // as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
