/*
 * The example game's build tool for its settings, run by the build as a single-file program
 * (java example/MakeSettings.java <package> <port> <settings dir> <out file>): reads every
 * example/settings/*.properties and writes the game's settings resources, encrypted under the game's package key
 * ("<package>..") in the format the SDK's DeviceUtils.decryptAES reads (Base64 of AES/ECB/PKCS5Padding under the
 * MD5 of the key). "{server}" in a value stands for the server stand-in on this machine, on the port given; the
 * port itself is the plain setting stub_server_port.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MakeSettings {

    public static void main(String[] args) throws Exception {
        // The package key is the package name with ".." appended. The SDK decrypts with the same
        // string, so both sides must build it the same way.
        String key = args[0] + "..";
        String port = args[1];
        String server = "http://127.0.0.1:" + port;
        // TreeMap keeps the resources sorted by name, so the output file is the same from one run
        // to the next.
        Map<String, String> out = new TreeMap<>();
        Map<String, Map<String, String>> perEnv = new TreeMap<>();
        // This is put before any file is read, so a "plain.stub_server_port" in a file would
        // replace it.
        out.put("stub_server_port", port);
        File[] files = new File(args[2]).listFiles((d, n) -> n.endsWith(".properties"));
        // The settings dir must exist, or listFiles returns null. Files are read in name order,
        // and a setting named again in a later file replaces the earlier one.
        Arrays.sort(files);
        for (File f : files) {
            Properties p = new Properties();
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(in);
            }
            for (String name : p.stringPropertyNames()) {
                // "{server}" is replaced before encryption, so encrypted values hold the real
                // address.
                String value = p.getProperty(name).replace("{server}", server);
                if (name.startsWith("plain.")) {
                    // 6 is the length of "plain.". Names with none of the three prefixes are
                    // dropped.
                    out.put(name.substring(6), value);
                } else if (name.startsWith("encrypted.")) {
                    out.put(name.substring(10), encrypt(value, key));
                } else if (name.startsWith("encrypted_per_env.")) {
                    // 18 is the length of "encrypted_per_env.". The split is at the last dot, so
                    // "encrypted_per_env.api.url.prod" gives setting "api.url" and env "prod". A
                    // name without a dot after the prefix throws.
                    String rest = name.substring(18);
                    int dot = rest.lastIndexOf('.');
                    perEnv.computeIfAbsent(rest.substring(0, dot), k -> new TreeMap<>()).put(rest.substring(dot + 1), encrypt(value, key));
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : perEnv.entrySet()) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, String> env : e.getValue().entrySet()) {
                // Nothing is escaped here: values are Base64, but env names must not hold quotes
                // or backslashes. Two envs give {"dev":"…","prod":"…"}.
                json.append(json.length() > 1 ? "," : "").append('"').append(env.getKey()).append("\":\"").append(env.getValue()).append('"');
            }
            out.put(e.getKey(), json.append('}').toString());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : out.entrySet()) {
            // "&" goes first so the "&" of "&lt;" isn't escaped again. Quotes and apostrophes take
            // a backslash, as Android string resources need. Names are not escaped.
            String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "\\\"").replace("'", "\\'");
            xml.append("    <string name=\"").append(e.getKey()).append("\" translatable=\"false\">").append(v).append("</string>\n");
        }
        File target = new File(args[3]);
        // The out path must name a parent directory, or getParentFile returns null.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), xml.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String encrypt(String plain, String key) throws Exception {
        // MD5 gives 16 bytes, so this is AES-128. Key, mode and padding must match what decryptAES
        // expects.
        SecretKeySpec aesKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
