package com.norritec.app.operator.kasirtoko;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL in the background and saves it in the KasirToko folder on external storage
 * under the URL's file name, e.g. ".../signature.png" becomes KasirToko/signature.png, where
 * PdfCreator reads it. Only a 200 answer is saved, so a missing file on the server leaves any
 * earlier copy in place.
 */
public class Downloader extends AsyncTask<String, Void, Void> {

    Context mContext;

    public Downloader(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String fileUrl = urls[0];
        File sd_main = new File(Environment.getExternalStorageDirectory(), "KasirToko");
        if (!sd_main.exists()) {
            sd_main.mkdir();
        }
        File file = new File(sd_main, Uri.parse(fileUrl).getLastPathSegment());

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File temp = new File(sd_main, file.getName() + ".part");
                InputStream input = connection.getInputStream();
                try {
                    FileOutputStream output = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
