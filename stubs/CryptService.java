/*
 * Stand-in for the PCI crypt web service, for runs and tests on this machine; not the real service.
 * It answers the calls that PCIWSClient makes and does their work for real, in memory: AES data keys,
 * kept wrapped under an AES master key and guarded by the passwords of stubs/crypt.properties.
 * HTTPS on 127.0.0.1:443, with a self-signed certificate for crypt.service.example that keytool makes
 * on the first start (stubs/crypt.jks), and plain HTTP on 127.0.0.1:9180 and 9181 for refreshInstances.
 * Start it from the project's root, as root: java stubs/CryptService.java
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CryptService {

    static final String STORE = "stubs/crypt.jks", STORE_PWD = "changeit";
    static final Properties pwds = new Properties();
    static final Map<String, byte[]> wrappedKeys = new HashMap<>();
    static volatile String current;
    static SecretKey master;
    static boolean specialMode;

    public static void main(String[] args) throws Exception {
        try (Reader in = new FileReader("stubs/crypt.properties")) {
            pwds.load(in);
        }
        master = newKey();
        current = pwds.getProperty("keyIndex");
        wrappedKeys.put(current, wrap(newKey()));

        if (!new File(STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", STORE,
                "-storetype", "JKS", "-storepass", STORE_PWD, "-keypass", STORE_PWD, "-alias", "crypt", "-keyalg", "RSA",
                "-dname", "CN=crypt.service.example", "-ext", "SAN=dns:crypt.service.example", "-validity", "3650")
                .inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(STORE)) {
            store.load(in, STORE_PWD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PWD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/CryptWS/", CryptService::handle);
        https.start();
        for (int port : new int[] {9180, 9181}) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/CryptWS/refreshInstances",
                ex -> answer(ex, 200, "instance " + port + " refreshed, current key index " + current));
            http.start();
        }
        System.out.println("crypt service stand-in listening");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
            }
        }
        String answer;
        int status = 200;
        try {
            answer = serve(ex.getRequestURI().getPath().substring("/CryptWS/".length()), form);
        } catch (GeneralSecurityException e) {
            answer = "error: " + e;
        } catch (RuntimeException e) {
            status = 500; // a crash, such as a text that isn't hex, answered as a web server does
            answer = e.toString();
        }
        answer(ex, status, answer);
    }

    static String serve(String call, Map<String, String> form) throws GeneralSecurityException {
        switch (call) {
        case "isAliveUri":
            return "alive";
        case "encrypt": {
            String index = form.getOrDefault("keyIndex", "").isEmpty() ? current : form.get("keyIndex");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, dataKey(index));
            byte[] enc = cipher.doFinal(form.get("plainText").getBytes(UTF_8));
            return index + "_##_" + HexFormat.of().formatHex(cipher.getIV()) + HexFormat.of().formatHex(enc);
        }
        case "decrypt": {
            byte[] enc = HexFormat.of().parseHex(form.get("encText"));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, dataKey(form.get("trnsctnId")), new GCMParameterSpec(128, Arrays.copyOf(enc, 12)));
            return new String(cipher.doFinal(enc, 12, enc.length - 12), UTF_8);
        }
        case "updateDataKeys":
            check("dataPwd", form.get("dataPwd"));
            current = String.valueOf(Integer.parseInt(current) + 1);
            wrappedKeys.put(current, wrap(newKey()));
            return changed("data key " + current + " is current");
        case "updateMKey": {
            check("mPwd1", form.get("mPwd1"));
            check("mPwd2", form.get("mPwd2"));
            Map<String, SecretKey> dataKeys = new HashMap<>();
            for (String index : wrappedKeys.keySet()) {
                dataKeys.put(index, dataKey(index));
            }
            master = newKey();
            for (Map.Entry<String, SecretKey> key : dataKeys.entrySet()) {
                wrappedKeys.put(key.getKey(), wrap(key.getValue()));
            }
            return changed("new master key, " + dataKeys.size() + " data keys re-wrapped");
        }
        case "changeDataPwd":
            check("dataPwd", form.get("exstngDataPwd"));
            pwds.setProperty("dataPwd", form.get("newDataPwd"));
            return changed("data password changed");
        case "changeMasterPwds":
            check("mPwd1", form.get("exstngMPwd1"));
            check("mPwd2", form.get("exstngMPwd2"));
            pwds.setProperty("mPwd1", form.get("newMPwd1"));
            pwds.setProperty("mPwd2", form.get("newMPwd2"));
            return changed("master passwords changed");
        case "resetSpecialMode": {
            String was = specialMode ? "special mode reset" : "special mode was not set";
            specialMode = false;
            return was;
        }
        default:
            return "error: no such call " + call;
        }
    }

    static void check(String name, String given) throws GeneralSecurityException {
        if (!pwds.getProperty(name).equals(given)) {
            throw new GeneralSecurityException("wrong " + name);
        }
    }

    static String changed(String what) {
        specialMode = true;
        return what;
    }

    static SecretKey newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    static byte[] wrap(SecretKey dataKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.WRAP_MODE, master);
        return cipher.wrap(dataKey);
    }

    static SecretKey dataKey(String index) throws GeneralSecurityException {
        if (!wrappedKeys.containsKey(index)) {
            throw new GeneralSecurityException("unknown key index " + index);
        }
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.UNWRAP_MODE, master);
        return (SecretKey) cipher.unwrap(wrappedKeys.get(index), "AES", Cipher.SECRET_KEY);
    }

    static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(UTF_8);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
