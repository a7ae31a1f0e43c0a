/*
 * Receives a body as a series of chunks, then either onEnd or onError.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.nio.ByteBuffer;

interface ReadCallback
{
    /**
     * The buffer is only valid during the call.
     */
    void onData(ByteBuffer data);

    void onEnd();

    void onError(IOException e);
}
