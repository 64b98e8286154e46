/*
 * Pushes data from this device to a paired Wear node through the Wearable DataApi of Google Play
 * services, using data items both for state and for one-shot signals. Construction starts a
 * background lookup that connects, records the first connected node id and then runs the caller's
 * listener; most send methods return early until that id is set. Callers queue key/value items,
 * merged by key, along with contacts and paths. Background threads then write them: items as one
 * DataMap at a chosen path, contacts as one item each under /contacts plus a timestamp marker, and
 * paths as timestamped items prefixed /MW or /MP. connectCount counts active users of the client,
 * so the first user connects it and the last one disconnects it.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WearSync {

    /**
     * Id of the first node the lookup found; it stays null until then, and syncPath, sendItem,
     * sendPathReplacing and requestStatus treat null as not ready.
     */
    private String nodeId = null;
    public GoogleApiClient client = null;
    /**
     * Number of operations currently using the client: a caller connects when the count is 0 and
     * disconnects when its decrement brings it back to 0.
     */
    private int connectCount = 0;
    /**
     * When true, each contact item also carries a timeStamp, so a put differs from the previous
     * one even when the contact is unchanged.
     */
    public boolean timestamped = false;
    /**
     * At most one entry per key; guarded by its own lock so setItem can run while sync is sending.
     */
    private List<KeyValue> pendingItems = new LinkedList<KeyValue>();
    /**
     * Paths already carrying their /MW or /MP prefix, drained front to back by sendPathReplacing.
     */
    private List<String> pendingPaths = new LinkedList<String>();
    private final SafePrefs prefs;
    /**
     * Static, so the most recently constructed instance decides the prefix for every instance.
     */
    private static boolean wearMode;
    String path = "";
    /**
     * Runs once after a sync that ends without an exception, then is cleared.
     */
    Runnable callback = null;
    /**
     * Keyed by ContactInfo.key and consumed by the next sync; entries are cleared only after a
     * fully successful contact upload.
     */
    private List<ContactInfo> contacts = new LinkedList<ContactInfo>();
    private List<String> contactsToDelete = new LinkedList<String>();
    private Runnable listener;
    private Context context;

    /** Told, on the lookup thread, once a node lookup has finished: the sync object is ready to send. */
    public interface ClientCallback {
        void onConnected(WearSync sync);
    }

    /** Runs the callback with the finished WearSync, waiting for the constructor to hand it over. */
    private static final class Connected implements Runnable {
        private final ClientCallback callback;
        private WearSync sync;

        Connected(ClientCallback callback) {
            this.callback = callback;
        }

        /**
         * Called by connect right after the constructor returns; notifyAll wakes run if the lookup
         * thread got there first.
         */
        synchronized void attach(WearSync sync) {
            this.sync = sync;
            notifyAll();
        }

        @Override
        public void run() {
            WearSync ready;
            synchronized (this) {
                // Loops on wait to guard against spurious wakeups; an interrupt abandons the
                // callback.
                while (sync == null) try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
                ready = sync;
            }
            callback.onConnected(ready);
        }
    }

    /** A WearSync whose callback is handed the WearSync itself once the node lookup has finished. */
    public static WearSync connect(Context context, ClientCallback callback) {
        // The listener cannot receive the instance directly because the lookup thread may finish
        // before the constructor returns; Connected bridges that gap.
        Connected connected = new Connected(callback);
        WearSync sync = new WearSync(context, connected);
        connected.attach(sync);
        return sync;
    }

    /**
     * Returns at once; the lookup connects with a 2 second limit and waits up to 20 seconds for
     * the node list. The listener runs only if the node query succeeded, and nodeId may still be
     * null when no node is connected.
     */
    public WearSync(Context context, final Runnable listener) {
        this.context = context;
        prefs = SafePrefs.ofDefault(context);
        wearMode = !prefs.contains("handheld");
        this.listener = listener;
        client = new GoogleApiClient.Builder(this.context.getApplicationContext())
                .addApi(Wearable.API)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectCount == 0)
                        client.blockingConnect(2, TimeUnit.SECONDS);
                    connectCount++;
                    NodeApi.GetConnectedNodesResult nodes =
                            Wearable.NodeApi.getConnectedNodes(client).await(20000, TimeUnit.MILLISECONDS);
                    if (nodes.getStatus().isSuccess()) {
                        List<Node> nodes_list = nodes.getNodes();
                        if (nodes_list.size() > 0) {
                            nodeId = nodes_list.get(0).getId();
                        }
                        if (listener != null) {
                            listener.run();
                        }
                    }
                    // Releases the lookup's hold on the client; it disconnects only if no other
                    // operation is still counted.
                    synchronized (WearSync.this) {
                        connectCount--;
                        if (connectCount == 0)
                            client.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * PNG is lossless, so the quality value has no effect; any failure gives null instead of an
     * exception.
     */
    private static Asset toAsset(Drawable drawable) {
        try {
            Bitmap bitmap = toBitmap(drawable);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return Asset.createFromBytes(byteStream.toByteArray());
        }catch (Exception e){}
        return null;
    }

    /**
     * A BitmapDrawable returns its own bitmap; any other drawable is drawn at its intrinsic size,
     * clamped to at least 1 pixel because drawables without an intrinsic size report -1, which
     * createBitmap rejects.
     */
    public static Bitmap toBitmap(Drawable in) {
        if (in instanceof BitmapDrawable) {
            return ((BitmapDrawable) in).getBitmap();
        } else {
            int width = in.getIntrinsicWidth();
            if (width < 1) width = 1;
            int height = in.getIntrinsicHeight();
            if (height < 1) height = 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            in.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            in.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Synchronized on the instance, so syncs and path drains run one at a time. If connecting
     * throws, it returns before counting itself and leaves everything queued.
     */
    private synchronized void sync(String targetPath) {
        try {
            if (connectCount == 0)
                client.blockingConnect(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            return;
        }
        connectCount++;
        try {
            File f = context.getFilesDir();
            List<KeyValue> items;
            // Sends a snapshot so setItem can keep adding while the slow put is in progress.
            synchronized (pendingItems) {
                items = new LinkedList<KeyValue>(pendingItems);
            }
            if (items.size() > 0) {
                final PutDataMapRequest request;
                // reset_data_map takes effect only as the first queued item and only on a path
                // other than /status; it deletes every item at targetPath before the new map is
                // written, and it is never written itself.
                if (items.get(0).key.equals("reset_data_map") && !targetPath.equals("/status")) {
                    Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path(targetPath).build();
                    DataApi.DeleteDataItemsResult result = Wearable.DataApi.deleteDataItems(client,uri).await(10, TimeUnit.SECONDS);
                    result.getStatus().isSuccess();
                }
                // With a # suffix, Wearable appends a unique id, so each call creates a new item
                // instead of overwriting the one at targetPath.
                if (targetPath.endsWith("#"))
                    request  = PutDataMapRequest.createWithAutoAppendedId(targetPath);
                else
                    request = PutDataMapRequest.create(targetPath);
                final DataMap dataMap = request.getDataMap();
                List<ParcelFileDescriptor> fds = new LinkedList<ParcelFileDescriptor>();
                for (KeyValue kv : items) {
                    if (kv.key.equals("reset_data_map"))
                        continue;
                    // Values of any other type are skipped. A Set must hold Strings, and a Uri
                    // names a file in the app files directory by its last path segment.
                    if (kv.value == null)
                        dataMap.putString(kv.key,null);
                    else if (kv.value instanceof Boolean)
                        dataMap.putBoolean(kv.key, (Boolean) kv.value);
                    else if (kv.value instanceof Long) {
                        dataMap.putLong(kv.key,(Long)kv.value);
                    } else if (kv.value instanceof Float)
                        dataMap.putFloat(kv.key, (Float) kv.value);
                    else if (kv.value instanceof Integer)
                        dataMap.putInt(kv.key, (Integer) kv.value);
                    else if (kv.value instanceof String)
                        dataMap.putString(kv.key, (String) kv.value);
                    else if (kv.value instanceof Set) {
                        Set<String> set = (Set<String>) kv.value;
                        dataMap.putStringArray(kv.key, set.toArray(new String[0]));
                    } else if (kv.value instanceof Uri) {
                        File file = new File(f, ((Uri) kv.value).getLastPathSegment());
                        try {
                            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            fds.add(pfd);
                            dataMap.putAsset(kv.key, Asset.createFromFd(pfd));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (kv.value instanceof Drawable) {
                        dataMap.putAsset(kv.key, toAsset((Drawable) kv.value));
                    }
                }//for
                // Makes each put differ from the previous one at the same path, even when the
                // values are unchanged.
                dataMap.putLong("timeStamp", System.currentTimeMillis());
                PutDataRequest request2 = request.asPutDataRequest();
                DataApi.DataItemResult result = Wearable.DataApi.putDataItem(client, request2).await();
                // Removal is by identity. If setItem swapped in a new object for the same key
                // during the put, that newer value stays queued for the next sync.
                if (result.getStatus().isSuccess())
                    synchronized (pendingItems) {
                        for (KeyValue sent : items)
                            for (int i = 0; i < pendingItems.size(); i++)
                                if (pendingItems.get(i) == sent) {
                                    pendingItems.remove(i);
                                    break;
                                }
                    }
                // The descriptors are closed only after the put has completed, because the assets
                // read from them.
                for (ParcelFileDescriptor pfd : fds)
                    pfd.close();
            }

            // success starts true only when there is contact work, so the /contacts marker below
            // is written only after at least one delete or put, and only if every one of them
            // succeeded.
            boolean success = (contacts.isEmpty() && contactsToDelete.isEmpty())==false;
            for (String key : contactsToDelete) {
                PutDataMapRequest request = PutDataMapRequest.create("/contacts" + key);
                DataApi.DeleteDataItemsResult result = Wearable.DataApi.deleteDataItems(client, request.getUri()).await();
                if (!result.getStatus().isSuccess())
                    success = false;
            }
            for (ContactInfo ci : contacts) {
                PutDataMapRequest request = PutDataMapRequest.create("/contacts" + ci.key);
                DataMap dataMap = request.getDataMap();
                dataMap.putString("name", ci.name);
                dataMap.putString("do", ci.action);
                // A missing icon file throws out of the loop into the catch block, which skips the
                // marker, keeps both contact lists and skips the callback.
                ParcelFileDescriptor icon = ParcelFileDescriptor.open(new File(f, ci.icon.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
                dataMap.putAsset("icon", Asset.createFromFd(icon));
                dataMap.putInt("size", ci.size);
                dataMap.putInt("color", ci.color);
                if (timestamped) {
                    dataMap.putLong("timeStamp", System.currentTimeMillis());
                }
                PutDataRequest request2 = request.asPutDataRequest();
                final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(client, request2).await();
                icon.close();
                if (!result.getStatus().isSuccess()) {
                    success = false;
                }
            }//for
            // Both lists are cleared only once the marker is written, so a partly failed upload is
            // retried in full on the next sync.
            if (success) {
                PutDataMapRequest request = PutDataMapRequest.create("/contacts");
                request.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                PutDataRequest request2 = request.asPutDataRequest();
                final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(client, request2).await();
                if (result.getStatus().isSuccess()) {
                    contacts.clear();
                    contactsToDelete.clear();
                }
            }

            connectCount--;
            if (connectCount == 0)
                client.disconnect();
            if (callback != null) {
                callback.run();
                callback = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                connectCount--;
                if (connectCount == 0)
                    client.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores null items and null keys. Replacing keeps the key's queue position and swaps in the
     * new object; a new key is appended.
     */
    public void setItem(KeyValue kv) {
        if (kv == null || kv.key == null) return;
        synchronized (pendingItems) {
            try {
                for (int i = 0; i < pendingItems.size(); i++) {
                    if (kv.key.equals(pendingItems.get(i).key)) {
                        pendingItems.set(i, kv);
                        return;
                    }
                }//for
            } catch (Exception e) {
            }
            pendingItems.add(kv);
        }
    }

    public void putItem(String key, Object value) {
        setItem(new KeyValue(key, value));
    }

    // The names the phone's settings hub (drawer.WelcomeActivity) calls the same operations by.
    public void putItem(KeyValue kv) {
        setItem(kv);
    }

    public void putValue(String key, Object value) {
        putItem(key, value);
    }

    public void sendMessage(String targetPath) {
        sendPath(targetPath);
    }

    public void syncItems(String targetPath, Runnable callback) {
        syncPath(targetPath, callback);
    }

    /**
     * Does nothing until the lookup has found a node; otherwise it writes the queued items at
     * targetPath on a new thread and then runs callback.
     */
    public void syncPath(final String targetPath, final Runnable callback) {
        // Each call keeps its own path and callback; the callback field is set just before
        // that call's sync runs.
        if (client == null || nodeId == null) return;
        path = targetPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (WearSync.this) {
                    WearSync.this.callback = callback;
                    sync(targetPath);
                }
            }
        }).start();
    }

    /**
     * Queues kv even when not ready, so it goes out with a later sync. A true result only means a
     * /status sync was started, not that it was delivered.
     */
    public boolean sendItem(final KeyValue kv) {
        if (kv != null) {
            setItem(kv);
        }
        if (client == null || nodeId == null) {
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                sync("/status");
            }
        }).start();

        return true;
    }

    public boolean sendValue(String key, Object value) {
        return sendItem(new KeyValue(key, value));
    }

    /**
     * Only queued; the delete runs on the next sync, before that sync's contact puts.
     */
    public void removeContact(String rawContactId) {
        contactsToDelete.add(rawContactId);
    }

    /**
     * Blocks the calling thread for up to 2 seconds to connect and 3 more to delete; a null uri
     * still connects and disconnects.
     */
    public void deleteUri(Uri uri) {
        if (connectCount == 0)
            client.blockingConnect(2, TimeUnit.SECONDS);
        connectCount++;
        if (uri != null) {
            DataApi.DeleteDataItemsResult result = Wearable.DataApi.deleteDataItems(client, uri).await(3, TimeUnit.SECONDS);
            try{
                ToastCompat.makeText(context,"delete path:"+uri.toString(), Toast.LENGTH_SHORT).cancel();
            }catch (Exception e){}
        }
        connectCount--;
        if (connectCount == 0)
            client.disconnect();
    }

    /**
     * A queued contact with the same key is replaced, and the new one moves to the end.
     */
    public void addContact(final ContactInfo ci) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).key.equals(ci.key)) {
                contacts.remove(i);
                break;
            }
        }
        contacts.add(ci);
    }

    public void sendPath(String targetPath) {
        sendPathReplacing(targetPath, null);
    }
    /**
     * Example: on a watch, /phoneLinkX is queued as /MWphoneLinkX. The first character is dropped,
     * so paths shorter than two characters are ignored.
     */
    public void sendPathReplacing(String targetPath, final String replace) {
        if (client == null || nodeId == null) return;
        if (targetPath == null || targetPath.length() < 2) return;

        pendingPaths.add((wearMode ? "/MW" : "/MP") + targetPath.substring(1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (WearSync.this) {
                        if (connectCount == 0)
                            client.blockingConnect(2, TimeUnit.SECONDS);
                        connectCount++;

                        try {
                            while (!pendingPaths.isEmpty()) {
                                // replace is deleted before each put, so each queued path is
                                // written after that path has been cleared.
                                if (replace != null) {
                                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create(replace);
                                    PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                                    DataApi.DeleteDataItemsResult result = Wearable.DataApi.deleteDataItems(client, putDataRequest.getUri()).await(3, TimeUnit.SECONDS);
                                }
                                PutDataMapRequest request = PutDataMapRequest.create(pendingPaths.get(0));
                                request.getDataMap().putLong("timeStamp", System.currentTimeMillis());
                                PutDataRequest request2 = request.asPutDataRequest();
                                final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(client, request2).await();
                                // Stops at the first failed put, leaving that path and the rest
                                // queued for the next call.
                                if (!result.getStatus().isSuccess()) break;
                                if (pendingPaths.size() > 0) {
                                    pendingPaths.remove(0);
                                } else break;
                            }
                        } finally {
                            connectCount--;
                            if (connectCount == 0)
                                client.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes whatever items are already queued at /status without adding any; with an empty queue,
     * only pending contact work, if any, is done.
     */
    public void requestStatus() {
        if (client == null || nodeId == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                sync("/status");
            }
        }).start();
    }
}
