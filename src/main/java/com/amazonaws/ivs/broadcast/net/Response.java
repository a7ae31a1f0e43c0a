/*
 * Holds the status, final URL and headers of a finished HTTP request, and passes its body to a
 * StreamConsumer when readContent is called. setConsumer must run before readContent. With an
 * executor the body is read on that executor, otherwise on the caller's thread.
 */
package com.amazonaws.ivs.broadcast.net;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

class Response
{
    private final int status;
    private final String url;
    private ExecutorService executorService;
    /**
     * With CASE_INSENSITIVE_ORDER, getHeader("content-type") finds "Content-Type", and a put that
     * differs only in case overwrites the earlier entry.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private StreamConsumer consumer;

    Response(int status, String url)
    {
        this.status = status;
        this.url = url;
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    public Map<String, String> getHeaders()
    {
        // The live map is returned, so changes made by callers show up in getHeader.
        return headers;
    }

    public int getStatus()
    {
        return status;
    }

    public String getUrl()
    {
        return url;
    }

    public void readContent(final ReadCallback callback)
    {
        if (executorService != null)
        {
            executorService.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    consumer.consume(callback);
                }
            });
        }
        else
        {
            consumer.consume(callback);
        }
    }

    public void setConsumer(ExecutorService executorService, StreamConsumer consumer)
    {
        this.executorService = executorService;
        this.consumer = consumer;
    }

    public void setHeader(String name, String value)
    {
        // Null names are skipped because the case-insensitive comparator cannot compare null.
        if (name != null)
        {
            headers.put(name, value);
        }
    }
}
