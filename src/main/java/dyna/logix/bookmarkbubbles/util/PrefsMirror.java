package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a serialised object (such as the lookup key list of a contact widget) as text in a file of
 * the app's files dir, named like "<widget>.dat".
 */
public class PrefsMirror {

    /**
     * Reads the whole file as text. A missing file throws, unless orEmpty asks for "" instead.
     */
    public static String readFile(Context context, String name, boolean orEmpty) throws IOException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists() && orEmpty)
            return "";
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeFile(Context context, String text, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Java serialisation of the object as Base64 text.
     */
    public static String serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
