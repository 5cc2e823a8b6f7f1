package fr.elnobex.naturapass.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The main screen. This shell holds only what the core layer calls; the main-screen part
 * completes it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Leaves the main screen once the session is gone (callers clear it first).
     */
    public void deConnect() {
        finish();
    }
}
