/*
 * Receives either a Response or the IOException that prevented one.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;

interface ResponseCallback
{
    void onResponse(Response response);

    void onError(IOException e);
}
