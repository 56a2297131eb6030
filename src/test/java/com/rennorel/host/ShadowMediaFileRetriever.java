/*
 * Answers MediaMetadataRetriever's duration, width and height from a real MP4 when Robolectric has
 * no value for them, and holds the MP4 box reader that ShadowMediaFileExtractor also uses.
 * setDataSource remembers the path. extractMetadata asks the parent first, and only when the
 * parent returns null does it reread and parse the file. mp4Info and mp4Tracks both run one
 * recursive walk over the boxes, which fills a four-slot info array and a track list together. A
 * parse error stops the walk and keeps what was read.
 */
package com.rennorel.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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

    /**
     * Boxes that only hold other boxes. The walk descends into these and skips any other box by
     * its size.
     */
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    /**
     * Stays null until setDataSource is called; while it is null, extractMetadata returns only the
     * parent's answer.
     */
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
            // The file is reread and parsed on every call the parent leaves unanswered; an
            // unreadable file gives null.
            info = mp4Info(Files.readAllBytes(Paths.get(mPath)));
        } catch (IOException e) {
            return null;
        }
        // Maps the key to a slot of mp4Info's array; any other key gives -1 and so null.
        int index = keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? 0
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? 1
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? 2 : -1;
        // A zero slot, such as the width of a sound-only file, gives null rather than "0".
        return index < 0 || info[index] <= 0 ? null : String.valueOf(info[index]);
    }

    /** An MP4's length in ms, its first video track's width and height (0 where it has none), has-video flag. */
    static long[] mp4Info(byte[] bytes) {
        // Slot 3 records whether the latest hdlr was vide, so a later stsd knows to read a picture
        // size.
        long[] info = new long[4]; // duration ms, width, height, in a video track
        readBoxes(bytes, info, new ArrayList<>());
        return info;
    }

    /** An MP4's tracks in file order (none if it is no MP4). */
    static List<Track> mp4Tracks(byte[] bytes) {
        List<Track> tracks = new ArrayList<>();
        // The info array is only scratch space here; only the tracks are kept.
        readBoxes(bytes, new long[4], tracks);
        return tracks;
    }

    private static void readBoxes(byte[] bytes, long[] info, List<Track> tracks) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            // Starts at offset 0 and covers the whole array, so the file's top-level boxes are the
            // first level walked.
            readBoxes(buf, 0, buf.limit(), info, tracks);
        } catch (RuntimeException e) {
            // not an MP4, or a broken one: what was read so far
        }
    }

    /** One track of an MP4: its handler, its first sample entry (picture size or sound), length and sample table. */
    static class Track {
        String handler = "";
        String entry = "";
        int width;
        int height;
        int channels;
        int sampleRate;
        long durationUs;
        /**
         * These arrays start empty, so a track without a sample table yields no samples.
         */
        int[] sizes = new int[0];
        long[] chunks = new long[0];
        int[] chunkRuns = new int[0]; // stsc: first chunk (from 1), samples per chunk; pair after pair

        /** Its samples one after the other, as an extractor hands them out. */
        byte[] samples(byte[] file) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int sample = 0;
            for (int chunk = 0; chunk < chunks.length; chunk++) {
                int count = 0;
                // Finds the last stsc run whose first chunk is at or before this chunk, counting
                // from 1. For example, runs (1,4) and (3,2) give 4 samples to chunks 1 and 2, and
                // 2 samples to every chunk from 3 on.
                for (int i = 0; i + 1 < chunkRuns.length && chunkRuns[i] <= chunk + 1; i += 2) {
                    count = chunkRuns[i + 1];
                }
                long at = chunks[chunk];
                // Samples are taken in order across chunks, each chunk's samples lying back to
                // back from its offset. Reading stops at the end of the sizes table.
                for (int n = 0; n < count && sample < sizes.length; n++) {
                    out.write(file, (int) at, sizes[sample]);
                    at += sizes[sample++];
                }
            }
            return out.toByteArray();
        }
    }

    /** The length an mvhd or mdhd box at {@code body} gives, in units of 1/{@code perSecond} s. */
    private static long length(ByteBuffer buf, int body, long perSecond) {
        // Version 1 boxes have 64-bit creation and modification times, so the timescale sits at 20
        // and the duration at 24, instead of at 12 and 16.
        boolean v1 = buf.get(body) == 1;
        long scale = buf.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
        long duration = v1 ? buf.getLong(body + 24) : buf.getInt(body + 16) & 0xffffffffL;
        // For example, a duration of 90000 at timescale 600, with perSecond 1000, gives 150000 ms;
        // a zero timescale gives 0.
        return scale > 0 ? duration * perSecond / scale : 0;
    }

    /**
     * Walks the boxes in [from, to): containers are opened, mvhd (length), hdlr and a video stsd (size) read; each
     * trak starts a track, whose mdhd, hdlr, stsd and sample table (stsz, stsc, stco or co64) are read into it.
     */
    private static void readBoxes(ByteBuffer buf, int from, int to, long[] info, List<Track> tracks) {
        for (int at = from; at + 8 <= to; ) {
            // The size is an unsigned 32-bit value. A size of 1 means a 64-bit size follows the
            // type, and 0 means the box runs to the end of its parent.
            long size = buf.getInt(at) & 0xffffffffL;
            String type = new String(buf.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = buf.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            // A size below its header, or one that runs past the parent's end, stops this level
            // and keeps anything already read.
            if (size < header || at + size > to) {
                return;
            }
            int body = at + header;
            // Each box is applied to the latest track; boxes that come before any trak go to a
            // throwaway Track.
            Track track = tracks.isEmpty() ? new Track() : tracks.get(tracks.size() - 1);
            if ("trak".equals(type)) {
                // The track is added before the walk descends, so the trak's children fill this
                // new track.
                tracks.add(new Track());
            }
            if (CONTAINERS.contains(type)) {
                readBoxes(buf, body, (int) (at + size), info, tracks);
            } else if ("mvhd".equals(type)) {
                info[0] = length(buf, body, 1000);
            } else if ("mdhd".equals(type)) {
                track.durationUs = length(buf, body, 1000000);
            } else if ("hdlr".equals(type)) {
                track.handler = new String(buf.array(), body + 8, 4, StandardCharsets.ISO_8859_1);
                // This is reset on every hdlr, so an stsd that follows a sound handler does not
                // read a picture size.
                info[3] = "vide".equals(track.handler) ? 1 : 0;
            } else if ("stsd".equals(type)) {
                // the first sample entry: its coded picture size (or sound), as the phone's extractor reports it
                track.entry = new String(buf.array(), body + 8 + 4, 4, StandardCharsets.ISO_8859_1);
                if (info[3] == 1) {
                    // In a visual sample entry, width and height sit 32 and 34 bytes past the
                    // entry's start, which is 8 bytes into the stsd body.
                    track.width = buf.getShort(body + 8 + 32) & 0xffff;
                    track.height = buf.getShort(body + 8 + 34) & 0xffff;
                    // Only the first video track sets the reported size.
                    if (info[1] == 0) {
                        info[1] = track.width;
                        info[2] = track.height;
                    }
                } else if ("soun".equals(track.handler)) {
                    track.channels = buf.getShort(body + 8 + 24) & 0xffff;
                    // The sample rate is a 16.16 fixed-point value, and the shift keeps its
                    // integer part; for example, 0xAC440000 gives 44100.
                    track.sampleRate = buf.getInt(body + 8 + 32) >>> 16;
                }
            } else if ("stsz".equals(type)) {
                // A nonzero common size means all samples share it, and no per-sample table is
                // read.
                int same = buf.getInt(body + 4);
                track.sizes = new int[buf.getInt(body + 8)];
                for (int i = 0; i < track.sizes.length; i++) {
                    track.sizes[i] = same != 0 ? same : buf.getInt(body + 12 + 4 * i);
                }
            } else if ("stsc".equals(type)) {
                // Each stsc entry is 12 bytes: first chunk, samples per chunk and description
                // index. Only the first two are kept, so entry k sits at 8 + 12k, which is 6 times
                // its array index.
                track.chunkRuns = new int[2 * buf.getInt(body + 4)];
                for (int i = 0; i < track.chunkRuns.length; i += 2) {
                    track.chunkRuns[i] = buf.getInt(body + 8 + 6 * i);
                    track.chunkRuns[i + 1] = buf.getInt(body + 8 + 6 * i + 4);
                }
            } else if ("stco".equals(type) || "co64".equals(type)) {
                // co64 offsets are 8 bytes wide; stco offsets are 4 bytes, read as unsigned.
                boolean wide = "co64".equals(type);
                track.chunks = new long[buf.getInt(body + 4)];
                for (int i = 0; i < track.chunks.length; i++) {
                    track.chunks[i] = wide ? buf.getLong(body + 8 + 8 * i) : buf.getInt(body + 8 + 4 * i) & 0xffffffffL;
                }
            }
            // Moves to the next sibling box; the check against the parent's end keeps the cast
            // size within int range.
            at += (int) size;
        }
    }
}
