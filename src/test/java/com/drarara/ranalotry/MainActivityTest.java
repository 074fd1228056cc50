/*
 * Drives MainActivity under Robolectric, with PageWebViewShadow standing in for the web pages, and
 * checks what the screen shows for page loads, saved logins, network loss, refresh, links and the
 * back key. JUnit builds a new instance for every test, so the field initializers give each test a
 * fresh activity. Its first load is still pending when the test starts. Tests go offline and back
 * through the shadow ConnectivityManager. They move time forward with wait(), which lets the
 * shadow's delayed load reports and dialog changes run.
 */
package com.drarara.ranalotry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarara.ranalotry.stubs.PageWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "http://webapp.example/";
    /**
     * setup() takes the activity through create, start, resume and visible. It does not run the
     * shadow's 300 ms delayed finish of the first load.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = app.get();
    private final WebView web = activity.findViewById(R.id.web_view);
    private final PageWebViewShadow page = Shadow.extract(web);
    /**
     * The tests expect each saved password stored here under its user name, and the names stored
     * as "name;" entries under "users".
     */
    private final SharedPreferences label = activity.getSharedPreferences("label", Context.MODE_PRIVATE);
    private final ConnectivityManager connectivity =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private final ShadowConnectivityManager network = shadowOf(connectivity);
    /**
     * Captured while still online so a test can restore it after setActiveNetworkInfo(null) has
     * taken the network away.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();

    /**
     * An int argument picks this method over Object.wait(long). It runs every main-looper task due
     * within millis, so 1000 covers the shadow's 300 ms load delay.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * isShown is true only if this view and all its ancestors are VISIBLE, so a hidden container
     * makes its children read false too.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void open(String url) {
        web.loadUrl(url);
        wait(1000);
    }

    /**
     * Typing into the login page and then loading home.php stands in for a real login. The shadow
     * clears the fields on every load, so the activity has to read them before home.php opens. The
     * pauses let queued main-looper work run between the steps.
     */
    private void logIn(String name, String password) {
        open(SITE + "index.php");
        page.type("login_username", name);
        wait(200);
        page.type("login_password", password);
        wait(200);
        open(SITE + "home.php");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensSite() {
        assertEquals("http://webapp.example/", web.getUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
        // Still showing here because the load's finish report is not yet due.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        wait(1000);
        assertFalse(loading.isShowing());
        assertTrue(shown(R.id.web_view));
        assertFalse(shown(R.id.constraintLay));
    }

    @Test
    public void savesLoginAfterLeavingLoginPage() {
        // The quote in the password checks that it survives the trip through the page script into
        // the preferences.
        logIn("ann", "pass'1");
        assertTrue(shown(R.id.moredetails));
        click(R.id.save);
        assertFalse(shown(R.id.moredetails));
        assertEquals("pass'1", label.getString("ann", null));
        assertEquals("ann;", label.getString("users", null));
        assertEquals("Password Saved Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOrShortPasswordSavesNothing() {
        logIn("ann", "pass12");
        assertTrue(shown(R.id.moredetails));
        click(R.id.cancel);
        assertFalse(shown(R.id.moredetails));
        // A four-character password is expected to bring no save prompt, while the six-character
        // one above does.
        logIn("bob", "1234");
        assertFalse(shown(R.id.moredetails));
        // Neither the cancelled login nor the short one may leave any entry, not even "users".
        assertTrue(label.getAll().isEmpty());
    }

    @Test
    public void savedAccountsFillTheLoginForm() {
        // "ann" appears twice in the users list. The expected rows are ann in acc1 and bob in
        // acc2, with acc3 hidden, so the duplicate must not add a third row.
        label.edit().putString("ann", "a'nn1").putString("bob", "bob12").putString("users", "ann;bob;ann;").apply();
        open(SITE + "index.php");
        assertTrue(shown(R.id.saveditems));
        assertTrue(shown(R.id.acc2));
        assertFalse(shown(R.id.acc3));
        assertEquals("bob", ((TextView) activity.findViewById(R.id.acc21)).getText().toString());
        TextView bobPassword = activity.findViewById(R.id.acc22);
        assertEquals("bob12", bobPassword.getText().toString());
        // The password field masks each character, so the five characters of "bob12" become five
        // bullets.
        assertEquals("\u2022\u2022\u2022\u2022\u2022",
                bobPassword.getTransformationMethod().getTransformation(bobPassword.getText(), bobPassword).toString());
        click(R.id.acc1);
        assertFalse(shown(R.id.saveditems));
        assertEquals("ann", page.field("login_username"));
        // The quote has to come through MainActivity's javascript: URL escaping and the shadow's
        // unescape unchanged.
        assertEquals("a'nn1", page.field("login_password"));

        // A page URL with the "?dsuccess" query is also expected to bring the saved-accounts panel
        // back.
        open(SITE + "?dsuccess");
        assertTrue(shown(R.id.saveditems));
        click(R.id.close);
        assertFalse(shown(R.id.saveditems));
    }

    @Test
    public void fillsSavedPasswordOnce() {
        label.edit().putString("ann", "a'nn1").apply();
        open(SITE + "index.php");
        page.type("login_username", "ann");
        // The pause lets the activity notice the saved user name and fill in its password.
        wait(300);
        assertEquals("a'nn1", page.field("login_password"));
        page.type("login_password", "other");
        // After the user types over the filled password, it must stay as typed rather than be
        // filled again.
        wait(300);
        assertEquals("other", page.field("login_password"));
    }

    @Test
    public void offlineScreenFollowsNetwork() {
        network.setActiveNetworkInfo(null);
        wait(200);
        assertTrue(shown(R.id.constraintLay));
        assertFalse(shown(R.id.swipeContainer));
        network.setActiveNetworkInfo(online);
        wait(1000);
        // Coming back online triggers exactly one reload of the current page.
        assertEquals(1, page.getReloadInvocations());
        assertTrue(shown(R.id.web_view));
        assertFalse(shown(R.id.constraintLay));

        // After destroy, a network change must no longer touch the views. Checking visibility
        // directly proves that, where isShown could be false for other reasons.
        app.pause().stop().destroy();
        network.setActiveNetworkInfo(null);
        wait(200);
        assertEquals(View.GONE, activity.findViewById(R.id.constraintLay).getVisibility());
    }

    @Test
    public void onlyNetworkLoadErrorsShowOfflineScreen() {
        WebViewClient client = page.getWebViewClient();
        // A refused connection leaves the page on screen. Only the failed host lookup below brings
        // up the offline screen.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", SITE);
        assertTrue(shown(R.id.swipeContainer));
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SITE);
        assertTrue(shown(R.id.constraintLay));
        assertFalse(shown(R.id.swipeContainer));
    }

    @Test
    public void tryAgainReloadsOnlyWhenOnline() {
        network.setActiveNetworkInfo(null);
        wait(200);
        // While offline, the try-again button must not reload and the offline screen stays.
        click(R.id.button);
        assertEquals(0, page.getReloadInvocations());
        assertTrue(shown(R.id.constraintLay));

        network.setActiveNetworkInfo(online);
        click(R.id.button);
        assertEquals(1, page.getReloadInvocations());
        assertTrue(shown(R.id.swipeContainer));
        assertFalse(shown(R.id.constraintLay));
    }

    @Test
    public void pullToRefreshReloadsOrShowsOfflineScreen() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // name.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        // Mimics the spinner a real pull starts, so the test can see it cleared once the reload
        // has finished.
        swipe.setRefreshing(true);
        refresh.onRefresh();
        assertEquals(1, page.getReloadInvocations());
        wait(1000);
        assertFalse(swipe.isRefreshing());

        network.setActiveNetworkInfo(null);
        refresh.onRefresh();
        // While offline, the count stays at the earlier 1: refresh shows the offline screen
        // instead of reloading.
        assertEquals(1, page.getReloadInvocations());
        assertTrue(shown(R.id.constraintLay));
    }

    @Test
    public void intentLinksOpenOutsideOthersStay() {
        WebViewClient client = page.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://maps.example/place?q=1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://maps.example/place?q=1"), started.getData());
        // false leaves a site link to the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, SITE + "home.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackThenAsksToExit() {
        open(SITE + "home.php");
        // The history holds SITE from setup and then home.php, so the first back returns to SITE.
        activity.onBackPressed();
        assertEquals(SITE, web.getUrl());

        // With no history left, back brings up the exit dialog instead.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(exit).getTitle());
        assertEquals("Do you want to exit?", shadowOf(exit).getMessage());
        assertEquals(R.mipmap.ic_launcher, shadowOf(exit).getIconId());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's dismissal run on the main looper before it is checked.
        wait(10);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(10);
        assertTrue(activity.isFinishing());
    }
}
