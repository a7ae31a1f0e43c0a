// Stand-in for the obfuscated okhttp: Call, handing each call on to the served okhttp3.Call.
package xd;

import java.io.IOException;

public class f_2
{
    private final okhttp3.Call call;

    f_2(okhttp3.Call call)
    {
        this.call = call;
    }

    public void cancel()
    {
        call.cancel();
    }

    public void G(final g_2 callback)
    {
        call.enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(okhttp3.Call call, IOException e)
            {
                callback.onFailure(f_2.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response)
            {
                callback.onResponse(f_2.this, new f0_2(response));
            }
        });
    }
}
