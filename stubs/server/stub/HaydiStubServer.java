/*
 * Stand-in for the app's servers, which cannot be had here: the HaydiGenelProxy JSON methods and
 * the multipart report upload, served over HTTPS on 127.0.0.1:443. The app keeps its own URLs;
 * stubs/hosts maps their host names here, and stubs/truststore.p12 trusts the certificate in
 * stubs/server.p12. The SMS it "sends" go to OUTBOX, and the reports it takes to REPORTS.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HaydiStubServer
{
    private static final char[] PASSWORD = "haydistub".toCharArray();
    private static final String[] PERSON_FIELDS = {"ad", "soyad", "kimlikNo", "dogumYili", "cepTelefonu"};
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    /** Each SMS sent: {phone, text}. */
    public static final List<String[]> OUTBOX = Collections.synchronizedList(new ArrayList<>());
    /** Each report taken, its fields as strings and its file part IhbarResim as bytes. */
    public static final List<Map<String, Object>> REPORTS = Collections.synchronizedList(new ArrayList<>());

    /** Set by a test: the next upload is answered 200 with no body, as a failing server might. */
    public static volatile boolean answerNextReportEmpty;

    private static final Map<String, JsonObject> PEOPLE = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    public static synchronized void start() throws Exception
    {
        if (server != null)
            return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12"))
        {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Loads the JDK's TLS tables now, before Robolectric puts Conscrypt first among the
        // security providers: they cannot be built from Conscrypt's.
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/haydigercek/api/HaydiGenelProxy/", HaydiStubServer::proxy);
        server.createContext("/api/proxy/MultiPartIhbarKaydiOlustur", HaydiStubServer::report);
        server.start();
    }

    private static void proxy(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();

        switch (path.substring(path.lastIndexOf('/') + 1))
        {
            case "KisiKaydiOlustur":
                for (String field : PERSON_FIELDS)
                {
                    if (text(in, field).isEmpty())
                    {
                        answer(exchange, 200, false, field + " alanı boş olamaz.");
                        return;
                    }
                }
                String kisiId = String.valueOf(PEOPLE.size() + 1);
                PEOPLE.put(kisiId, in);
                sendCode(kisiId);
                JsonObject registered = result(true, "Kaydınız oluşturuldu, SMS kodunuz gönderildi.");
                registered.addProperty("kisiId", kisiId);
                send(exchange, 200, registered);
                return;
            case "SmsDogrula":
                JsonObject person = PEOPLE.get(text(in, "kisiId"));
                boolean verified = person != null && text(person, "kimlikNo").equals(text(in, "kimlikNo"))
                        && text(in, "smsKodu").equals(CODES.get(text(in, "kisiId")));
                answer(exchange, 200, verified, verified ? "Doğrulama başarılı." : "SMS kodu hatalı.");
                return;
            case "YenidenSmsGonderimiOlustur":
                boolean known = PEOPLE.containsKey(text(in, "kisiId"));
                if (known)
                    sendCode(text(in, "kisiId"));
                answer(exchange, 200, known, known ? "Yeni SMS kodunuz gönderildi." : "Kişi bulunamadı.");
                return;
            case "IhbarKonusuGetir":
                JsonArray list = new JsonArray();
                for (String line : Files.readAllLines(Paths.get("stubs/server/ihbar-konulari.txt")))
                {
                    String[] idKod = line.split(";", 2);
                    JsonObject item = new JsonObject();
                    item.addProperty("id", Integer.parseInt(idKod[0]));
                    item.addProperty("kod", idKod[1]);
                    list.add(item);
                }
                JsonObject subjects = result(true, "İhbar konuları");
                subjects.add("liste", list);
                send(exchange, 200, subjects);
                return;
            default:
                answer(exchange, 404, false, "Bilinmeyen metot.");
        }
    }

    /**
     * Parses the multipart form byte for byte (ISO-8859-1 keeps every byte as one char), stores the
     * report under its number and answers with the number in mesaj.
     */
    private static void report(HttpExchange exchange) throws IOException
    {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (answerNextReportEmpty)
        {
            answerNextReportEmpty = false;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }

        Map<String, Object> report = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary)))
        {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headerEnd < 0 || !name.find())
                continue;
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, headerEnd).contains("filename=");
            report.put(name.group(1), file ? content : new String(content, StandardCharsets.UTF_8));
        }
        for (String field : new String[]{"id", "enlem", "boylam"})
        {
            if (report.get(field) == null || report.get(field).equals(""))
            {
                answer(exchange, 400, false, field + " alanı boş olamaz.");
                return;
            }
        }
        REPORTS.add(report);
        answer(exchange, 200, true, "İhbarınız " + REPORTS.size() + " numarası ile kaydedilmiştir.");
    }

    private static void sendCode(String kisiId)
    {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(kisiId, code);
        String phone = text(PEOPLE.get(kisiId), "cepTelefonu");
        String text = "Haydi doğrulama kodunuz: " + code;
        OUTBOX.add(new String[]{phone, text});
        System.out.println("SMS " + phone + ": " + text);
    }

    private static String text(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static JsonObject result(boolean basariliMi, String mesaj)
    {
        JsonObject json = new JsonObject();
        json.addProperty("basariliMi", basariliMi);
        json.addProperty("mesaj", mesaj);
        return json;
    }

    private static void answer(HttpExchange exchange, int status, boolean basariliMi, String mesaj) throws IOException
    {
        send(exchange, status, result(basariliMi, mesaj));
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException
    {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
