package co.garlador.garlador;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

public class LinkClickedActivity extends Activity {

    @Keep
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null data, or Garlador not started yet, makes handleDeepLink do nothing.
        Garlador.handleDeepLink(getIntent().getData());
    }
}
