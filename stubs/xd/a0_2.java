// Stand-in for the obfuscated okhttp: OkHttpClient, handing each call on to the served okhttp3.OkHttpClient.
package xd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class a0_2
{
    private final okhttp3.OkHttpClient client;

    a0_2(okhttp3.OkHttpClient client)
    {
        this.client = client;
    }

    public f_2 t(d0_2 request)
    {
        return new f_2(client.newCall(request.request));
    }

    public o_2 j()
    {
        return new o_2(client.dispatcher());
    }

    public static class b_2
    {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        public b_2 b(long timeout, TimeUnit unit)
        {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public b_2 d(long timeout, TimeUnit unit)
        {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public b_2 e(long timeout, TimeUnit unit)
        {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public b_2 c(List<b0_2> protocols)
        {
            List<okhttp3.Protocol> list = new ArrayList<>();
            for (b0_2 protocol : protocols)
            {
                list.add(protocol.protocol);
            }
            builder.protocols(list);
            return this;
        }

        public a0_2 a()
        {
            return new a0_2(builder.build());
        }
    }
}
