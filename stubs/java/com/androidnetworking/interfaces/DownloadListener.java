// Stand-in for Fast Android Networking (not served by any registry): callback interface.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();
    void onError(ANError anError);
}
