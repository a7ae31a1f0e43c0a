// Stand-in for the obfuscated okhttp: Response, handing each call on to the served okhttp3.Response.
package xd;

public class f0_2
{
    private final okhttp3.Response response;

    f0_2(okhttp3.Response response)
    {
        this.response = response;
    }

    public int h()
    {
        return response.code();
    }

    public f0_2 E()
    {
        okhttp3.Response prior = response.priorResponse();
        return prior == null ? null : new f0_2(prior);
    }

    public String v(String name)
    {
        return response.header(name);
    }

    public d0_2 H()
    {
        return new d0_2(response.request());
    }

    public w_2 z()
    {
        return new w_2(response.headers());
    }

    public g0_2 e()
    {
        okhttp3.ResponseBody body = response.body();
        return body == null ? null : new g0_2(body);
    }

    public void close()
    {
        response.close();
    }
}
