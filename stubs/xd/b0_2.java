// Stand-in for the obfuscated okhttp: Protocol, handing each call on to the served okhttp3.Protocol.
package xd;

public enum b0_2
{
    HTTP_1_1(okhttp3.Protocol.HTTP_1_1);

    final okhttp3.Protocol protocol;

    b0_2(okhttp3.Protocol protocol)
    {
        this.protocol = protocol;
    }
}
