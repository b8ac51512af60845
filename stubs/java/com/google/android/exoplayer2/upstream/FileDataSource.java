// Stand-in for ExoPlayer 2 (a media player engine, not served in this API): reads a local file.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile mFile;
    private Uri mUri;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            mFile = new RandomAccessFile(new File(dataSpec.uri.getPath()), "r");
            mUri = dataSpec.uri;
            // This returns the whole file length, where ExoPlayer's version returns the bytes left
            // after the spec's position.
            return mFile.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void close() throws IOException {
        mUri = null;
        if (mFile != null) {
            mFile.close();
            mFile = null;
        }
    }
}
