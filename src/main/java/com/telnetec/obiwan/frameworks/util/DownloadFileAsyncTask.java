package com.telnetec.obiwan.frameworks.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the accessory firmware (OTA) file from a URL into the app's files folder
 * ("firmware/obfw.ota"), reporting progress in percent and the outcome to its listener.
 */
public class DownloadFileAsyncTask extends AsyncTask<String, Integer, DownloadFileAsyncTask.OtaFileDownloadListener.FileDownloadStatus> {

    public interface OtaFileDownloadListener {

        enum FileDownloadStatus {
            OK,
            ERROR_BAD_URL,
            ERROR_IO,
            ERROR_NETWORK_PROBLEM,
            ERROR_UNKNOWN,
            FILE_DOES_NOT_EXISTS,
            FILE_SIZE_DOES_NOT_MATCH
        }

        void fileDownloadStatus(FileDownloadStatus status);

        void downloadProgress(int value);
    }

    private final Context context;
    private OtaFileDownloadListener listener;

    public DownloadFileAsyncTask(Context context, OtaFileDownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setDownloadFinishedListener(OtaFileDownloadListener listener) {
        this.listener = listener;
    }

    public static String getDownloadDirPath(File filesDir) {
        return filesDir.getAbsolutePath() + "/firmware";
    }

    public static String getFilePath(String dirPath) {
        return dirPath + "/obfw.ota";
    }

    @Override
    protected OtaFileDownloadListener.FileDownloadStatus doInBackground(String... urls) {
        String dirPath = getDownloadDirPath(context.getFilesDir());
        new File(dirPath).mkdirs();
        File file = new File(getFilePath(dirPath));

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
        } catch (MalformedURLException e) {
            return OtaFileDownloadListener.FileDownloadStatus.ERROR_BAD_URL;
        } catch (IOException e) {
            return OtaFileDownloadListener.FileDownloadStatus.ERROR_NETWORK_PROBLEM;
        }

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                OBLog.e(DownloadFileAsyncTask.class, "Download failed with HTTP " + connection.getResponseCode());
                return OtaFileDownloadListener.FileDownloadStatus.ERROR_NETWORK_PROBLEM;
            }
            long expectedLength = connection.getContentLengthLong();
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (expectedLength > 0) {
                        publishProgress((int) (written * 100 / expectedLength));
                    }
                }
            }
            if (!file.exists()) {
                return OtaFileDownloadListener.FileDownloadStatus.FILE_DOES_NOT_EXISTS;
            }
            if (expectedLength >= 0 && file.length() != expectedLength) {
                return OtaFileDownloadListener.FileDownloadStatus.FILE_SIZE_DOES_NOT_MATCH;
            }
            return OtaFileDownloadListener.FileDownloadStatus.OK;
        } catch (IOException e) {
            OBLog.e(DownloadFileAsyncTask.class, "Download failed: " + e.getMessage());
            return OtaFileDownloadListener.FileDownloadStatus.ERROR_IO;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.downloadProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(OtaFileDownloadListener.FileDownloadStatus status) {
        if (listener != null) {
            listener.fileDownloadStatus(status);
        }
    }
}
