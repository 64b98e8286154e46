package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.shared.WearSync;

/**
 * The actions of one watch contact (ContactActivity, extra "icon" = the contact's id): a call to
 * each number the phone sent, a text message and an e-mail, as far as the contact has them. A tap
 * asks the phone to do it ("/dial_" + action + "_" + id) and closes the contact screen too (result
 * 2); a long press makes a call the contact's default, which a tap on the bubble then runs.
 */
public class DialActivity extends Activity {
    /**
     * Call actions in the order of the numbers in the contact's "do" entry
     * ("codes:other:home:mobile:work"): field i holds the number for actionCodes[i-1].
     */
    static final String[] actionCodes = {"o", "h", "m", "w"};
    private static final int[] phoneTypes = {ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK};

    private SafePrefs prefs;
    private String contact;
    private WearSync sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contact = getIntent().getStringExtra("icon");
        if (contact == null) {
            finish();
            return;
        }
        prefs = new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", MODE_PRIVATE));
        String[] numbers = prefs.getString("do" + contact, "").split(":");
        String codes = numbers[0];

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = getResources().getDisplayMetrics().widthPixels / 8;
        list.setPadding(pad, pad / 2, pad, pad);
        ImageView icon = new ImageView(this);
        icon.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/icon" + contact + ".png"));
        list.addView(icon, new LinearLayout.LayoutParams(pad * 2, pad * 2));
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(prefs.getString("name" + contact, "")
                + (getIntent().getBooleanExtra("long_pressed", false) ? getString(R.string.default_set_hint) : ""));
        list.addView(title);
        for (int i = 1; i < numbers.length && i <= actionCodes.length; i++)
            if (!numbers[i].equals("null") && codes.contains(actionCodes[i - 1]))
                addAction(list, "call" + actionCodes[i - 1], ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                        phoneTypes[i - 1], null) + ": " + numbers[i]);
        if (codes.contains("s")) addAction(list, "s", getString(R.string.contact_action_sms));
        if (codes.contains("g")) addAction(list, "g", getString(R.string.contact_action_email));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private void addAction(LinearLayout list, final String action, final CharSequence label) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sender = new WearSync(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        sender.sendPath("/dial_" + action + "_" + contact);
                    }
                });
                setResult(2);
                finish();
            }
        });
        // Only calls can be a default: ContactActivity runs a default call itself and opens this
        // list for the text actions.
        if (action.startsWith("call")) button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prefs.edit().putString("def" + contact, action.substring(4)).apply();
                ToastCompat.makeText(DialActivity.this, getString(R.string.default_set, label), Toast.LENGTH_SHORT);
                finish();
                return true;
            }
        });
        list.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
