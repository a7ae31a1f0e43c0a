/*
 * Pulls a body from the Provider's stream and hands it to a ReadCallback in chunks of at most 8192
 * bytes. One buffer is reused, so the next read overwrites each chunk. After the data comes onEnd,
 * or onError for an IOException from opening or reading, unless the Request was cancelled by then.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class InputStreamConsumer implements StreamConsumer
{
    interface Provider
    {
        InputStream getInputStream(int attempt) throws IOException;
    }

    private final Request request;
    private final Provider provider;

    InputStreamConsumer(Request request, Provider provider)
    {
        this.request = request;
        this.provider = provider;
    }

    @Override
    public void consume(ReadCallback callback)
    {
        byte[] buffer = new byte[8192];
        // Only attempt 0 is asked for, and the stream is closed on every path, errors included.
        try (InputStream input = provider.getInputStream(0))
        {
            int count;
            // A cancelled request stops reading and reports nothing more.
            while ((count = input.read(buffer)) != -1 && !request.isCancelled())
            {
                callback.onData(ByteBuffer.wrap(buffer, 0, count));
            }
            if (!request.isCancelled())
            {
                callback.onEnd();
            }
        }
        catch (IOException e)
        {
            if (!request.isCancelled())
            {
                callback.onError(e);
            }
        }
    }
}
