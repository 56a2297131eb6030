/*
 * Fills Robolectric's MediaExtractor with the tracks of a real MP4 file when a test has put in
 * none for that path. setDataSource looks for the path's DataSource in ShadowMediaExtractor's
 * static track map. If the path is absent, it reads the whole file, gets its tracks from
 * ShadowMediaFileRetriever.mp4Tracks, turns each known sample entry into an audio or video
 * MediaFormat with its duration, and adds it with the track's samples joined together. The
 * parent's setDataSource then runs on the filled map, so tracks put in earlier still win.
 */
package com.rennorel.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The phone's part of MediaExtractor for a file: Robolectric lists only the tracks a test put in, a
 * phone reads the file. For an MP4 file: its sound and video tracks in file order, each with its
 * format from the file's sample description (mime, channels and sample rate or picture size, length)
 * and its samples, read by ShadowMediaFileRetriever's box reader. What Robolectric was given still
 * comes first. Named in robolectric.properties, so every run and test has it.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaFileExtractor extends ShadowMediaExtractor {

    /**
     * Maps sample entry codes to mime types; a track with any other entry is skipped.
     */
    private static final Map<String, String> MIMES = Map.of("mp4a", MediaFormat.MIMETYPE_AUDIO_AAC,
            "avc1", MediaFormat.MIMETYPE_VIDEO_AVC, "hvc1", MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4);

    @Implementation
    @Override
    protected void setDataSource(String path) {
        DataSource source = DataSource.toDataSource(path);
        // Read by reflection from ShadowMediaExtractor's static field. A DataSource already in the
        // map keeps its tracks, and the file is not read.
        Map<DataSource, ?> given = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        if (!given.containsKey(source)) {
            try {
                byte[] file = Files.readAllBytes(Paths.get(path));
                for (ShadowMediaFileRetriever.Track track : ShadowMediaFileRetriever.mp4Tracks(file)) {
                    String mime = MIMES.get(track.entry);
                    if (mime == null) {
                        continue; // a track the phone's extractor has no use for
                    }
                    // Only a soun handler gives an audio format. Any other handler with a known
                    // entry is treated as video, using the picture size from the sample
                    // description.
                    MediaFormat format = "soun".equals(track.handler)
                            ? MediaFormat.createAudioFormat(mime, track.sampleRate, track.channels)
                            : MediaFormat.createVideoFormat(mime, track.width, track.height);
                    format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
                    // Each track is added under the same DataSource, so the tracks keep the order
                    // they have in the file.
                    addTrack(source, format, track.samples(file));
                }
            } catch (IOException e) {
                // no such file: no tracks
            }
        }
        super.setDataSource(path);
    }
}
