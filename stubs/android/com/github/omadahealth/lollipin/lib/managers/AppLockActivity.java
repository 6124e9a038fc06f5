/*
 * Stand-in for the PIN-lock library's AppLockActivity (com.github.omadahealth.lollipin), which no
 * registry serves: a plain PIN screen with the app's logo. The extra "type" says what it is for:
 * ENABLE_PINLOCK (enter a new PIN twice), DISABLE_PINLOCK (enter the PIN, then it is removed) or
 * UNLOCK_PIN (enter the PIN to get back into the app; Back does not get past it).
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AppLockActivity extends AppCompatActivity {

    protected AppLock appLock;
    protected int type;
    private int attempts;
    private String firstEntry;
    private TextView prompt;
    private EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLock = LockManager.getInstance().getAppLock();
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        ImageView logo = new ImageView(this);
        logo.setImageResource(appLock.getLogoId());
        prompt = new TextView(this);
        prompt.setGravity(Gravity.CENTER);
        prompt.setText(type == AppLock.ENABLE_PINLOCK ? "Enter a new PIN" : "Enter your PIN");
        pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onPinEntered(pin.getText().toString()));
        layout.addView(logo);
        layout.addView(prompt);
        layout.addView(pin);
        layout.addView(ok);
        setContentView(layout);
    }

    private void onPinEntered(String entered) {
        pin.setText("");
        if (type == AppLock.ENABLE_PINLOCK) {
            if (firstEntry == null) {
                firstEntry = entered;
                prompt.setText("Enter the new PIN again");
            } else if (firstEntry.equals(entered)) {
                appLock.setPasscode(entered);
                succeed();
            } else {
                firstEntry = null;
                prompt.setText("Enter a new PIN");
                onPinFailure(++attempts);
            }
        } else if (appLock.checkPasscode(entered)) {
            if (type == AppLock.DISABLE_PINLOCK) {
                appLock.disableAndRemoveConfiguration();
            }
            succeed();
        } else {
            onPinFailure(++attempts);
        }
    }

    private void succeed() {
        appLock.onUnlocked();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type == AppLock.UNLOCK_PIN) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /** A PIN that does not match; attempts counts the tries on this screen. */
    public abstract void onPinFailure(int attempts);
}
