/*
 * Holds a request's URL, method, headers, optional body and its cancellation state. The executor
 * registers a Cancellable through setCancellable, and cancel and setCancellable take the same
 * lock. Whichever runs second triggers the Cancellable, so a cancel made before registration is
 * not lost. Readers such as InputStreamConsumer poll isCancelled to stop reporting.
 */
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class Request
{
    interface Cancellable
    {
        void cancel();
    }

    private final String url;
    private final Method method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Object lock = new Object();
    private ByteBuffer content;
    private Cancellable cancellable;
    private boolean cancelled;

    Request(String url, String method)
    {
        this.url = url;
        // Upper-cased with the root locale, so "post" becomes POST. An unknown name makes valueOf
        // throw IllegalArgumentException.
        this.method = Method.valueOf(method.toUpperCase(Locale.ROOT));
    }

    public String getUrl()
    {
        return url;
    }

    public Method getMethod()
    {
        return method;
    }

    /**
     * The request's headers; callers add to this map before execution.
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public ByteBuffer getContent()
    {
        return content;
    }

    public void setContent(ByteBuffer content)
    {
        this.content = content;
    }

    /**
     * Exposed so a caller can hold the lock that guards cancellation.
     */
    public Object lock()
    {
        return lock;
    }

    public boolean isCancelled()
    {
        synchronized (lock)
        {
            return cancelled;
        }
    }

    public void setCancellable(Cancellable cancellable)
    {
        synchronized (lock)
        {
            this.cancellable = cancellable;
            // A request cancelled before execution stops its call at once.
            if (cancelled)
            {
                cancellable.cancel();
            }
        }
    }

    public void cancel()
    {
        synchronized (lock)
        {
            cancelled = true;
            // Each call reaches the Cancellable again, so cancelling twice cancels the call twice.
            if (cancellable != null)
            {
                cancellable.cancel();
            }
        }
    }
}
