// Stand-in for the obfuscated okhttp: Request, handing each call on to the served okhttp3.Request.
package xd;

public class d0_2
{
    final okhttp3.Request request;

    d0_2(okhttp3.Request request)
    {
        this.request = request;
    }

    public a_2 g()
    {
        return new a_2(request.newBuilder());
    }

    public x_2 h()
    {
        return new x_2(request.url());
    }

    public static class a_2
    {
        private final okhttp3.Request.Builder builder;

        public a_2()
        {
            this(new okhttp3.Request.Builder());
        }

        a_2(okhttp3.Request.Builder builder)
        {
            this.builder = builder;
        }

        public a_2 h(String url)
        {
            builder.url(url);
            return this;
        }

        public a_2 i(x_2 url)
        {
            builder.url(url.url);
            return this;
        }

        public a_2 f(String method, e0_2 body)
        {
            builder.method(method, body == null ? null : body.body);
            return this;
        }

        public a_2 a(String name, String value)
        {
            builder.addHeader(name, value);
            return this;
        }

        public d0_2 b()
        {
            return new d0_2(builder.build());
        }
    }
}
