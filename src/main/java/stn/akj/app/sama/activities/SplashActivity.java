package stn.akj.app.sama.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import stn.akj.app.sama.R;
import stn.akj.app.sama.constants.Constants;
import stn.akj.app.sama.fragments.Intro_third_fragment;

/**
 * The launcher. On the first run it hosts the intro page, whose skip button sets the first-time
 * flag, opens LoginActivity and finishes this screen. On later runs it opens HomeActivity for a
 * signed-in user, else LoginActivity, and finishes.
 */
public class SplashActivity extends AppCompatActivity {
    private Activity mActivity;
    private SharedPreferences prefeMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        if (!prefeMain.getBoolean(Constants.FirstTime, false)) {
            setContentView(R.layout.activity_splash);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new Intro_third_fragment())
                        .commit();
            }
        } else {
            Intent i;
            if (!prefeMain.getString(Constants.USER_ID, "").isEmpty()) {
                i = new Intent(mActivity, HomeActivity.class);
            } else {
                i = new Intent(mActivity, LoginActivity.class);
            }
            startActivity(i);
            finish();
        }
    }
}
