package stn.akj.app.sama.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import stn.akj.app.sama.R;

/**
 * Asks for the fine location permission, which the map needs. Once it is granted the user goes on
 * to HomeActivity; a refusal shows why it is needed and a button to ask again.
 */
public class GeoLocationActivity extends AppCompatActivity {
    /**
     * Matches the runtime permission answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    private Activity mActivity;
    private LinearLayout permission_denied_layout;
    private TextView btn_allow_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_location);
        mActivity = this;

        permission_denied_layout = (LinearLayout) findViewById(R.id.permission_denied_layout);
        btn_allow_location = (TextView) findViewById(R.id.btn_allow_location);
        permission_denied_layout.setVisibility(View.GONE);

        btn_allow_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            openHome();
        } else if (savedInstanceState == null) {
            requestLocationPermission();
        }
    }

    /**
     * Coarse is asked along with fine, because from Android 12 a request for fine alone is
     * ignored.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(mActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                openHome();
            } else {
                permission_denied_layout.setVisibility(View.VISIBLE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * HomeActivity starts a new task, so back does not return here.
     */
    private void openHome() {
        Intent mainIntent = new Intent(mActivity, HomeActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }
}
