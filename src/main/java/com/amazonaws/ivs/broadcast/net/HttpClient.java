/*
 * Executes a Request and reports the outcome through a ResponseCallback.
 */
package com.amazonaws.ivs.broadcast.net;

interface HttpClient
{
    void execute(Request request, ResponseCallback callback);

    void release();
}
