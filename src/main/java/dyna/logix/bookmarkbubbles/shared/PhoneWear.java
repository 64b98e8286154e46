/*
 * Sends settings, contacts, texts and messages from the phone to the first connected wearable
 * through the Google Play services Wearable API. Callers queue work with cacheStatus, putContact
 * and deleteContact, then flush it with putStatus, sendContacts or sendText. Each flush runs
 * putData on a new thread. The constructor finds the node id on its own thread. Until that
 * succeeds, flush calls only queue. All threads share one GoogleApiClient, with the connect
 * counter deciding when to connect and disconnect.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PhoneWear{
    protected String TAG = getClass().getSimpleName();
    private String message;
    private String nodeId = null;
    public GoogleApiClient mGoogleApiClient = null;
    /**
     * Counts the operations now using the client. Whichever takes it from 0 does a blocking
     * connect, and whichever brings it back to 0 disconnects.
     */
    private int connect=0;
    /**
     * When true, each contact item gets a fresh timestamp, so its content differs from the
     * previous put even if the contact is unchanged.
     */
    public boolean invalidate_all=false;

    /**
     * Pending settings keyed by Setting.key, pending contact puts and pending contact deletions.
     * Each list is cleared only after a successful send.
     */
    private List<Setting> notYetPut = new CopyOnWriteArrayList<>();
    private List<ContactData> contactQueue = new CopyOnWriteArrayList<>();
    private List<String> deleteContactQueue = new CopyOnWriteArrayList<>();
    private Runnable rConnected;

    public PhoneWear(Context context,Runnable connected){
        rConnected=connected;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .build();

        // Runs off the calling thread because blockingConnect and await block. Connecting waits at
        // most 10 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    acquire();
                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    List<Node> connectedNodes = nodes.getNodes();
                    if (connectedNodes.size() > 0) {
                        // Only the first connected node is used. With none, nodeId stays null and
                        // the put and send methods only queue.
                        nodeId = connectedNodes.get(0).getId();
                    }
                    // The callback runs on this worker thread even when no node was found.
                    if(rConnected!=null)rConnected.run();
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sends in three stages. First, all pending settings go as one data item at the given path.
     * Next, each queued deletion and contact goes at wP.contact plus its index. Last, a
     * timestamped item at wP.contact is written if every contact operation succeeded. Failed
     * stages keep their queues for the next call.
     */
    private void putData(String folder){
        try {
            acquire();
            DebugLog.log(TAG, "Not yet put=" + notYetPut.size());
            if (notYetPut.size() > 0) {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(folder);
                DataMap dataMap = putDataMapRequest.getDataMap();
                for (Setting s : notYetPut) {
                    if(s.value instanceof Boolean){
                        dataMap.putBoolean(s.key, (Boolean) s.value);
                    }else if(s.value instanceof  Integer){
                        dataMap.putInt(s.key, (Integer) s.value);
                    }else if(s.value instanceof String){
                        dataMap.putString(s.key, (String) s.value);
                    }else if(s.value instanceof Uri){
                        dataMap.putAsset(s.key, Asset.createFromUri((Uri)s.value));
                    }else if(s.value instanceof Long){
                        dataMap.putLong(s.key, (Long) s.value);
                    }
                }
                // The timestamp makes every put differ from the last one, even when the setting
                // values are the same.
                dataMap.putLong(wP.timeStamp, System.currentTimeMillis());
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                DataApi.DataItemResult result = pendingResult.await();
                if (result.getStatus().isSuccess()) {
                    // Settings are cleared only on success. On failure they stay queued and are
                    // resent with any newer values.
                    notYetPut.clear();
                } else {
                    DebugLog.log(TAG, result.getStatus().getStatusMessage());
                }
            }
            // allsent starts true only when there is contact work. Any failed delete or put sets
            // it false.
            List<String> deletesSent = new ArrayList<>(deleteContactQueue);
            List<ContactData> contactsSent = new ArrayList<>(contactQueue);
            boolean allsent=!contactsSent.isEmpty() || !deletesSent.isEmpty();
            for(String index:deletesSent){
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(wP.contact+index);
                PendingResult<DataApi.DeleteDataItemsResult> pendingResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataMapRequest.getUri());
                DataApi.DeleteDataItemsResult result = pendingResult.await();
                if(!result.getStatus().isSuccess()){
                    allsent=false;
                    DebugLog.log(TAG, result.getStatus().getStatusMessage());
                }
            }
            for(ContactData c:contactsSent) {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(wP.contact + c.index);
                DataMap dataMap = putDataMapRequest.getDataMap();
                dataMap.putString(wP.contact_name, c.name);
                dataMap.putString(wP.contact_do, c.does);
                dataMap.putAsset(wP.contact_icon, Asset.createFromUri(c.icon));
                dataMap.putInt(wP.contact_size, c.size);
                dataMap.putInt(wP.contact_color, c.color);
                if(invalidate_all) {
                    dataMap.putLong(wP.timeStamp, System.currentTimeMillis());
                }
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                DataApi.DataItemResult result = pendingResult.await();
                if (!result.getStatus().isSuccess()) {
                    allsent=false;
                    DebugLog.log(TAG, result.getStatus().getStatusMessage());
                }
            }
            // The queues are cleared only after this marker item is stored. A failure anywhere
            // means the whole contact batch, including items that did succeed, is sent again next
            // time.
            if(allsent) {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(wP.contact);
                DataMap dataMap = putDataMapRequest.getDataMap();
                dataMap.putLong(wP.timeStamp, System.currentTimeMillis());
                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                DataApi.DataItemResult result = pendingResult.await();
                if (result.getStatus().isSuccess()) {
                    for(ContactData c:contactsSent) contactQueue.remove(c);
                    for(String index:deletesSent) deleteContactQueue.remove(index);
                } else {
                    DebugLog.log(TAG, result.getStatus().getStatusMessage());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }
    private synchronized void acquire(){
        if(connect++==0) mGoogleApiClient.blockingConnect(10, TimeUnit.SECONDS);
    }
    private synchronized void release(){
        if(--connect==0) mGoogleApiClient.disconnect();
    }
    /** Whether the connection found a watch. */
    public boolean hasNode() {
        return nodeId != null;
    }
    /**
     * Overwrites the value of an existing entry with the same key, or appends a new one. For
     * example, caching key "a" as true then false leaves one entry for "a" with false.
     */
    public void cacheStatus(Setting data) {
        boolean found=false;
        for(int i=0;i<notYetPut.size();i++){
            if(notYetPut.get(i).key.equals(data.key)){
                found=true;
                notYetPut.get(i).value=data.value;
                break;
            }
        }
        if(!found) notYetPut.add(data);
    }

    public void putStatus(Setting data) {
        cacheStatus(data);
        // Without a known node, the value stays cached and goes out with the next successful
        // putData.
        if (mGoogleApiClient != null && nodeId!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    putData(wP.status);
                }
            }).start();
        }
    }
    /**
     * Removes an earlier entry with the same index, so the newest data for a contact is sent once
     * and moves to the end of the queue.
     */
    public void putContact(ContactData data) {
        for(int i=0;i<contactQueue.size();i++){
            if(contactQueue.get(i).index.equals(data.index)){
                contactQueue.remove(i);
                break;
            }
        }
        contactQueue.add(data);
    }
    public void deleteContact(String index) {
        // Duplicates are not filtered, so the same index can be deleted more than once.
        deleteContactQueue.add(index);
    }
    public void sendContacts(){
        DebugLog.log(TAG,"Sending "+contactQueue.size());
        if (mGoogleApiClient != null && nodeId!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Settings still pending are sent to wP.status in the same pass as the
                    // contacts.
                    putData(wP.status);
                }
            }).start();
        }
    }
    public void send(String msg){
        DebugLog.log(TAG,"msg="+msg);
        if (mGoogleApiClient != null && nodeId!=null) {
            DebugLog.log(TAG,"send="+msg);
            // Each worker thread sends the text passed to its own call.
            message=msg;
            final String msgText=msg;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DebugLog.log(TAG,"message="+msgText);
                        acquire();
                        // The message text is used as the message path with no payload. The result
                        // is awaited before the counter is decremented.
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, msgText, null).await();
                        release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void sendText(final String text_app, final String spokenText,final String index) {
        // Discards any pending settings, so only these three values go to wP.send_text. Settings
        // cached earlier are lost if they were not yet sent.
        notYetPut.clear();
        notYetPut.add(new Setting(wP.text_app,text_app));
        notYetPut.add(new Setting(wP.message,spokenText));
        notYetPut.add(new Setting(wP.contact_id,index));

        if (mGoogleApiClient != null && nodeId!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    putData(wP.send_text);
                }
            }).start();
        }
    }
}
