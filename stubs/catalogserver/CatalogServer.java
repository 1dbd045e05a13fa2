/*
 * Stand-in for the app's catalog server (the hosts in InstrumentKeys.serverFirst..serverFifth,
 * which can't be had). It serves, on a localhost port, the three requests the app makes:
 *   GET /{lang}/instrument/list        the instrument list (the same names for every lang)
 *   GET /rhythms/list                  the rhythm list
 *   GET /rhythms/rhythmfile/{ID-ID...} a zip of <id in lower case>.wav and <id>.svg for those ids
 *   GET /sample/{id}                   an item's sample, the url_sample_resource of both lists
 * built from the small catalog in catalog.txt next to this file. Each instrument's sound is a
 * short decaying tone (48 kHz, 16-bit, stereo, 44-byte header) and its icon a solid circle; a
 * rhythm's sample is its pattern played once with those tones.
 * Run: java stubs/catalogserver/CatalogServer.java [port] [catalog file]
 */
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogServer {

    public static final String DEFAULT_CATALOG = "stubs/catalogserver/catalog.txt";

    private final Map<String, String[]> instruments = new LinkedHashMap<>();
    private final List<String[]> rhythms = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, args.length > 1 ? args[1] : DEFAULT_CATALOG);
        System.out.println("Catalog stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Listens on localhost; port 0 takes a free one (see getAddress().getPort()). */
    public static HttpServer start(int port, String catalogFile) throws IOException {
        CatalogServer catalog = new CatalogServer();
        for (String line : Files.readAllLines(Paths.get(catalogFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("instrument")) catalog.instruments.put(f[1], f);
            else if (f[0].equals("rhythm")) catalog.rhythms.add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", catalog::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String sampleUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sample/";
        byte[] body = null;
        String type = "application/json";
        if (path.length == 3 && path[1].equals("instrument") && path[2].equals("list")) {
            body = instrumentList(sampleUrl).getBytes(StandardCharsets.UTF_8);
        } else if (path.length == 2 && path[0].equals("rhythms") && path[1].equals("list")) {
            body = rhythmList(sampleUrl).getBytes(StandardCharsets.UTF_8);
        } else if (path.length == 3 && path[0].equals("rhythms") && path[1].equals("rhythmfile")) {
            body = zip(path[2].split("-"));
            type = "application/zip";
        } else if (path.length == 2 && path[0].equals("sample")) {
            body = sample(path[1]);
            type = "audio/wav";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String instrumentList(String sampleUrl) {
        StringBuilder json = new StringBuilder("{\"instruments\":[");
        for (String[] f : instruments.values()) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":").append(quote(f[1])).append(",\"name\":").append(quote(f[2]))
                    .append(",\"classification\":").append(quote(f[3]))
                    .append(",\"url\":\"\",\"url_sample_resource\":").append(quote(sampleUrl + f[1]))
                    .append(",\"url_files_download\":\"\",\"image\":\"\"")
                    .append(",\"type\":\"rhythm\",\"pro\":").append(quote(f[5]))
                    .append(",\"gain\":").append(f[6]).append(",\"order\":").append(f[7])
                    .append(",\"classification_name\":").append(quote(f[4])).append('}');
        }
        return json.append("]}").toString();
    }

    private String rhythmList(String sampleUrl) {
        StringBuilder json = new StringBuilder("{\"rhythms\":[");
        for (String[] f : rhythms) {
            String[] lines = f[12].split(" ");
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            for (String line : lines) ids.add(quote(line.substring(0, line.indexOf(':'))));
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"id\":").append(quote(f[1])).append(",\"name\":").append(quote(f[2]))
                    .append(",\"url_sample_resource\":").append(quote(sampleUrl + f[1])).append(",\"size\":").append(f[7])
                    .append(",\"bpm\":").append(f[4]).append(",\"beatd\":").append(f[5])
                    .append(",\"beatn\":").append(f[6]).append(",\"musicstyle\":").append(quote(f[3]))
                    .append(",\"positionMultiplier\":").append(f[8])
                    .append(",\"rhythmInstrumentsList\":").append(quote("[" + String.join(",", ids) + "]"))
                    .append(",\"orderIndex\":").append(f[9])
                    .append(",\"pattern\":").append(quote("[" + String.join("\n", lines) + "]"))
                    .append(",\"pro\":").append(quote(f[10]))
                    .append(",\"rhytmMelodyChordInstruments\":").append(quote(f[11])).append('}');
        }
        return json.append("]}").toString();
    }

    /** Null (404) when an id is not in the catalog. */
    private byte[] zip(String[] ids) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String id : ids) {
                String[] f = instruments.get(id);
                if (f == null) return null;
                zip.putNextEntry(new ZipEntry(id.toLowerCase() + ".wav"));
                zip.write(wav(Double.parseDouble(f[8])));
                zip.putNextEntry(new ZipEntry(id + ".svg"));
                zip.write(("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"24\">"
                        + "<circle cx=\"12\" cy=\"12\" r=\"11\" fill=\"" + f[9] + "\"/></svg>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * An instrument's tone, or a rhythm's pattern played once: a position is positionMultiplier
     * twelfths of a beat, an instrument not in the catalog (the app's own) sounds at 120 Hz.
     * Null (404) for an unknown id.
     */
    private byte[] sample(String id) {
        if (instruments.containsKey(id)) return wav(Double.parseDouble(instruments.get(id)[8]));
        for (String[] f : rhythms) {
            if (!f[1].equals(id)) continue;
            int step = (int) (48000 * 60 / Double.parseDouble(f[4]) * Integer.parseInt(f[8]) / 12);
            List<double[]> notes = new ArrayList<>();
            for (String line : f[12].split(" ")) {
                String[] instrument = instruments.get(line.substring(0, line.indexOf(':')));
                double hz = instrument == null ? 120 : Double.parseDouble(instrument[8]);
                for (String note : line.substring(line.indexOf(':') + 1).split(",")) {
                    String[] at = note.split("-");
                    notes.add(new double[]{hz, Integer.parseInt(at[0]) * step, Double.parseDouble(at[1])});
                }
            }
            return wav(notes, Integer.parseInt(f[7]) * step);
        }
        return null;
    }

    /** 0.2 s of a decaying sine, the same on both channels. */
    private static byte[] wav(double hz) {
        return wav(List.of(new double[]{hz, 0, 1}), 9600);
    }

    /** Decaying sines of 0.2 s ({Hz, first frame, volume} each) mixed, the same on both channels. */
    private static byte[] wav(List<double[]> notes, int frames) {
        int data = frames * 4;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(48000).putInt(48000 * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        double[] mix = new double[frames];
        for (double[] note : notes) {
            for (int i = 0; i < 9600 && note[1] + i < frames; i++) {
                mix[(int) note[1] + i] += note[2] * Math.exp(-i / 1600.0) * Math.sin(2 * Math.PI * note[0] * i / 48000);
            }
        }
        for (double v : mix) {
            short s = (short) (20000 * Math.max(-1, Math.min(1, v)));
            b.putShort(s).putShort(s);
        }
        return b.array();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
