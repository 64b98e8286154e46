// Stand-in for the Google Play Services class com.google.android.gms.wearable.Asset
// (Play Services is a host program these machines lack), written from its callers.
// An asset holds either its bytes or a uri that DataApi.getFdForAsset reads later.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Asset {
    final byte[] data;
    final Uri uri;

    Asset(byte[] data, Uri uri) {
        this.data = data;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone(), null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, uri);
    }

    /**
     * Reads the descriptor's content at once and closes the descriptor through the stream
     * (ParcelFileDescriptor.close needs reflection into java.io that Robolectric on Java 17 is denied).
     */
    public static Asset createFromFd(ParcelFileDescriptor fd) {
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new Asset(out.toByteArray(), null);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read asset descriptor", e);
        }
    }
}
