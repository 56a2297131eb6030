/*
 * Stand-in part of the CameraView SDK (com.otaliastudios.cameraview): the run's pose track, which
 * the camera device stand-in (CameraView) turns into preview frames, and the shared holder through
 * which the pose SDK stand-in (com.sensetime.stmobile) reads back each frame's keypoints.
 *
 * Pose-track JSON (the host's `frames <pose-track.json>` step and tests):
 *
 *   {
 *     "fps": 30,              frames per second (default 30)
 *     "width": 640,           camera frame size in pixels, as Frame.getSize() reports it
 *     "height": 480,          (defaults 640 x 480)
 *     "loop": false,          optional: start again after the last frame (default false)
 *     "frames": [             one entry per frame; null or [] = no body in that frame
 *       [[x, y, score], ... 14 joints ...],
 *       ...
 *     ]
 *   }
 *
 * Joints are in the app's joint-type order (skeleton.OriginalSkeletonJointModel.type):
 *   0 left shoulder, 1 left elbow, 2 left wrist, 3 right shoulder, 4 right elbow, 5 right wrist,
 *   6 left hip, 7 left knee, 8 left ankle, 9 right hip, 10 right knee, 11 right ankle,
 *   12 head, 13 neck.
 * x, y are pixels of the picture the pose detector is given, returned unchanged by the pose SDK
 * stand-in. The app turns portrait camera frames upright (rotate 270 + mirror) before detection,
 * so on portrait pages that picture is `height` wide and `width` tall; on landscape pages it is
 * the camera frame mirrored, `width` x `height`. score is 0..1; the app ignores joints <= 0.4.
 *
 * How a frame carries its pose: each delivered frame is an NV21 buffer (width*height*3/2 bytes)
 * whose Y plane is one constant byte and whose chroma pairs are one constant (U, V) pair; the
 * three bytes form the frame's serial number. Rotating, mirroring, cloning or copying the buffer
 * (as the app does) keeps them, so lookup(bytes) finds the pose of any buffer made from a frame.
 */
package com.otaliastudios.cameraview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoseTrack {

    public static final int JOINT_COUNT = 14;

    /**
     * SenseTime key point index of each app joint type, the same map the app's PosenetManager
     * reads with (findSenseTimeBodyPartByRennoRel): app type i is SenseTime point APP_TO_SENSETIME[i].
     */
    public static final int[] APP_TO_SENSETIME = {2, 4, 6, 3, 5, 7, 8, 10, 12, 9, 11, 13, 0, 1};

    private static final int MAX_REMEMBERED_FRAMES = 4096;

    public final int fps;
    public final int width;
    public final int height;
    public final boolean loop;
    /** One entry per frame: float[14][3] (x, y, score) in app joint order, or null (no body). */
    public final List<float[][]> frames;

    /** The pose of one delivered frame. */
    public static class Pose {
        /** Serial number of the delivered frame. */
        public final int serial;
        /** Index of the frame in its track. */
        public final int frameIndex;
        /** float[14][3]: x, y, score in app joint order. */
        public final float[][] joints;

        Pose(int serial, int frameIndex, float[][] joints) {
            this.serial = serial;
            this.frameIndex = frameIndex;
            this.joints = joints;
        }

        /** float[14][3]: x, y, score in SenseTime key point order. */
        public float[][] senseTimeKeyPoints() {
            float[][] out = new float[JOINT_COUNT][];
            for (int i = 0; i < JOINT_COUNT; i++) {
                out[APP_TO_SENSETIME[i]] = joints[i].clone();
            }
            return out;
        }
    }

    private static int sNextSerial = 1;
    private static final Map<Integer, Pose> sDelivered = new LinkedHashMap<Integer, Pose>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Pose> eldest) {
            return size() > MAX_REMEMBERED_FRAMES;
        }
    };

    public PoseTrack(int fps, int width, int height, boolean loop, List<float[][]> frames) {
        this.fps = fps > 0 ? fps : 30;
        this.width = width > 0 ? width : 640;
        this.height = height > 0 ? height : 480;
        this.loop = loop;
        this.frames = Collections.unmodifiableList(new ArrayList<>(frames));
    }

    public static PoseTrack fromFile(File file) throws IOException, JSONException {
        return fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static PoseTrack fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray framesJson = root.getJSONArray("frames");
        List<float[][]> frames = new ArrayList<>();
        for (int f = 0; f < framesJson.length(); f++) {
            JSONArray jointsJson = framesJson.optJSONArray(f);
            if (jointsJson == null || jointsJson.length() == 0) {
                frames.add(null);
                continue;
            }
            if (jointsJson.length() != JOINT_COUNT) {
                throw new JSONException("frame " + f + " has " + jointsJson.length() + " joints, expected 14");
            }
            float[][] joints = new float[JOINT_COUNT][3];
            for (int j = 0; j < JOINT_COUNT; j++) {
                JSONArray p = jointsJson.getJSONArray(j);
                joints[j][0] = (float) p.getDouble(0);
                joints[j][1] = (float) p.getDouble(1);
                joints[j][2] = p.length() > 2 ? (float) p.getDouble(2) : 1f;
            }
            frames.add(joints);
        }
        return new PoseTrack(root.optInt("fps", 30), root.optInt("width", 640),
                root.optInt("height", 480), root.optBoolean("loop", false), frames);
    }

    public int frameCount() {
        return frames.size();
    }

    /**
     * Builds the NV21 buffer for frame {@code index} of this track and remembers its pose.
     */
    byte[] makeFrameData(int index) {
        int serial;
        synchronized (PoseTrack.class) {
            serial = sNextSerial++;
            if (sNextSerial > 0xFFFFFF) {
                sNextSerial = 1;
            }
            float[][] joints = frames.get(index);
            sDelivered.put(serial, joints == null ? null : new Pose(serial, index, joints));
        }
        int ySize = width * height;
        byte[] data = new byte[ySize * 3 / 2];
        byte y = (byte) (serial >> 16);
        byte u = (byte) (serial >> 8);
        byte v = (byte) serial;
        java.util.Arrays.fill(data, 0, ySize, y);
        for (int i = ySize; i + 1 < data.length; i += 2) {
            data[i] = u;
            data[i + 1] = v;
        }
        return data;
    }

    /**
     * The pose carried by a frame buffer (or a rotated/mirrored/copied buffer made from one),
     * or null when the buffer came from no delivered frame or its frame shows no body.
     */
    public static Pose lookup(byte[] image) {
        if (image == null || image.length < 6) {
            return null;
        }
        int ySize = image.length / 3 * 2;
        if (ySize + 1 >= image.length) {
            return null;
        }
        byte y = image[0];
        byte u = image[ySize];
        byte v = image[ySize + 1];
        // A real picture is not one flat colour: check a few samples before trusting the serial.
        if (image[ySize / 2] != y || image[ySize - 1] != y
                || image[image.length - 2] != u || image[image.length - 1] != v) {
            return null;
        }
        int serial = ((y & 0xFF) << 16) | ((u & 0xFF) << 8) | (v & 0xFF);
        synchronized (PoseTrack.class) {
            return sDelivered.get(serial);
        }
    }
}
