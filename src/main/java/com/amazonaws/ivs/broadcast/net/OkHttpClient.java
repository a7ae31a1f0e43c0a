package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xd.a0_2;
import xd.b0_2;
import xd.d0_2;
import xd.e0_2;
import xd.f0_2;
import xd.f_2;
import xd.g0_2;
import xd.g_2;
import xd.x_2;

class OkHttpClient implements HttpClient
{
    private static a0_2 client()
    {
        return Holder.client;
    }

    /**
     * Execute actual HTTP request.
     */
    private void execute(Request request, d0_2 httpRequest, ResponseCallback callback)
    {
        f_2 call = client().t(httpRequest);
        request.setCancellable(new Request.Cancellable()
        {
            @Override
            public void cancel()
            {
                call.cancel();
            }
        });
        call.G(new OkHttpResponseCallback(request, callback));
    }

    /**
     * Handle 307 redirection, either returned directly or as the prior response of a 403.
     * The redirected request is executed with the same callback.
     *
     * @return true on redirection, false otherwise.
     */
    private boolean handleRedirect(Request request, f0_2 okResponse, ResponseCallback callback)
    {
        f0_2 redirect = null;
        // A 307 is followed directly. For a 403 the candidate is okResponse.E(), and it is
        // followed only if that is also a 307.
        if (okResponse.h() == 307)
        {
            redirect = okResponse;
        }
        if (okResponse.h() == 403)
        {
            redirect = okResponse.E();
        }
        if (redirect != null && redirect.h() == 307)
        {
            String location = redirect.v("Location");
            // Without a Location header nothing is re-sent, and the response goes to the caller
            // unchanged.
            if (location != null)
            {
                d0_2 original = redirect.H();
                d0_2 target = original
                        .g()
                        .i(x_2.q(location))
                        .b();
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
        d0_2.a_2 builder = new d0_2.a_2();
        e0_2 requestBody = null;
        if (request.getContent() != null)
        {
            ByteBuffer buffer = request.getContent();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            requestBody = e0_2.c(null, data);
        }
        else if (request.getMethod() == Method.POST)
        {
            requestBody = e0_2.c(null, new byte[0]);
        }

        builder.h(request.getUrl());
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        builder.f(request.getMethod().toString().toUpperCase(Locale.ROOT), requestBody);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet())
        {
            builder.a(header.getKey(), header.getValue());
        }
        execute(request, builder.b(), callback);
    }

    @Override
    public void release()
    {
    }

    class OkHttpResponseCallback implements g_2
    {
        private final Request request;
        private final ResponseCallback callback;

        OkHttpResponseCallback(Request request, ResponseCallback callback)
        {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onFailure(f_2 call, IOException e)
        {
            e.printStackTrace();
            synchronized (request.lock())
            {
                if (!request.isCancelled())
                {
                    callback.onError(e);
                }
            }
        }

        @Override
        public void onResponse(f_2 call, f0_2 okResponse)
        {
            // The cancel check and every path to the callback run under the request's lock, so a
            // cancelled request never reports a response.
            synchronized (request.lock())
            {
                if (!request.isCancelled())
                {
                    Response response = new Response(okResponse.h(), okResponse.H().h().toString());
                    for (Map.Entry<String, List<String>> header : okResponse.z().i().entrySet())
                    {
                        List<String> values = header.getValue();
                        // Only the first value of each header is kept, and a name with no values
                        // maps to "".
                        response.setHeader(header.getKey(), values.isEmpty() ? "" : values.get(0));
                    }

                    InputStreamConsumer.Provider inputProvider = new InputStreamConsumer.Provider()
                    {
                        @Override
                        public InputStream getInputStream(int i) throws IOException
                        {
                            // The body is fetched only when the consumer asks for the stream. A
                            // missing body becomes an IOException.
                            g0_2 body = okResponse.e();
                            if (body == null)
                            {
                                throw new IOException("No body");
                            }
                            return body.g();
                        }
                    };
                    // When a redirect is followed, the response built above is dropped and the
                    // callback gets the redirected call's result instead.
                    if (!handleRedirect(request, okResponse, callback))
                    {
                        response.setConsumer(client().j().d(), new InputStreamConsumer(request, inputProvider));
                        callback.onResponse(response);
                    }
                }
                else
                {
                    okResponse.close();
                }
            }
        }
    }

    /**
     * Holder idiom: the shared client is built on the first client() call, and class
     * initialization ensures this happens once for all instances.
     */
    private static class Holder
    {
        static final a0_2 client = new a0_2.b_2()
                .b(10L, TimeUnit.SECONDS)
                .d(10L, TimeUnit.SECONDS)
                .e(10L, TimeUnit.SECONDS)
                .c(Collections.singletonList(b0_2.HTTP_1_1))
                .a();
    }

}
