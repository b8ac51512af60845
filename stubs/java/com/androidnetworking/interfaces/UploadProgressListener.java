// Stand-in for Fast Android Networking (not served by any registry): callback interface.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
