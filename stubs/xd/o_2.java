// Stand-in for the obfuscated okhttp: Dispatcher, handing each call on to the served okhttp3.Dispatcher.
package xd;

import java.util.concurrent.ExecutorService;

public class o_2
{
    private final okhttp3.Dispatcher dispatcher;

    o_2(okhttp3.Dispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public ExecutorService d()
    {
        return dispatcher.executorService();
    }
}
