/*
 * Gives the app one ID per installation. The first call to getInstallationId writes a random UUID
 * string to a file named INSTALLATION in the files directory if none exists. It then reads the
 * file once and caches the text in a static field, all under the class lock.
 */
package net.landezo.app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Keeps a random installation ID in a file inside the app's files directory.
 */
public class Installation {
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String getInstallationId(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationId(installation);
                sID = readInstallationId(installation);
            } catch (IOException | RuntimeException ex) {
                Log.w("Installation", ex);
            }
        }
        return sID;
    }

    private static String readInstallationId(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        byte[] bytes = new byte[(int) raf.length()];
        try {
            raf.readFully(bytes);
        } finally {
            raf.close();
        }
        // Decodes with the platform default charset, the same one getBytes used when writing.
        return new String(bytes);
    }

    private static void writeInstallationId(File f) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

}
