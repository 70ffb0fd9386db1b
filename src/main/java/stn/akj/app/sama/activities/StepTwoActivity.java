package stn.akj.app.sama.activities;

import android.os.Bundle;

import java.util.HashMap;

import stn.akj.app.sama.constants.Constants;

/**
 * Second step of the business sign-up: the same address step and register call as the private
 * sign-up's NormalStep2Activity, sending StepOneActivity.step1_data as a Pro user.
 */
public class StepTwoActivity extends NormalStep2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // step1_data holds the business fields of step one; the register call also needs these,
        // which the private sign-up puts into its own step data.
        StepOneActivity.step1_data.put("user_type", Constants.KEY_PRO_USER);
        StepOneActivity.step1_data.put("account_type", "normal");
        StepOneActivity.step1_data.put("device_type", Constants.DEVICE_TYPE);
        StepOneActivity.step1_data.put("device_token", MyInstanceIDListenerService.getRefreshedToken());
        StepOneActivity.step1_data.put("visibility", "1");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected HashMap<String, String> getStepData() {
        return StepOneActivity.step1_data;
    }
}
