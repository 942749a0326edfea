package com.sydeto.cfg.properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Properties that keep the comments, blank lines and key order of the loaded file when stored;
 * unchanged entries keep their text. Keys set after loading are appended at the end; a null value
 * removes the key.
 */
public class CommentedProperties extends Properties {
    private static final long serialVersionUID = 4112578634029874380L;

    /**
     * The loaded file line by line: a comment or blank line as it was read, or the key of an
     * entry (held as KEY_MARK + key).
     */
    private final List<String> layout = new ArrayList<>();
    private static final String KEY_MARK = "\0";

    /**
     * The text of each loaded entry and its value then: an entry still holding that value is
     * written back as it was.
     */
    private final Map<String, String[]> loaded = new HashMap<>();

    @Override
    public synchronized void load(InputStream in) throws IOException {
        byte[] data = IOUtils.toByteArray(in);
        super.load(new ByteArrayInputStream(data));
        layout.clear();
        loaded.clear();
        StringBuilder logical = new StringBuilder();
        for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r\n|\r|\n", -1)) {
            String trimmed = line.trim();
            if (logical.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!"))) {
                layout.add(line);
                continue;
            }
            logical.append(line).append('\n');
            if (endsWithContinuation(line)) {
                continue;
            }
            Properties entry = new Properties();
            entry.load(new StringReader(logical.toString()));
            for (String key : entry.stringPropertyNames()) {
                layout.add(KEY_MARK + key);
                loaded.put(key, new String[] {logical.toString(), entry.getProperty(key)});
            }
            logical.setLength(0);
        }
        // split leaves an empty string after the final line break
        if (!layout.isEmpty() && layout.get(layout.size() - 1).isEmpty()) {
            layout.remove(layout.size() - 1);
        }
    }

    private static boolean endsWithContinuation(String line) {
        int slashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            slashes++;
        }
        return slashes % 2 == 1;
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        return value == null ? remove(key) : super.setProperty(key, value);
    }

    @Override
    public synchronized void store(OutputStream out, String comments) throws IOException {
        StringBuilder text = new StringBuilder();
        if (comments != null) {
            text.append('#').append(comments).append('\n');
        }
        Set<String> written = new HashSet<>();
        for (String line : layout) {
            if (!line.startsWith(KEY_MARK)) {
                text.append(line).append('\n');
            } else {
                String key = line.substring(KEY_MARK.length());
                String[] old = loaded.get(key);
                if (containsKey(key) && written.add(key)) {
                    text.append(getProperty(key).equals(old[1]) ? old[0] : entryLine(key));
                }
            }
        }
        for (String key : stringPropertyNames()) {
            if (written.add(key)) {
                text.append(entryLine(key));
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * The key=value line in the escaped form that Properties.store writes.
     */
    private String entryLine(String key) throws IOException {
        Properties single = new Properties();
        single.setProperty(key, getProperty(key));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        single.store(bytes, null);
        String stored = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // drop the date comment that Properties.store writes first
        return stored.substring(stored.indexOf('\n') + 1).replace(System.lineSeparator(), "\n");
    }
}
