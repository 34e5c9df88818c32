/*
 * Plain mutable record for one book: catalogue metadata, cover links, local file, entitlement id
 * and payload hash, with catalogOrder starting at -1.
 */
package com.tallevel.reader;

import java.io.File;

public class BookInfo {
    public String title;
    public String series;
    public String level;
    public String bookType;
    public String subjectTitle;
    public String subjectId;
    public String bookId;
    public String coverUrl;
    public String seriesCoverUrl;
    public String videoPackId;
    public int catalogOrder = -1;
    public File file;
    public String entitlementId;
    public String payloadSha256;
}
