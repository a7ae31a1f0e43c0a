// Stand-in for the obfuscated okhttp: ResponseBody, handing each call on to the served okhttp3.ResponseBody.
package xd;

import java.io.InputStream;

public class g0_2
{
    private final okhttp3.ResponseBody body;

    g0_2(okhttp3.ResponseBody body)
    {
        this.body = body;
    }

    public InputStream g()
    {
        return body.byteStream();
    }
}
