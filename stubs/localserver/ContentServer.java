package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast hosts and radio servers that the sample playlists name (outside
 * servers, not rebuilt here): one small local HTTP server that serves
 * <ul>
 * <li>/feed.xml, a podcast feed whose enclosures are two tones on this server;</li>
 * <li>/audio/tone-HZ.wav, a two-second sine tone of HZ hertz;</li>
 * <li>/stream, a live stream: an endless tone for as long as the listener stays;</li>
 * <li>/7.html, the stream's status: current listeners, status, peak, max, unique listeners,
 * bitrate and song title, counted from the listeners it really has.</li>
 * </ul>
 * Start: {@code java -cp target/classes localserver.ContentServer [port]} (8765 by default).
 */
public final class ContentServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final String SONG_TITLE = "Local tone 440 Hz";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/audio/", this::tone);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Serving on http://localhost:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Local tones</title>"
                + "<itunes:author>Content server</itunes:author>");
        int[] tones = {440, 660};
        for (int i = 0; i < tones.length; i++) {
            xml.append("<item><title>Tone ").append(i + 1).append("</title><description>A ").append(tones[i])
                    .append(" Hz tone</description><pubDate>Mon, 0").append(i + 1).append(" Jan 2024 10:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(base).append("/audio/tone-").append(tones[i])
                    .append(".wav\" type=\"audio/wav\"/></item>");
        }
        send(exchange, "application/rss+xml", xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void tone(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        if (!name.matches("tone-\\d{2,5}\\.wav")) {
            send404(exchange);
            return;
        }
        int hertz = Integer.parseInt(name.substring(5, name.length() - 4));
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(wavHeader(2 * SAMPLE_RATE * 2));
        wav.write(samples(hertz, 0, 2 * SAMPLE_RATE));
        send(exchange, "audio/wav", wav.toByteArray());
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            // A tenth of a second of sound every tenth of a second, until the listener leaves.
            for (long sample = 0; !Thread.currentThread().isInterrupted(); sample += SAMPLE_RATE / 10) {
                out.write(samples(440, sample, SAMPLE_RATE / 10));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + (SAMPLE_RATE * 16 / 1000) + "," + SONG_TITLE;
        }
        send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send404(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** 16-bit mono PCM samples of a sine of the given frequency, from sample number first on */
    private static byte[] samples(int hertz, long first, int count) {
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            short value = (short) (Math.sin(2 * Math.PI * hertz * (first + i) / SAMPLE_RATE) * 8000);
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file with dataBytes of samples */
    private static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }
}
