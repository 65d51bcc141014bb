package app.torteria;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Built-in configuration values, stored XOR-masked as hex and unmasked at runtime.
 */
final class Cfg {
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    private Cfg() {}

    // Test overrides; a null value falls back to the built-in one.
    private static String feedT, swishT, vippsT, hostsT, starterT;
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    /** XOR-decodes a hex string produced by {@link #mask}; returns "" on malformed input. */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || (hex.length() % 2) != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                int v = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                b[i] = (byte) ((v ^ KEY[i % KEY.length]) & 0xff);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Inverse of {@link #unmask}: XOR-encodes a string to hex. */
    static String mask(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    static String feed() {
        if (feedT != null) return feedT;
        return unmask("").trim();
    }

    static String swishRaw() { return swishT != null ? swishT : unmask("").trim(); }
    static String vippsRaw() { return vippsT != null ? vippsT : unmask("").trim(); }

    // Domains hosted by this app, lower-cased.
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : raw.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    // Starter entries: at least two non-empty fields, the optional third defaults to "".
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String line : raw.split("")) {
            String[] p = line.split("", -1);
            if (p.length < 2 || p[0].trim().isEmpty() || p[1].trim().isEmpty()) continue;
            out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }

}
