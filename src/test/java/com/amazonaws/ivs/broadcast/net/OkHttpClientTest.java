package com.amazonaws.ivs.broadcast.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OkHttpClientTest
{
    private HttpServer server;
    private String base;
    /**
     * The server's handler thread adds to this set while the test thread reads and clears it,
     * hence the concurrent key set. Each distinct remote address stands for one client connection,
     * because a reused connection keeps its local port.
     */
    private final Set<InetSocketAddress> connections = ConcurrentHashMap.newKeySet();

    /**
     * Answers "METHOD:body" with status 200; /307 answers 307 with the query, if any, as Location; /403 answers 403
     * without Authorization; /slow answers after 500 ms. Each client address is kept in connections.
     */
    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back into base. A backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            connections.add(exchange.getRemoteAddress());
            // Echoes the method and the request body, so a GET with no body answers "GET:".
            byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes()))
                    .getBytes();
            String path = exchange.getRequestURI().getPath();
            String location = exchange.getRequestURI().getRawQuery();
            Headers headers = exchange.getResponseHeaders();
            if (location != null)
            {
                headers.add("Location", location);
            }
            if (path.equals("/slow"))
            {
                // Holds the answer for half a second, so a test can cancel while the call is in
                // flight.
                LockSupport.parkNanos(500_000_000L);
            }
            // The first X-Echo value is the X-Ask request header, or the text "null" when it is
            // absent. The second value lets a test show which of two values getHeader returns.
            headers.add("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Ask")));
            headers.add("X-Echo", "second");
            boolean denied = path.equals("/403") && !exchange.getRequestHeaders().containsKey("Authorization");
            // /307 answers 307 even without a Location. A /403 that carries Authorization gets
            // 200.
            exchange.sendResponseHeaders(path.equals("/307") ? 307 : denied ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** Executes the request; the queue gets the Response or the IOException. */
    private static BlockingQueue<Object> execute(Request request)
    {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        new OkHttpClient().execute(request, new ResponseCallback()
        {
            @Override
            public void onResponse(Response response)
            {
                results.add(response);
            }

            @Override
            public void onError(IOException e)
            {
                results.add(e);
            }
        });
        return results;
    }

    private static Response response(Request request) throws Exception
    {
        // A timeout yields null. An IOException in the queue makes this cast throw
        // ClassCastException.
        return (Response) execute(request).poll(10, TimeUnit.SECONDS);
    }

    /** Reads the body through readContent: its text, or "error:" and the IOException's message. */
    private static String read(Response response) throws Exception
    {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        response.readContent(new ReadCallback()
        {
            @Override
            public void onData(ByteBuffer data)
            {
                // Data must arrive on one of OkHttp's threads, not the test thread. A failure here
                // is raised on that thread, so the test sees only a missing result.
                assertTrue(Thread.currentThread().getName().startsWith("OkHttp"));
                bytes.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
            }

            @Override
            public void onEnd()
            {
                // toString decodes the bytes with the platform charset.
                result.add(bytes.toString());
            }

            @Override
            public void onError(IOException e)
            {
                result.add("error:" + e.getMessage());
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getAndPostReachTheServerAndTheBodyIsRead() throws Exception
    {
        Request get = new Request(base + "/echo", "GET");
        get.getHeaders().put("X-Ask", "hello");
        Response response = response(get);
        assertEquals(200, response.getStatus());
        assertEquals(base + "/echo", response.getUrl());
        // The lookup ignores case: x-ECHO finds X-Echo, and the first of its two values, hello,
        // comes back.
        assertEquals("hello", response.getHeader("x-ECHO"));
        assertEquals("GET:", read(response));

        // Lower-case "post" is upper-cased by Request into POST.
        Request post = new Request(base + "/echo", "post");
        post.setContent(ByteBuffer.wrap("payload".getBytes()));
        assertEquals("POST:payload", read(response(post)));
        // A POST without content still goes out, with an empty body, giving "POST:".
        assertEquals("POST:", read(response(new Request(base + "/echo", "POST"))));

        // Swaps in a consumer whose stream cannot be opened, so read reports the provider's
        // IOException as "error:No body".
        response.setConsumer(null, new InputStreamConsumer(get, attempt -> {
            throw new IOException("No body");
        }));
        assertEquals("error:No body", read(response));
    }

    @Test
    public void a307IsFollowedWithTheSameMethodAndBodyWhenItHasALocation() throws Exception
    {
        // The query makes /307 redirect to /echo. The client must resend POST with its body to the
        // Location and report the final URL.
        Request post = new Request(base + "/307?" + base + "/echo", "POST");
        post.setContent(ByteBuffer.wrap("again".getBytes()));
        Response response = response(post);
        assertEquals(base + "/echo", response.getUrl());
        assertEquals("POST:again", read(response));

        // With no query there is no Location, and the 307 itself is returned.
        assertEquals(307, response(new Request(base + "/307", "POST")).getStatus());

        // Same server and port under the name localhost, so the redirect crosses to another host.
        // The final 200 shows that the /403 request answered last carried Authorization.
        String secure = base.replace("127.0.0.1", "localhost") + "/403";
        Request get = new Request(base + "/307?" + secure, "GET");
        get.getHeaders().put("Authorization", "secret");
        // Cleared so the connections of the earlier requests in this test don't count.
        connections.clear();
        response = response(get);
        assertEquals(200, response.getStatus());
        assertEquals(secure, response.getUrl());
        // The 403's connection, released, carries the follow-up.
        assertEquals(2, connections.size());
    }

    @Test
    public void aCancelledRequestGetsNoCallback() throws Exception
    {
        Request request = new Request(base + "/slow", "GET");
        BlockingQueue<Object> results = execute(request);
        // /slow holds its answer for 500 ms, so the cancel lands while the call is pending.
        request.cancel();
        // One second is past the 500 ms delay, so a response that ignored the cancel would have
        // arrived by then.
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aRefusedConnectionReachesOnError() throws Exception
    {
        int port;
        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The refusal must reach the queue as an IOException, not as a Response.
        assertTrue(execute(new Request("http://127.0.0.1:" + port, "GET")).poll(10, TimeUnit.SECONDS)
                instanceof IOException);
    }
}
