// Stand-in for the obfuscated okhttp: HttpUrl, handing each call on to the served okhttp3.HttpUrl.
package xd;

public class x_2
{
    final okhttp3.HttpUrl url;

    x_2(okhttp3.HttpUrl url)
    {
        this.url = url;
    }

    public static x_2 q(String url)
    {
        return new x_2(okhttp3.HttpUrl.get(url));
    }

    @Override
    public String toString()
    {
        return url.toString();
    }
}
