package com.fsecure.ms.ui;

import android.app.Activity;

/**
 * The app's launcher screen. What it shows is not part of this code.
 */
public class PasswordVerificationActivity extends Activity {
}
