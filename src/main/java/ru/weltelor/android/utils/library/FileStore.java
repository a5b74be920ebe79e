/*
 * Keeps one text file per request ID, named prefix plus ID, so prefix "req" and ID 42 give
 * "req42". The public constructor leaves directory null, so files go to the app's cache directory.
 * read, write and exists derive the same name, so a file written for an ID is found by the other
 * two.
 */
package ru.weltelor.android.utils.library;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public final class FileStore {
    /**
     * Package-private; PrefixFilter reads it as well as fileName.
     */
    String prefix;
    private Context context;
    private File directory;

    public FileStore(Context context, String prefix) {
        this(context,prefix,null);
    }

    private FileStore(Context context, String prefix, File directory) {
        this.context = context;
        this.prefix = prefix;
        this.directory = directory;
    }

    private String fileName(long requestId) {
        return prefix + requestId;
    }

    public final File getDirectory() {
        return (directory == null) ? context.getCacheDir() : directory;
    }

    public final String read(long requestId) throws IOException {
        //TODO: read and write error handling
        File file = new File(getDirectory(), fileName(requestId));
        FileReader r = new FileReader(file);
        BufferedReader b = new BufferedReader(r);

        StringBuilder s = new StringBuilder();

        String text;
        // readLine drops line terminators, and "\n" is added only once the buffer holds text. So
        // "a\nb\n" reads back as "a\nb", and leading empty lines are dropped.
        while ((text = b.readLine()) != null) {
            s.append((s.length() == 0) ? "" : "\n").append(text);
        }

        b.close();
        r.close();

        return s.toString();
    }

    public final void write(long requestId, String contents) throws IOException {
        File file = new File(getDirectory(), fileName(requestId));
        // FileWriter truncates an existing file, so write replaces its previous contents.
        FileWriter w = new FileWriter(file);
        w.write(contents);
        w.close();
    }

    public final boolean exists(long requestId) {
        // Only names starting with the prefix are listed. The name must then match exactly, so
        // "req4" does not match a file "req42".
        return Arrays.asList(getDirectory().list(new PrefixFilter())).contains(fileName(requestId));
    }

    public final class PrefixFilter implements FilenameFilter {
        @Override
        public final boolean accept(File dir, String name) {
            return name.startsWith(prefix);
        }
    }
}
