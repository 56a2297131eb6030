package com.rennorel.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's part of MediaMetadataRetriever for a file: Robolectric answers only what a test put
 * in, a phone reads the file. For an MP4 file: its length (movie header) and the coded picture size
 * of its first video track (sample description). What Robolectric was given still comes first.
 * Named in robolectric.properties, so every run and test has it.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaFileRetriever extends ShadowMediaMetadataRetriever {

    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    private String mPath;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        mPath = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        if (value != null || mPath == null) {
            return value;
        }
        long[] info;
        try {
            info = mp4Info(Files.readAllBytes(Paths.get(mPath)));
        } catch (IOException e) {
            return null;
        }
        int index = keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? 0
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? 1
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? 2 : -1;
        return index < 0 || info[index] <= 0 ? null : String.valueOf(info[index]);
    }

    /** An MP4's length in ms, its first video track's width and height (0 where it has none), has-video flag. */
    static long[] mp4Info(byte[] bytes) {
        long[] info = new long[4]; // duration ms, width, height, in a video track
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            readBoxes(buf, 0, buf.limit(), info);
        } catch (RuntimeException e) {
            // not an MP4, or a broken one: what was read so far
        }
        return info;
    }

    /** Walks the boxes in [from, to): containers are opened, mvhd (length), hdlr and a video stsd (size) read. */
    private static void readBoxes(ByteBuffer buf, int from, int to, long[] info) {
        for (int at = from; at + 8 <= to; ) {
            long size = buf.getInt(at) & 0xffffffffL;
            String type = new String(buf.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = buf.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) {
                return;
            }
            int body = at + header;
            if (CONTAINERS.contains(type)) {
                readBoxes(buf, body, (int) (at + size), info);
            } else if ("mvhd".equals(type)) {
                boolean v1 = buf.get(body) == 1;
                long scale = buf.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? buf.getLong(body + 24) : buf.getInt(body + 16) & 0xffffffffL;
                info[0] = scale > 0 ? duration * 1000 / scale : 0;
            } else if ("hdlr".equals(type)) {
                info[3] = "vide".equals(new String(buf.array(), body + 8, 4, StandardCharsets.ISO_8859_1)) ? 1 : 0;
            } else if ("stsd".equals(type) && info[3] == 1 && info[1] == 0) {
                // the first sample entry: its coded picture size, as the phone's extractor reports it
                info[1] = buf.getShort(body + 8 + 32) & 0xffff;
                info[2] = buf.getShort(body + 8 + 34) & 0xffff;
            }
            at += (int) size;
        }
    }
}
