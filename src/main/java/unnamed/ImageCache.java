/*
 * Loads resources from the jar on first request and keeps each in one Hashtable, so later requests
 * for the same id and file return the cached object without reading again. get builds images from
 * .png resources, and the private data method reads the raw bytes of .bin resources. fillRegion
 * and load are batch forms of these two, and openStream wraps cached bytes for reading. release
 * drops an entry, so the next request loads it afresh.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources keyed by (id, file), loaded on first use and kept until released: images from
 * /file/id.png, data from /file/id.bin.
 */
public final class ImageCache {
    private static final Hashtable entries = new Hashtable();

    private static Integer key(int id, int file) {
        // File in the upper 16 bits and id in the lower: id 5 of file 3 gives 3 * 65536 + 5 =
        // 196613. Keys stay distinct only while id fits in 16 bits.
        return new Integer((file << 16) + id);
    }

    public static final Image get(int id, int file) {
        Image image = (Image) entries.get(key(id, file));
        if (image == null) {
            try {
                // A missing or bad image becomes a RuntimeException naming the path, so callers
                // never receive null.
                image = Image.createImage("/" + file + "/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("/" + file + "/" + id + ".png: " + e);
            }
            entries.put(key(id, file), image);
        }
        return image;
    }

    public static final void release(int id, int file) {
        entries.remove(key(id, file));
    }

    /** Loads images first..first+count-1 of one file, into target when it is not null. */
    public static final void fillRegion(Object[] target, int first, int count, int file) {
        for (int k = 0; k < count; k++) {
            Image image = get(first + k, file);
            if (target != null) target[k] = image;
        }
    }

    /** Loads data entry id of files file..file+count-1, into target when it is not null. */
    public static final void load(Object[] target, int id, int file, int count) {
        for (int k = 0; k < count; k++) {
            byte[] data = data(id, file + k);
            if (target != null) target[k] = data;
        }
    }

    public static final DataInputStream openStream(int id, int file) {
        return new DataInputStream(new ByteArrayInputStream(data(id, file)));
    }

    private static byte[] data(int id, int file) {
        byte[] data = (byte[]) entries.get(key(id, file));
        if (data == null) {
            String name = "/" + file + "/" + id + ".bin";
            try {
                InputStream in = ImageCache.class.getResourceAsStream(name);
                // getResourceAsStream gives null for a missing resource; throwing here sends that
                // case down the same error path.
                if (in == null) throw new IOException("missing");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
                data = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(name + ": " + e);
            }
            entries.put(key(id, file), data);
        }
        return data;
    }
}
