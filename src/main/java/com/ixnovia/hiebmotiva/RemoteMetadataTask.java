/*
 * Runs in the background on the first uri. It keeps that uri's protocol, host and port, fetches
 * /7.html from that server, and parses the page with StreamMetadata.parse into the metadata field.
 * That field is read once the task has run.
 */
package com.ixnovia.hiebmotiva;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's statistics page (SHOUTcast's /7.html) into metadata.
 */
public class RemoteMetadataTask extends AudioTrackInfoTask<String> {
    /**
     * Starts as the shared empty instance, so it is never null, even when the fetch fails.
     */
    StreamMetadata metadata = StreamMetadata.empty();

    public RemoteMetadataTask(Runnable onDone) {
        super(onDone);
    }

    @Override
    protected Void doInBackground(String... streamUris) {
        try {
            URL stream = new URL(streamUris[0]);
            // A URL without an explicit port returns -1 here, which makes the new URL use the
            // protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The servers answer a browser only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A cancelled task stops reading, and the part of the page that has arrived is
                // still parsed.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                // ISO-8859-1 maps every byte to one character, so decoding cannot fail on any
                // page.
                metadata = StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The info is shown without statistics
        }
        return null;
    }
}
