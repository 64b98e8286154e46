/*
 * Shows the what's-new screen, records the shown version both in preferences and through WearSync,
 * and sends button taps out as browser, store or mail intents. onCreate sets the title from the
 * stripped version string, picks one of two rate-button texts at random, and wires the search
 * field's search action to remote. remote builds a URL from the tapped view's id and hands it to
 * openUrl, which starts it through RemoteIntent and then calls
 * SettingsActivity.afterExternalLaunch. rating opens the store listing and sets the "loved" flag
 * locally and through WearSync.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.wearable.intent.RemoteIntent;

import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

public class WhatsNew extends SettingsActivityBase {
    private String className = getClass().getSimpleName();
    private Context context;
    /**
     * The SA and EM suffixes are stripped, so "10.27SA" gives "10.27"; this value is saved under
     * "whats_new", synced, and placed in the email subject.
     */
    String version="10.27SA".replace("SA","").replace("EM","");
    WearSync wearSync;
    /**
     * The null receiver means no result comes back, so afterExternalLaunch runs as soon as the
     * request is sent, not when the page opens.
     */
    public static void openUrl(Activity activity,String url){
        RemoteIntent.startRemoteActivity(activity, new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(url)),null);
        SettingsActivity.afterExternalLaunch(activity);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.whats_new);
        scrollView=findViewById(R.id.scroll);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.whats_new_title,"10.27SA".replace("SA","").replace("EM","")));
        // About half of the launches get the alternate rate title and summary; otherwise the
        // layout's texts stay.
        if(Math.random()<0.5) {
            ((PrefButton) findViewById(R.id.rate)).setText(R.string.whats_new_rate2);
            ((PrefButton) findViewById(R.id.rate)).setSummary(R.string.whats_new_rate_summary2);
        }
        final EditText searchField=(EditText)findViewById(R.id.search);
        searchField.setVisibility(View.VISIBLE);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    // A trimmed query over 16 characters only shows a warning toast; the search
                    // still runs on the next line.
                    if(searchField.getText().toString().trim().length()>16){
                        ToastCompat.makeTextResource(context,R.string.whats_new_long_search,Toast.LENGTH_LONG);
                    }
                    remote(searchField);
                    // The search action returns false so default handling continues; every other
                    // editor action returns true and is treated as consumed.
                    return false;
                }
                return true;
            }
        });

        // The version is saved locally before WearSync is built, so the local record exists even
        // if the sync callback never runs.
        prefs.edit().putString("whats_new",version).apply();
        wearSync=new WearSync(context, new Runnable() {
            @Override
            public void run() {
                // The callback reads the wearSync field when it runs, so it relies on the
                // assignment on the enclosing line having finished first.
                WearSync wearMessenger = wearSync;
                wearMessenger.putItem("whats_new",version);
                wearMessenger.syncPath("/wear_status",null);
            }
        });
    }

    public void rating(View view){

        Intent intent=new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("market://details?id=dyna.logix.bookmarkbubbles"))
                .setPackage("com.android.vending");
        DraWearService.suppressBriefly();
        startActivity(intent);
        try{
            // Sync errors are caught and printed so the local "loved" flag below is still saved.
            if(wearSync!=null) {
                wearSync.putItem("loved", true);
                wearSync.syncPath("/wear_status", null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        prefs.edit().putBoolean("loved",true).apply();
        // A null view is accepted, so rating can be called without a button; otherwise the view
        // must be a PrefBase or the cast throws.
        if(view!=null) ((PrefBase)view).markHandled();
    }

    public void remote(View view){
        String url;
        // Each known id picks its own URL; any other view falls to the default help page.
        switch(view.getId()){
            case R.id.search:
                try {
                    // Uri.encode escapes the trimmed query, so "a b" is sent as "a%20b"; if
                    // reading the text fails, nothing is opened.
                    url = "https://help.example/?s="+ Uri.encode(((EditText)view).getText().toString().trim());
                } catch (Exception e) {
                    return;
                }
                break;
            case R.id.youtube:
                url=getString(R.string.youtube);
                ((PrefBase)view).markHandled();
                break;
            case R.id.email: {
                url = "mailto:help@support.example?subject=Bubble%20Cloud%20Wear%20v" + version + "%20issue";
                ToastCompat.makeText(context,"help@support.example",Toast.LENGTH_LONG);
            }break;
            default:
                url="https://help.example";
                break;
        }
        openUrl(this,url);
        // markHandled is tried on every view after launching; for a view that is not a PrefBase
        // the cast throws and the exception is ignored.
        try {
            ((PrefBase) view).markHandled();
        }catch(Exception e){

        }
    }

    public void exit(View view) {
        finish();
    }

    public void dump_log(View view) {
    }
}
