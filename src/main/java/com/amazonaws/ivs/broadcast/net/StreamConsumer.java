/*
 * Delivers a body to a ReadCallback, as InputStreamConsumer does.
 */
package com.amazonaws.ivs.broadcast.net;

interface StreamConsumer
{
    void consume(ReadCallback callback);
}
