// Stand-in for Fast Android Networking (not served by any registry): entry points that build
// requests, and cancelling running requests by tag.
package com.androidnetworking;

import java.util.ArrayList;
import java.util.List;

public class AndroidNetworking {

    private static final List<ANRequest> sRunning = new ArrayList<>();

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }

    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder("POST", url).multipart();
    }

    public static ANRequest.Builder download(String url, String dirPath, String fileName) {
        return new ANRequest.Builder("GET", url).saveTo(dirPath, fileName);
    }

    public static void forceCancel(Object tag) {
        synchronized (sRunning) {
            for (ANRequest request : new ArrayList<>(sRunning)) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                    sRunning.remove(request);
                }
            }
        }
    }

    static void started(ANRequest request) {
        synchronized (sRunning) {
            sRunning.add(request);
        }
    }

    static void finished(ANRequest request) {
        synchronized (sRunning) {
            sRunning.remove(request);
        }
    }
}
