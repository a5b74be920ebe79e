/*
 * Photo metadata as stored by AuthStorage: width, height, size, MIME type and URL.
 */
package ru.weltelor.android.utils.library.authorization.model;

public final class Photo2 {
    public long height;
    public long width;
    public long size;
    public String mime;
    public String url;
}
