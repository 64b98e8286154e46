/*
 * Sends the HTTP request that a bookmark link encodes, running as an IntentService worker that
 * reads the link from the url_link extra and passes any result text to ToastCompat on the main
 * thread. fetchUrl works in stages: an optional rotating choice among bracketed options whose
 * counter lives in preferences, credential extraction into the process-wide Authenticator, then
 * either opening a browser or issuing a GET, PUT or POST built from ▒-separated fields. When a
 * request fails on a device without the handheld preference, the original link is forwarded
 * through WearSync under /phoneLink. decodeIntent and the equals helpers are standalone static
 * utilities.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;

public class CallURL extends IntentService {

    /**
     * Static so the anonymous listener created in the catch block can reach the instance it
     * belongs to.
     */
    private static WearSync wsync = null;

    String url;
    SafePrefs settings;
    Context context;
    String response;

    public CallURL() {
        super("callurl");
    }

    /**
     * Returns the chosen option text, the first response line when setResult is true, an error
     * message, or null; the request is sent even when setResult is false.
     */
    public static String fetchUrl(final String link, final boolean setResult, SafePrefs prefs, final Context context) {
        String result = null;
        String url = link;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        OutputStream outputStream = null;
        try {
            if ((url.endsWith("▒y") || url.endsWith("▒x")) && url.indexOf("[") < url.indexOf("]")) {
                int toggle = prefs.getInt("htoggle_", 0) + 1;
                final String[] parts = url.split("\\[");
                url = parts[0];
                boolean found = false;
                for (String part : parts) {
                    if (part.contains("]")) {
                        found = true;
                        String[] choices = part.split("\\]");
                        final String[] options = choices[0].split("\\|");
                        result = options[toggle % options.length];
                        url += beforeEquals(result) + choices[1];
                    }
                }//for
                if (found) {
                    final SafeEditor ed = prefs.edit();
                    // The counter is saved only when a bracket group was actually replaced, so
                    // plain links never advance it.
                    ed.putIntSafe("htoggle_", toggle);
                    ed.apply();
                }
            }
            url = url.replace("░", ":");
            // From here parts[0] is the URL, parts[1] is either the @ browse flag or the method
            // and headers, and parts[2] is the body.
            String[] parts = url.split("▒");
            try {
                if (parts[0].contains("@")){
                    String [] p = parts [0].split("@");
                    if (p[0].contains(":")){
                        p = p [0].split(":");
                        if (p.length==3){
                            final String user = p[1].substring(2);
                            final String password = p[2];
                            // setDefault is process-wide, so these credentials apply to every
                            // later connection in the process until they are replaced.
                            Authenticator.setDefault(new Authenticator() {
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(user, password.toCharArray());
                                }
                            });
                            parts[0] = parts[0].replace(user+":"+ password+"@","");
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // An @ field opens the URL in a browser and returns without any HTTP request; NEW_TASK
            // is needed because the context may not be an activity.
            if (parts.length > 1 && "@".equals(parts[1])) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[0]));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return result;
                }catch (Exception e){
                    result = "Browse error: "+parts[0];
                    // Clearing the flag turns the fallthrough into a plain GET of the same URL.
                    parts[1]="";
                }
            }
            URL link1 = new URL(parts[0]);
            connection = (HttpURLConnection) link1.openConnection();
            if (parts.length > 1 && !parts[1].isEmpty()) {
                // PUT sends no body; any other non-empty field is a POST whose │-separated
                // name:value headers are applied and whose parts[2] must exist as the body.
                if (parts[1].startsWith("PUT")) {
                    connection.setRequestMethod("PUT");
                } else {
                    connection.setRequestMethod("POST");
                    String[] headers = parts[1].split("│");
                    for (String header : headers) {
                        if (header.contains(":")) {
                            String[] pair = header.split(":");
                            // The value is only the text between the first and second colon; for
                            // example "A:b:c" sets A to "b".
                            connection.setRequestProperty(pair[0], pair[1]);
                        }
                    }
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.write(parts[2].getBytes(Charset.forName("UTF-8")));
                    outputStream.flush();
                    outputStream.close();
                }
            }
            // getInputStream sends the request and waits for the reply; HttpURLConnection throws
            // here for error statuses, which lands in the catch block.
            connection.getInputStream();
            if (setResult) {
                reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                // Only the first line of the response body is kept.
                result = reader.readLine();
                reader.close();
            }
        } catch (Exception ex) {
            result = "Error: " + ex.getMessage();
            ex.printStackTrace();
            // Only on a device without the handheld preference: the original, unparsed link is
            // sent to the connected node once WearSync's node lookup succeeds.
            if (!prefs.contains("handheld") && context != null) {
                try {
                    wsync = new WearSync(context, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                wsync.sendPath("/phoneLink" + link);
                            }catch (Exception e){}
                        }
                    });
                } catch (Exception ex1) {
                }
            }
        }
        // This cleanup runs after both success and failure.
        if (outputStream != null)
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        if (reader != null)
            try {
                reader.close();
            } catch (IOException e) {
            }
        if (connection != null)
            connection.disconnect();
        return result;
    }

    /**
     * Reverses an Intent that was marshalled into a Parcel and base64-encoded URL-safe, without
     * padding or line breaks; the input must use exactly those flags.
     */
    public static Intent decodeIntent(String in) {
        final byte[] bytes = Base64.decode(in, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        final Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        final Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    /**
     * Example: "on=1" gives "1"; a string with no usable key=value pair comes back unchanged.
     */
    public static String afterEquals(String link) {
        if (!hasKeyValue(link)) return link;
        return link.substring(link.indexOf("=") + 1);
    }

    public static String beforeEquals(String link) {
        if (!hasKeyValue(link)) return link;
        return link.substring(0, link.indexOf("="));
    }

    /**
     * True only when "=" has text on both sides: "a=b" is true, while "=b", "a=" and null are
     * false.
     */
    public static boolean hasKeyValue(String value) {
        if (value == null) return false;
        final int pos = value.indexOf("=");
        if (pos <= 0 || pos >= value.length() - 1) return false;
        return true;
    }

    /**
     * Runs on the IntentService worker thread; a response is returned only when the
     * debug_smart_home preference is on, unless option rotation or an error set one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        url = intent.getStringExtra("url_link");
        settings = SafePrefs.ofDefault(this);
        context = getApplicationContext();
        response = fetchUrl(url, settings.getBoolean("debug_smart_home", false), settings, this);
        if (response != null) {
            // The text is handed to ToastCompat on the main looper, since toasts are built on a
            // looper thread.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(context.getApplicationContext(), response, Toast.LENGTH_SHORT).cancel();
                }
            });
        }

    }

}
