/*
 * Starts Garlador with the key "example-app:example-secret", prints every event in each batch its
 * callback is handed, and shows a large white "Level 1" label on blue as its whole content.
 */
package com.example.host;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import co.garlador.garlador.Event;
import co.garlador.garlador.Garlador;

/**
 * The example host app's screen: it starts Garlador with its API key and shows a text to record.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-visible so the test driver can hand this label to the recorder and change its text
     * and color between frames.
     */
    TextView board;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Garlador.start(this, "example-app:example-secret", events -> {
            for (Event event : events) {
                System.out.println("  app got event " + event.type + " url=" + event.getUrl() + " referral=" + event.getReferralCode());
            }
        });
        board = new TextView(this);
        board.setText("Level 1");
        board.setTextSize(30);
        board.setBackgroundColor(Color.rgb(30, 60, 140));
        board.setTextColor(Color.WHITE);
        setContentView(board);
    }
}
