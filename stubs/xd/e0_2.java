// Stand-in for the obfuscated okhttp: RequestBody, handing each call on to the served okhttp3.RequestBody.
package xd;

public class e0_2
{
    final okhttp3.RequestBody body;

    private e0_2(okhttp3.RequestBody body)
    {
        this.body = body;
    }

    public static e0_2 c(okhttp3.MediaType contentType, byte[] content)
    {
        return new e0_2(okhttp3.RequestBody.create(contentType, content));
    }
}
