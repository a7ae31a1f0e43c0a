/*
 * Adapts the library's HttpClient interface to one shared OkHttp client. The public execute copies
 * the request's body, method and headers into an OkHttp request. The private execute enqueues it
 * and registers the call's cancel as the request's cancellable. Results arrive on OkHttp's threads
 * in OkHttpResponseCallback, which works under the request's lock: it drops the result if the
 * request was cancelled, re-issues 307 redirects through handleRedirect, or else wraps status, URL
 * and first header values in a Response whose body is read later on the dispatcher's executor.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

class OkHttpClient implements HttpClient
{
    /**
     * Holder is initialised on first access, so the OkHttp client and its pools are built lazily
     * and then shared by every instance.
     */
    private static okhttp3.OkHttpClient client()
    {
        return Holder.client;
    }

    /**
     * Execute actual HTTP request.
     */
    private void execute(Request request, okhttp3.Request httpRequest, ResponseCallback callback)
    {
        Call call = client().newCall(httpRequest);
        // Registering before enqueue lets a cancel reach this call; a redirect replaces the
        // cancellable with the follow-up call's.
        request.setCancellable(new Request.Cancellable()
        {
            @Override
            public void cancel()
            {
                call.cancel();
            }
        });
        // enqueue returns at once; onFailure or onResponse later runs on an OkHttp dispatcher
        // thread.
        call.enqueue(new OkHttpResponseCallback(request, callback));
    }

    /**
     * Handle 307 redirection, either returned directly or as the prior response of a 403.
     * The redirected request is executed with the same callback.
     *
     * @return true on redirection, false otherwise.
     */
    private boolean handleRedirect(Request request, okhttp3.Response okResponse, ResponseCallback callback)
    {
        okhttp3.Response redirect = null;
        // A 307 is followed directly. For a 403 the candidate is okResponse.priorResponse(), and it is
        // followed only if that is also a 307.
        if (okResponse.code() == 307)
        {
            redirect = okResponse;
        }
        // A 403 with no prior response gives null, so the method returns false.
        if (okResponse.code() == 403)
        {
            redirect = okResponse.priorResponse();
        }
        if (redirect != null && redirect.code() == 307)
        {
            String location = redirect.header("Location");
            if (location != null)
            {
                okhttp3.Request original = redirect.request();
                // Only the URL changes; method, headers and body are reused, so a POST is repeated
                // as a POST, as a 307 requires.
                okhttp3.Request target = original
                        .newBuilder()
                        .url(HttpUrl.get(location))
                        .build();
                // The dropped response's body is closed, and the follow-up runs under the caller's
                // request, so cancelling it stops the follow-up too.
                okResponse.close();
                execute(request, target, callback);
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(Request request, ResponseCallback callback)
    {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        RequestBody requestBody = null;
        if (request.getContent() != null)
        {
            // The bytes from the buffer's position to its limit are copied, which advances the
            // position; the body carries no media type.
            ByteBuffer buffer = request.getContent();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            requestBody = RequestBody.create(null, data);
        }
        else if (request.getMethod() == Method.POST)
        {
            requestBody = RequestBody.create(null, new byte[0]);
        }

        builder.url(request.getUrl());
        // Locale.ROOT upper-cases the Method's text the same way whatever the device's default
        // locale is.
        builder.method(request.getMethod().toString().toUpperCase(Locale.ROOT), requestBody);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet())
        {
            // addHeader appends, so repeated names are all sent rather than replaced.
            builder.addHeader(header.getKey(), header.getValue());
        }
        execute(request, builder.build(), callback);
    }

    @Override
    public void release()
    {
    }

    class OkHttpResponseCallback implements Callback
    {
        private final Request request;
        private final ResponseCallback callback;

        OkHttpResponseCallback(Request request, ResponseCallback callback)
        {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e)
        {
            e.printStackTrace();
            // Checking isCancelled under the request's lock means that once a cancel has taken the
            // lock, no error is delivered.
            synchronized (request.lock())
            {
                if (!request.isCancelled())
                {
                    callback.onError(e);
                }
            }
        }

        @Override
        public void onResponse(Call call, okhttp3.Response okResponse)
        {
            synchronized (request.lock())
            {
                if (!request.isCancelled())
                {
                    // The URL is that of the final request, after any hops OkHttp followed itself.
                    Response response = new Response(okResponse.code(), okResponse.request().url().toString());
                    for (Map.Entry<String, List<String>> header : okResponse.headers().toMultimap().entrySet())
                    {
                        List<String> values = header.getValue();
                        // Only the first value of a repeated header is kept; a header with no
                        // values maps to "".
                        response.setHeader(header.getKey(), values.isEmpty() ? "" : values.get(0));
                    }

                    // The provider ignores attempt and hands back the same body stream every time.
                    InputStreamConsumer.Provider inputProvider = new InputStreamConsumer.Provider()
                    {
                        @Override
                        public InputStream getInputStream(int attempt) throws IOException
                        {
                            ResponseBody body = okResponse.body();
                            if (body == null)
                            {
                                throw new IOException("No body");
                            }
                            return body.byteStream();
                        }
                    };
                    // On a redirect the callback is not called here; it fires for the follow-up
                    // call instead.
                    if (!handleRedirect(request, okResponse, callback))
                    {
                        response.setConsumer(client().dispatcher().executorService(), new InputStreamConsumer(request, inputProvider));
                        callback.onResponse(response);
                    }
                }
                else
                {
                    // Closing releases the connection held by a response nobody will read.
                    okResponse.close();
                }
            }
        }
    }

    private static class Holder
    {
        /**
         * Every request shares these 10-second connect, read and write timeouts and uses HTTP/1.1
         * only.
         */
        static final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

}
