/*
 * Maps a file extension such as ".pdf" to its MIME type from a fixed table. The table becomes a
 * HashMap on the first call, and that same map is returned on every later call. Lookups are exact,
 * so ".PDF" or "pdf" gives null.
 */
package com.belletor.dispatch.utils;

import java.util.HashMap;

/**
 * File extension (lower case, with the leading dot) to MIME type, for opening a received file in
 * a viewer.
 */
public class FileMimeTypeMap {

    /**
     * Each row holds an extension and then its type; a repeated extension would keep the later
     * row, since put overwrites.
     */
    private static final String[][] TYPES = {
            {".txt", "text/plain"}, {".log", "text/plain"}, {".csv", "text/csv"}, {".xml", "text/xml"},
            {".htm", "text/html"}, {".html", "text/html"}, {".json", "application/json"},
            {".pdf", "application/pdf"}, {".rtf", "application/rtf"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".zip", "application/zip"}, {".rar", "application/x-rar-compressed"}, {".7z", "application/x-7z-compressed"},
            {".gz", "application/gzip"}, {".tar", "application/x-tar"},
            {".apk", "application/vnd.android.package-archive"},
            {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"}, {".gif", "image/gif"},
            {".bmp", "image/bmp"}, {".webp", "image/webp"},
            {".mp3", "audio/mpeg"}, {".wav", "audio/x-wav"}, {".amr", "audio/amr"}, {".aac", "audio/aac"},
            {".m4a", "audio/mp4"}, {".ogg", "audio/ogg"},
            {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".avi", "video/x-msvideo"}, {".mkv", "video/x-matroska"},
            {".mov", "video/quicktime"}, {".wmv", "video/x-ms-wmv"}, {".flv", "video/x-flv"},
    };

    /**
     * Built once; callers receive this map itself, so any change one caller makes is seen by every
     * later caller.
     */
    private static HashMap<String, String> map;

    public static HashMap<String, String> getFileMimeTypeMap() {
        if (map == null) {
            HashMap<String, String> m = new HashMap<>();
            // Afterwards, for example, get(".docx") gives the wordprocessingml type and
            // get(".exe") gives null.
            for (String[] t : TYPES)
                m.put(t[0], t[1]);
            // Assigned only after filling, so the field never holds a half-built map.
            map = m;
        }
        return map;
    }
}
