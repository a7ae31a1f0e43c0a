// Stand-in for the obfuscated okhttp: Headers, handing each call on to the served okhttp3.Headers.
package xd;

import java.util.List;
import java.util.Map;

public class w_2
{
    private final okhttp3.Headers headers;

    w_2(okhttp3.Headers headers)
    {
        this.headers = headers;
    }

    public Map<String, List<String>> i()
    {
        return headers.toMultimap();
    }
}
