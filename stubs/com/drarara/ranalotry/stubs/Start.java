// The start, not a test: Robolectric stands in for the phone. Starts the app the way a phone's launcher
// does (the manifest's MAIN/LAUNCHER intent), lets the first page load on the page stand-in and prints
// what the screen shows. Run it with: mvn -q test -Dtest=Start
package com.drarara.ranalotry.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.drarara.ranalotry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("page: " + ((WebView) screen.findViewById(R.id.web_view)).getUrl());
        String[] names = {"web view", "offline screen", "saved-accounts panel", "save prompt"};
        int[] ids = {R.id.web_view, R.id.constraintLay, R.id.saveditems, R.id.moredetails};
        for (int i = 0; i < ids.length; i++)
            System.out.println(names[i] + ": " + (screen.findViewById(ids[i]).isShown() ? "shown" : "hidden"));
    }
}
