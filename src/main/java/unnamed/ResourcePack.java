/*
 * Reads a resource's whole file into a byte array, copying it through a 1 KB buffer until the
 * stream reports no more bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's data, one file a resource id in the jar's /res folder
 */
public class ResourcePack {

    public static byte[] readResource(int id) {
        InputStream in = ResourcePack.class.getResourceAsStream("/res/" + id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
        } catch (IOException e) {
            // On a read error the bytes read so far are returned, which may be none.
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
