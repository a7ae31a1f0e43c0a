/*
 * Runs one GET for args[0] through OkHttpClient and writes the reply to standard output. The
 * response callback prints the status line and headers, then has the Response stream its body.
 * Chunks go straight to System.out and the end of the body exits with 0. A failure before the
 * response or while reading goes to the shared onError, which prints it and exits with 1.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the native caller's part: fetches the URL given as the first argument, prints status, URL, headers and
 * body, and exits.
 */
public class Example
{
    public static void main(String[] args)
    {
        // With no argument, args[0] throws before any request is made.
        new OkHttpClient().execute(new Request(args[0], "GET"), new ResponseCallback()
        {
            @Override
            public void onResponse(Response response)
            {
                System.out.println(response.getStatus() + " " + response.getUrl());
                response.getHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
                System.out.println();
                response.readContent(new ReadCallback()
                {
                    @Override
                    public void onData(ByteBuffer data)
                    {
                        // A buffer is valid only during onData, so its remaining bytes are written
                        // at once from the backing array.
                        System.out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
                    }

                    @Override
                    public void onEnd()
                    {
                        System.exit(0);
                    }

                    @Override
                    public void onError(IOException e)
                    {
                        Example.onError(e);
                    }
                });
            }

            @Override
            public void onError(IOException e)
            {
                Example.onError(e);
            }
        });
    }

    private static void onError(IOException e)
    {
        System.err.println(e);
        System.exit(1);
    }
}
