/*
 * Wraps a single website in a WebView and adds a small password keeper for its login form. A 100
 * ms polling task reads the page's username and password fields back through JavaScript alerts,
 * which the chrome client intercepts into tempname and temppassword. When a load finishes after
 * leaving the login page, the user is offered to save those values in the "label" preferences, and
 * on the login page the saved accounts appear as up to three rows that fill the form when tapped.
 * The same task, the error callback, pull-to-refresh and the retry button switch between the web
 * content and the offline layout.
 */
package com.drarara.ranalotry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedHashSet;

public class MainActivity extends AppCompatActivity {
    private Context mContext = this;
    /**
     * Last connectivity seen by the polling task, so it reloads or swaps layouts only when the
     * state changes rather than on every tick.
     */
    boolean conn=true;
    SwipeRefreshLayout mySwipeRefreshLayout;
    private WebView mywebview;
    WebSettings mWebSettings;
    private ConstraintLayout mConstraint; // hiding layout when net connectivity is not available
    private Button tryAgain; // finding connect to internet to try connect again
                                //to load website
    TextView[] names = new TextView[3];
    TextView[] pass = new TextView[3];
    LinearLayout[] lay = new LinearLayout[3];
    /**
     * Latest username and password read from the page's login fields by the alert interception,
     * kept until saved or replaced.
     */
    String tempname = "";
    String temppassword = "";
    /**
     * 0 is idle, 1 means a load finished on index.php, and 2 means a later load finished
     * elsewhere, which triggers the save prompt and returns to 0.
     */
    int state = 0;
    /**
     * Set to 1 once the stored password for tempname has been put into the form, so the polling
     * task does not keep overwriting what the user types; cleared when the username changes, on
     * save or cancel, and in asktosave.
     */
    int inserted=0;
    final Handler handler = new Handler();
    @SuppressLint("SetJavaScriptEnabled")

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        setContentView(R.layout.activity_main);



            names[0]=findViewById(R.id.acc11);
            names[1]=findViewById(R.id.acc21);
            names[2]=findViewById(R.id.acc31);
            pass[0]=findViewById(R.id.acc12);
            pass[1]=findViewById(R.id.acc22);
            pass[2]=findViewById(R.id.acc32);
            lay[0]=findViewById(R.id.acc1);
            lay[1]=findViewById(R.id.acc2);
            lay[2]=findViewById(R.id.acc3);



        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        mywebview = findViewById(R.id.web_view); //finding web view from main activity orientation
        mConstraint = findViewById(R.id.constraintLay); //finding no connectivity layout
        tryAgain = findViewById(R.id.button);    //to find try again button.


            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog

        final String url = "http://webapp.example/"; //define url

            mywebview.loadUrl(url);

            mywebview.setSaveEnabled(true);
            // configuring all the required features
            mWebSettings = mywebview.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setAppCacheEnabled(true);
            mWebSettings.setSupportMultipleWindows(false);
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            mWebSettings.setDatabasePath(databasePath);
            mywebview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onExceededDatabaseQuota(
                        String url,
                        String databaseIdentifier,
                        long quota,
                        long estimatedDatabaseSize,
                        long totalQuota,
                        WebStorage.QuotaUpdater quotaUpdater) {

                    long MB = (1024*1024);
                    long newQuota = 5*MB;
                    quotaUpdater.updateQuota(newQuota); // 5MB quota


                }
            });


        mywebview.setWebViewClient(new WebViewClient() {
            /*
             *  This method is to detect error while loading website
             * to define error method for UrlValid detection.
             */

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The network check sets a first layout, but the switch below always sets it
                // again, so the error description decides what stays visible.
                if(isNetworkStatusAvialable(getApplicationContext())) //checking internet using internet status.
                {
                    mConstraint.setVisibility(View.GONE);
                    mySwipeRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    mConstraint.setVisibility(View.VISIBLE);
                    mySwipeRefreshLayout.setVisibility(View.GONE);
                }
                Log.e("Error - ",description);
                switch (description){                         //Network error list to decide error
                    case "net::ERR_INTERNET_DISCONNECTED" :
                    case "net::ERR_NAME_NOT_RESOLVED" :
                        mConstraint.setVisibility(View.VISIBLE);
                        mySwipeRefreshLayout.setVisibility(View.GONE);
                        break;
                    default:
                        mConstraint.setVisibility(View.GONE);
                        mySwipeRefreshLayout.setVisibility(View.VISIBLE);

                }
            }


            //method to determine whether page is ready and loaded.
            public void onPageFinished(WebView view,String url){
            // Now setting webView Visibility.
            findViewById(R.id.web_view).setVisibility(View.VISIBLE);
            mySwipeRefreshLayout.setRefreshing(false);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent:")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse((url.replace("intent","http"))));
                    startActivity(sendIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    return true;
                }
                return false;
            }
        });


            // Start with the web content shown; the polling task, the error callback and the
            // refresh listener switch to the offline layout later if needed.
            mConstraint.setVisibility(View.GONE);
            mySwipeRefreshLayout.setVisibility(View.VISIBLE);


            final int delay = 100; //milliseconds

            handler.postDelayed(new Runnable(){
                public void run(){
                    // Rescheduled before any other work so that an exception caught below, or an
                    // early exit, never stops the loop; only onDestroy removes it.
                    handler.postDelayed(this, delay);
                    try {
                    if(isNetworkStatusAvialable(getApplicationContext())) //checking internet using internet status.
                    {
                        // Coming back online after having been offline reloads the page once; conn
                        // then blocks further reloads until the connection drops again.
                        if(!conn)
                        {mywebview.reload();

                            conn=true;
                        mConstraint.setVisibility(View.GONE);
                        mySwipeRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(conn)
                        {
                            mConstraint.setVisibility(View.VISIBLE);
                            mySwipeRefreshLayout.setVisibility(View.GONE);
                        conn=false;
                        }
                    }
                        // Only on the login page (index.php) or the "?dsuccess" page does the task
                        // touch the form; getUrl can be null before the first load, and the
                        // resulting exception is swallowed by the catch.
                        if (mywebview.getUrl().endsWith("index.php") || mywebview.getUrl().endsWith("?dsuccess")) {
                            // With no username captured yet (fewer than two characters) the
                            // password field is blanked on each tick.
                            if (tempname.length()<2)
                            mywebview.loadUrl("javascript:(function() { document.getElementById('login_password').value=''; })()");
                            // The stored password is injected once per username: a saved value
                            // longer than four characters is filled, then inserted stops repeats
                            // until onJsAlert sees a different name.
                            if(getSharedPreferences("label",MODE_PRIVATE).getString(tempname,"").length()>4 && inserted==0) {
                                inserted=1;
                                mywebview.loadUrl("javascript:(function() { document.getElementById('login_password').value='" +
                                        escapeJs(getSharedPreferences("label", MODE_PRIVATE).getString(tempname, "")) +
                                        "'; })()");
                            }
                            // These alerts never reach the user; onJsAlert catches the "U:" and
                            // "P:" prefixes and copies the field values into tempname and
                            // temppassword, refreshing them every 100 ms.
                            mywebview.loadUrl("javascript:(function() { alert('U:'+document.getElementById('login_username').value); })()");
                            mywebview.loadUrl("javascript:(function() { alert('P:'+document.getElementById('login_password').value); })()");
                        }
                    }
                    catch(Exception e){

                    }
                }
            }, delay);


        mywebview.setWebChromeClient(new WebChromeClient(){

            public void onProgressChanged(WebView view, final int progress) {
                // While loading, the web view and the saved-accounts panel are hidden behind the
                // modal dialog; exceptions, such as from a finished activity, are ignored.
                if (progress < 100 ) {
                    try{
                        findViewById(R.id.saveditems).setVisibility(View.GONE);
                    mywebview.setVisibility(View.GONE);
                    progressDialog.show();
                    }catch (Exception e){}

                }
                if (progress == 100 ) {
                    try{
                    progressDialog.dismiss();
                    mywebview.setVisibility(View.VISIBLE);
                    // The saved-accounts panel is offered only on the login pages; any other page
                    // hides it.
                    if(mywebview.getUrl().endsWith("?dsuccess") || mywebview.getUrl().endsWith("index.php")){

                        saveditems();

                    }
                    else findViewById(R.id.saveditems).setVisibility(View.GONE);
                    // Moves state along: index.php sets 1; the first finished load on another page
                    // while at 1 sets 2, and asktosave then runs once and resets to 0. For example
                    // index.php, then a dashboard page, gives state 1, then 2, then the prompt.
                    if(mywebview.getUrl().endsWith("index.php")){
                        state =1;
                    }else if (!mywebview.getUrl().endsWith("?dsuccess") && !mywebview.getUrl().endsWith("index.php") && state == 1) state=2;
                    if(state==2){
                        state=0;
                        asktosave();
                    }
                    }catch (Exception e){}
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {

                // A username different from the previous, non-empty one resets inserted, so the
                // next tick can fill that user's stored password.
                if(message.startsWith("U:")&&!(message.substring(2).equals(tempname))&&!(tempname.equals("")))inserted=0;
                if(message.startsWith("U:"))tempname=message.substring(2);
                if(message.startsWith("P:"))temppassword=message.substring(2);
                // Alerts without the "U:" or "P:" prefix go to the default handling; the prefixed
                // ones are cancelled and consumed, so the page gets no dialog.
                if(!message.startsWith("U:")&&!message.startsWith("P:"))return super.onJsAlert(view, url, message, result);
                result.cancel();
                return true;

            }


        });

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if(isNetworkStatusAvialable(getApplicationContext())) {
                            mConstraint.setVisibility(View.GONE);
                            mySwipeRefreshLayout.setVisibility(View.VISIBLE);

                            mywebview.reload(); //reloading webView

                        }
                        else {
                            mConstraint.setVisibility(View.VISIBLE);
                            mySwipeRefreshLayout.setVisibility(View.GONE);
                        }

                    }
                }
        );

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkStatusAvialable(getApplicationContext())) {

                    mConstraint.setVisibility(View.GONE);
                    mySwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mywebview.reload();
                }
                else {
                    mConstraint.setVisibility(View.VISIBLE);
                    mySwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        });

            // Saves the captured password under the username as key, then appends the name to the
            // ";"-separated "users" list; repeated saves append it again, and readers drop repeats
            // with removeDuplicates.
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.moredetails).setVisibility(View.GONE);
                    getSharedPreferences("label",MODE_PRIVATE).edit().putString(tempname,temppassword).apply();
                    Toast.makeText(getApplicationContext(),"Password Saved Successfully",Toast.LENGTH_SHORT).show();
                    String saveditems=getSharedPreferences("label", MODE_PRIVATE).getString("users","");
                    saveditems=saveditems+tempname+";";
                    getSharedPreferences("label",MODE_PRIVATE).edit().putString("users",saveditems).apply();
                    // Clearing the captured values and inserted makes the polling task start
                    // afresh for the next login.
                    tempname="";
                    temppassword="";
                    inserted=0;
                }
            });

            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.moredetails).setVisibility(View.GONE);
                    inserted=0;
                }
            });



            // Fills the form with the first saved account: the name goes in the username field and
            // its stored password in the password field, both escaped for the quoted JavaScript
            // string. If the list is empty, fav_array[0] is an empty string and empty values are
            // written.
            findViewById(R.id.acc1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                    findViewById(R.id.saveditems).setVisibility(View.GONE);
                    String saveditems=getSharedPreferences("label", MODE_PRIVATE).getString("users","");
                    saveditems=removeDuplicates(saveditems);
                    String[] fav_array=saveditems.split(";");
                    String name=fav_array[0];

                        mywebview.loadUrl("javascript:(function() { document.getElementById('login_username').value='" +
                                escapeJs(name) +
                                "'; })()");

                        mywebview.loadUrl("javascript:(function() { document.getElementById('login_password').value='" +
                                escapeJs(getSharedPreferences("label", MODE_PRIVATE).getString(name,"")) +
                                "'; })()");

                    }catch (Exception e){}
                }
            });

            // Same as the first row but uses the second saved name; with fewer than two names the
            // index throws and the catch leaves the form unchanged.
            findViewById(R.id.acc2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                    findViewById(R.id.saveditems).setVisibility(View.GONE);
                    String saveditems=getSharedPreferences("label", MODE_PRIVATE).getString("users","");

                    saveditems=removeDuplicates(saveditems);
                    String[] fav_array=saveditems.split(";");
                    String name=fav_array[1];

                    mywebview.loadUrl("javascript:(function() { document.getElementById('login_username').value='" +
                            escapeJs(name) +
                            "'; })()");

                    mywebview.loadUrl("javascript:(function() { document.getElementById('login_password').value='" +
                            escapeJs(getSharedPreferences("label", MODE_PRIVATE).getString(name,"")) +
                            "'; })()");
                    }catch (Exception e){}
                }
            });

            // Same as the first row but uses the third saved name; with fewer than three names
            // nothing is filled.
            findViewById(R.id.acc3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    findViewById(R.id.saveditems).setVisibility(View.GONE);
                    String saveditems=getSharedPreferences("label", MODE_PRIVATE).getString("users","");
                    saveditems=removeDuplicates(saveditems);
                    String[] fav_array=saveditems.split(";");
                    String name=fav_array[2];

                    mywebview.loadUrl("javascript:(function() { document.getElementById('login_username').value='" +
                            escapeJs(name) +
                            "'; })()");

                    mywebview.loadUrl("javascript:(function() { document.getElementById('login_password').value='" +
                            escapeJs(getSharedPreferences("label", MODE_PRIVATE).getString(name,"" ))+
                            "'; })()");
                }catch (Exception e){}
                }
            });

            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.saveditems).setVisibility(View.GONE);
                }
            });


        } catch (Exception e){}
    }




    @Override
    protected void onDestroy() {
        // Removes every pending callback, which ends the self-rescheduling polling task started in
        // onCreate.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView history first; only at the first page does it ask whether to
        // exit.
        if (mywebview.canGoBack()) {
            mywebview.goBack();
        } else {
            exitAlert(mContext);
        }
    }




    /**
     * Shows the save prompt only when the captured password differs from the stored one (or none
     * is stored, which reads as "Dummy"), is longer than four characters, and the username is not
     * empty.
     */
    void asktosave(){
        inserted=0;
        if(!getSharedPreferences("label",MODE_PRIVATE).getString(tempname,"Dummy").equals(temppassword))
            if(temppassword.length()>4)
        if(tempname.length()>0)
                findViewById(R.id.moredetails).setVisibility(View.VISIBLE);

    }



    /**
     * Fills the saved-accounts panel from the de-duplicated "users" list; a list of "a;" has
     * length 2 and shows one row. Each row shows the name and the value stored under it. An index
     * past the three rows throws, and the catch ends the loop with the filled rows kept.
     */
    void saveditems()
    {
        try {
            String saveditems = getSharedPreferences("label", MODE_PRIVATE).getString("users", "");
            saveditems = removeDuplicates(saveditems);
            String[] fav_array = saveditems.split(";");

            if (saveditems.length() > 1) {
                findViewById(R.id.saveditems).setVisibility(View.VISIBLE);
                for (int i = 0; i < fav_array.length; i++) {
                    lay[i].setVisibility(View.VISIBLE);
                    names[i].setText(fav_array[i]);
                    pass[i].setText(getSharedPreferences("label", MODE_PRIVATE).getString(fav_array[i], ""));
                }
            }
        }catch (Exception e)
        {

        }



    }
/* to show exit alert dialog for ending the application completely
*/
    public void exitAlert(final Context context){
        // Builds the exit dialog on the given context; "Yes" finishes this activity and "No" just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage("Do you want to exit?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Keeps the first occurrence of each name in order, with a trailing ";" after each, e.g.
     * "a;b;a;" gives "a;b;". split drops the trailing empty piece, and an input of one character
     * or less returns "".
     */
    String removeDuplicates(String str)
    {
        String[] fav_array=str.split(";");
        StringBuilder op=new StringBuilder();
        LinkedHashSet<String> lhs=new LinkedHashSet<>();
        if(str.length()>1) {
            for(int i=0;i<fav_array.length;i++)
                lhs.add(fav_array[i]);
            for (String ch : lhs)
                op.append(ch+";");

            return op.toString();
        }
        else return "";
    }

    // escapes a value for use inside a single-quoted JavaScript string
    static String escapeJs(String value) {
        if (value == null) return "";
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added before each quote. For example a'b\ becomes a\'b\\. Null gives "".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }




    /**
     * CHECK WHETHER INTERNET CONNECTION IS AVAILABLE OR NOT
     */

    public static boolean isNetworkStatusAvialable (Context context) {
        // Returns false when there is no connectivity service or no active network; otherwise it
        // reports whether the active network is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if (connectivityManager != null) {
            NetworkInfo netInfos = connectivityManager.getActiveNetworkInfo();
            if (netInfos != null)
                return netInfos.isConnected();
        }
        return false;
    }
}
