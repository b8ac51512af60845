// Stand-in for Fast Android Networking (not served by any registry): callback interface.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
