// Stand-in for the obfuscated okhttp: Callback, handing each call on to the served okhttp3.Callback.
package xd;

import java.io.IOException;

public interface g_2
{
    void onFailure(f_2 call, IOException e);

    void onResponse(f_2 call, f0_2 response);
}
