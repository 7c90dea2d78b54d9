/*
 * Checks on a background thread that the first bundled file given to execute can be opened and
 * read. It hands the MetadataTask base a result of empty or null.
 */
package com.braratra.bestbirdringtone;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * A bundled file has no stream details: the result is DownloadResult.empty() once the file can be
 * read, or null when it cannot. Closing the stream closes the descriptor.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            // Reading one byte is enough to show the file is readable. Its value is ignored, and
            // so is end of file (-1), so an empty file also counts as readable.
            in.read();
            return DownloadResult.empty();
        } catch (IOException e) {
            return null;
        }
    }
}
