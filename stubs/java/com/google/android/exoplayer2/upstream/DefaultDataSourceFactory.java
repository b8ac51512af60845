// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): makes sources that
// open local files or HTTP(S) URLs.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String mUserAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Uri mUri;
            private HttpURLConnection mConnection;
            private InputStream mStream;
            private FileDataSource mFile;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String scheme = dataSpec.uri.getScheme();
                // Any scheme other than file, or none, goes to HttpURLConnection, so asset or
                // content URIs that ExoPlayer's default source opens fail here.
                if (scheme == null || scheme.equals("file")) {
                    mFile = new FileDataSource();
                    long length = mFile.open(dataSpec);
                    mUri = dataSpec.uri;
                    return length;
                }
                mConnection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                // Both timeouts are 15 s, where ExoPlayer's default HTTP source waits 8 s.
                mConnection.setConnectTimeout(15000);
                mConnection.setReadTimeout(15000);
                int code = mConnection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + dataSpec.uri);
                }
                mStream = mConnection.getInputStream();
                // A stream must deliver at least its first byte to count as open.
                if (mStream.read() < 0) {
                    throw new IOException("Empty stream " + dataSpec.uri);
                }
                mUri = dataSpec.uri;
                return mConnection.getContentLengthLong();
            }

            @Override
            public Uri getUri() {
                return mUri;
            }

            @Override
            public void close() throws IOException {
                if (mFile != null) {
                    mFile.close();
                }
                if (mStream != null) {
                    mStream.close();
                }
                if (mConnection != null) {
                    mConnection.disconnect();
                }
                mUri = null;
            }
        };
    }
}
