/*
 * Starts a loopback HttpServer on a free port before each test. Its single handler records the
 * request's Content-Type, its X-App-Test header and its body into fields, then answers by path:
 * /moved with 302 and a Location, /missing with 404 and no body, anything else with a small UTF-8
 * JSON body. Each test builds an HttpClient for a path on this server, executes it, and asserts
 * both what the client parsed and what the handler recorded. The fields hold only the last
 * request, so each test reads them right after its own execute.
 */
package jp.co.renbezo.jml.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The HTTP client's form and multipart POST, against a loopback server that keeps what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String contentType;
    private String header;
    /**
     * The raw request body bytes, kept as bytes so multipart file contents can be compared
     * exactly.
     */
    private byte[] body;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; url is built from the actual port once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            header = ex.getRequestHeaders().getFirst("X-App-Test");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole body is read before any answer is sent, so the recorded body is complete
            // even for redirect and error paths.
            ex.getRequestBody().transferTo(bos);
            body = bos.toByteArray();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/moved")) {
                ex.getResponseHeaders().set("Location", "http://localhost/elsewhere");
                // A length of -1 sends the headers with no response body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                // The non-ASCII value checks that the client decodes the body as UTF-8.
                byte[] answer = "{\"ok\":\"はい\"}".getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count, which is larger than the string's
                // char count because of the non-ASCII text.
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
            }
            // Every branch ends here, so each exchange is closed whatever the status.
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing the port for the next test.
        server.stop(0);
    }

    @Test
    public void formPostSendsEncodedParamsAndHeadersAndReadsTheBody() throws Exception {
        HttpClient client = new HttpClient(url + "/form");
        client.addHeader(new HttpHeader("X-App-Test", "v1"));
        // The int 15 is sent as the text "15"; parameters keep the order they were added in.
        client.addParams(Arrays.<HttpParam>asList(new TextParam("word", "歌 詞&x"), new TextParam("count", 15)));
        HttpResponse response = client.execute();

        assertEquals(200, response.getStatusCode());
        assertEquals("{\"ok\":\"はい\"}", response.getBody());
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("v1", header);
        String form = new String(body, StandardCharsets.UTF_8);
        // URLEncoder turns the space into "+" and percent-encodes the non-ASCII chars and the "&",
        // so the "&" inside the value cannot split the pair.
        assertEquals("word=" + java.net.URLEncoder.encode("歌 詞&x", "UTF-8") + "&count=15", form);
        // substring(5) skips "word=", and decoding gives back the original value exactly.
        assertEquals("歌 詞&x", URLDecoder.decode(form.split("&")[0].substring(5), "UTF-8"));
    }

    @Test
    public void multipartPostCarriesTextPartsAndTheFileBytes() throws Exception {
        // The bytes include 0xff, a CR LF pair and a zero, which any text conversion or line
        // handling would change, so an exact match proves the file went out raw.
        byte[] data = {'P', 'K', 3, 4, 0, (byte) 0xff, '\r', '\n', 42};
        File file = File.createTempFile("log", ".zip");
        Files.write(file.toPath(), data);
        HttpClient client = new HttpClient(url + "/upload");
        client.addParams(Arrays.<HttpParam>asList(new TextParam("api_ver", 1), new FileParam("log", file)));
        assertEquals(200, client.execute().getStatusCode());

        // The boundary is everything after "boundary=" in the Content-Type; the part checks below
        // are built from it.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        assertTrue(contentType.startsWith("multipart/form-data"));
        // ISO-8859-1 maps each byte to one char, so an index in text is the same offset in body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"api_ver\"\r\n\r\n1\r\n"));
        String fileHead = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"log\"; filename=\"" + file.getName() + "\"\r\n\r\n";
        // start is the offset of the first file byte; with the closing boundary as tail, the bytes
        // between must equal data exactly, e.g. 9 bytes here.
        int start = text.indexOf(fileHead) + fileHead.length();
        String tail = "\r\n--" + boundary + "--\r\n";
        assertTrue(text.endsWith(tail));
        assertArrayEquals(data, Arrays.copyOfRange(body, start, body.length - tail.length()));
    }

    @Test
    public void redirectAndErrorStatusesComeBackWithoutBody() throws Exception {
        List<HttpParam> params = Arrays.<HttpParam>asList(new TextParam("a", "1"));
        HttpClient moved = new HttpClient(url + "/moved");
        moved.addParams(params);
        // The client does not follow the redirect: it returns the 302 itself with the Location
        // header as the server sent it.
        HttpResponse response = moved.execute();
        assertEquals(302, response.getStatusCode());
        assertEquals("http://localhost/elsewhere", response.getLocation());

        HttpClient missing = new HttpClient(url + "/missing");
        missing.addParams(params);
        response = missing.execute();
        assertEquals(404, response.getStatusCode());
        // A 404 gives a null body rather than an empty string.
        assertNull(response.getBody());
    }
}
