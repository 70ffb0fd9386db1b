package stn.akj.app.sama.camera_custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Takes a photo with the device's camera app into a file of this app and returns the file's
 * path as the "filePath" extra with RESULT_OK; RESULT_CANCELED when no photo was taken.
 */
public class CameraActivity extends AppCompatActivity {
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private Activity mActivity;
    /**
     * The file the camera app writes into; kept across a re-creation of this activity while the
     * camera is in front.
     */
    private String filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = CameraActivity.this;
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath", "");
        } else {
            File dir = new File(getFilesDir(), "photos");
            dir.mkdirs();
            File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            filePath = photo.getAbsolutePath();
            Uri photoUri = FileProvider.getUriForFile(mActivity, getPackageName() + ".fileprovider", photo);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(takePicture, REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filePath", filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            File photo = new File(filePath);
            if (resultCode == RESULT_OK && photo.length() > 0) {
                Intent result = new Intent();
                result.putExtra("filePath", filePath);
                setResult(RESULT_OK, result);
            } else {
                photo.delete();
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
