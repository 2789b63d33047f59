/*
 * Unity activity that sends each new intent's link to Garlador.handleDeepLink; when that returns
 * false, the intent replaces getIntent so GarladorUnity.start can replay its link later.
 */
package co.garlador.garlador;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.unity3d.player.UnityPlayerActivity;

@Keep
public class GarladorUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!Garlador.handleDeepLink(intent.getData())) {
            setIntent(intent);
        }
    }
}
