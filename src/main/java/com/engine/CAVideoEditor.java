/*
 * Wraps the inherited executeVideoEditor runner with ready-made ffmpeg-style argument lists for
 * common edits. These edits are container changes between raw H.264, TS and MP4, joining audio or
 * TS segments, cutting clips, muxing audio into video, speed change, stacking two videos,
 * watermarking, scaling and rotating. Each method builds a List of option strings and turns it
 * into a String array. It runs the array, treats a return code of 0 as success and usually logs
 * the code and elapsed milliseconds. The methods share no state, so they can be called in any
 * order. mergeMP4 chains mp42ts and ts2mp4 to join a folder of MP4 clips.
 */
package com.engine;

import android.text.TextUtils;
import android.util.Log;

import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能:视频编辑,使用了其它命令.
 * <p>
 * 主要功能: 合并2个视频 添加水印
 * <p>
 * 视频合成MP4.
 */
public class CAVideoEditor extends VideoEditor {
    /**
     * Log tag for the timing and result lines written by most methods from mergeVideo onward.
     */
    private static final String TAG = CAVideoEditor.class.getSimpleName();

    /**
     * Stream-copies the H.264 input into tsFile with no re-encoding. The h264_mp4toannexb filter
     * rewrites the stream into start-code form, which TS needs. No -f is given, so the output
     * format follows the tsFile extension.
     */
    public boolean h264ToTs(String h264Src, String tsFile) {
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(h264Src);
        cmds.add("-codec");
        cmds.add("copy");
        cmds.add("-bsf");
        cmds.add("h264_mp4toannexb");
        cmds.add(tsFile);
        // The runner's int return code is collapsed to a boolean: 0 becomes true, and any other
        // value becomes false.
        int i = executeVideoEditor(cmds.toArray(new String[0]));
        return i == 0;
    }

    /**
     * Unlike h264ToTs, this uses -f mp4 to force the MP4 container whatever the extension of the
     * second argument is. The video is copied as is.
     */
    public boolean h264ToMp4(String h264Src, String tsFile) {
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(h264Src);
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-f");
        cmds.add("mp4");
        cmds.add(tsFile);
        String[] strings = cmds.toArray(new String[0]);
        int i = executeVideoEditor(strings);
        Log.i("MyVideoEditor", "h264ToMp4 i " + i);
        return i == 0;
    }

    /**
     * Fixed-path variant that takes no arguments. It pre-creates an empty output file and then
     * overwrites it with -y. An IOException while creating the file is ignored, so the command
     * still runs.
     */
    public boolean h264AndAac2Mp4() {
        Log.i("MyVideoEditor", "h264AndAac2Mp4");
        String outPath = "/sdcard/Android/data/com.example.videoapp/files/screen_record/1605504152960/1605504152960.mp4";
        File file = new File(outPath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
        }
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add("/sdcard/testvideo/1605261998802.h264");
        cmds.add("-i");
        cmds.add("/sdcard/Android/data/com.example.videoapp/files/screen_record/1605504152960/1605504152960.m4a");
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-acodec");
        cmds.add("copy");
        // -aspect sets only the display aspect metadata. Because the video is copied, the pixels
        // are not resized.
        cmds.add("-aspect");
        cmds.add("16:9");
        // aac_adtstoasc turns ADTS-framed AAC into the form that MP4 stores. Without it, copying
        // raw AAC into MP4 can fail.
        cmds.add("-absf");
        cmds.add("aac_adtstoasc");
        cmds.add("-y");
        cmds.add(outPath);
        int i = executeVideoEditor(cmds.toArray(new String[0]));
        Log.i("MyVideoEditor", "h264AndAac2Mp4 i " + i);
        return i == 0;
    }

    /**
     * Same mux as the no-argument form, but createFile is checked first. If the output file cannot
     * be created, the method returns false before running anything.
     */
    public boolean h264AndAac2Mp4(String h264File, String aac, String outPath) {
        Log.i("MyVideoEditor", "h264AndAac2Mp4");
        String outFile = createFile(outPath);
        if (TextUtils.isEmpty(outFile)) {
            return false;
        }
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(h264File);
        cmds.add("-i");
        cmds.add(aac);
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-acodec");
        cmds.add("copy");
        cmds.add("-aspect");
        cmds.add("16:9");
        cmds.add("-absf");
        cmds.add("aac_adtstoasc");
        cmds.add("-y");
        cmds.add(outPath);
        int i = executeVideoEditor(cmds.toArray(new String[0]));
        Log.i("MyVideoEditor", "h264AndAac2Mp4 i " + i);
        return i == 0;
    }

    /**
     * Remuxes H.264 into the container chosen by the outPath extension, tagging it 16:9. A null or
     * empty path returns false without running.
     */
    public boolean h2642Mp4(String inPath, String outPath) {
        if (TextUtils.isEmpty(inPath) || TextUtils.isEmpty(outPath)) {
            return false;
        }
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(inPath);
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-aspect");
        cmds.add("16:9");
        cmds.add("-y");
        cmds.add(outPath);
        String[] strings = cmds.toArray(new String[0]);
        int i = executeVideoEditor(strings);
        Log.i("MyVideoEditor", "h264ToMp4 i " + i);
        return i == 0;
    }

    /**
     * Fixed-path variant of the remux. It forces the MP4 container with -f instead of setting an
     * aspect ratio.
     */
    public boolean h2642Mp4() {
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add("/sdcard/Android/data/com.example.videoapp/files/screen_record/1605516673528/1605516673528.h264");
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-f");
        cmds.add("mp4");
        cmds.add("/sdcard/testvideo/hhhhh.mp4");
        String[] strings = cmds.toArray(new String[0]);
        int i = executeVideoEditor(strings);
        Log.i("MyVideoEditor", "h264ToMp4 i " + i);
        return i == 0;
    }


    /**
     * 多个音频 合并
     * concat:1test.mp3|test1.mp3
     *
     * @param inputFiles 输入文件 需要保证音频的格式一样
     * @param outputFile 输出一个文件
     * @return 返回0为成功, 输入文件不存在时返回-1.
     */
    public int concatAudio(String[] inputFiles, String outputFile) {
        // If the check fails, nothing runs and -1 comes back. Otherwise the paths are joined with
        // "|" after a "concat:" prefix.
        if (LanSongFileUtil.filesExist(inputFiles)) {
            // Example: inputs {"a.mp3","b.mp3","c.mp3"} build "concat:a.mp3|b.mp3|c.mp3". A single
            // input gives "concat:a.mp3".
            String str = "concat:";
            for (int i = 0; i < inputFiles.length - 1; i++) {
                str += (inputFiles[i] + "|");
            }
            str += inputFiles[inputFiles.length - 1];
            List<String> cmds = new ArrayList<String>();
            cmds.add("-i");
            cmds.add(str);
            cmds.add("-c");
            cmds.add("copy");
            cmds.add("-y");
            cmds.add(outputFile);
            String[] com = new String[cmds.size()];
            for (int i = 0; i < cmds.size(); i++) {
                com[i] = cmds.get(i);
            }
            // The raw return code goes back to the caller unchanged, unlike the boolean methods.
            return executeVideoEditor(com);
        } else {
            return -1;
        }
    }

    /**
     * Overlays a GIF on a fixed demo video for 10 seconds. The result string from
     * executeAutoSwitch is returned as is.
     */
    public String demo2() {
        ArrayList<String> cmds = new ArrayList();
        cmds.add("-y");
        cmds.add("-i");
        cmds.add("/sdcard/AAAA/demo.mp4");
        // -ignore_loop 0 lets the GIF repeat its loop instead of stopping after one pass. It
        // applies to the -i that follows it.
        cmds.add("-ignore_loop");
        cmds.add("0");
        cmds.add("-i");
        cmds.add("/sdcard/AAAA/demo11.gif");
        cmds.add("-filter_complex");
        // overlay=0:H-h puts the GIF's left edge at x=0 and its bottom on the video's bottom. For
        // a 720-high video and a 100-high GIF, y = 620.
        cmds.add("overlay=0:H-h");
        cmds.add("-t");
        cmds.add("10");
        String strings = executeAutoSwitch(cmds);
        return strings;
    }


    /**
     * mp4视频中,裁剪出音频.
     *
     * @param inputMP4File 需要裁剪的视频文件.
     * @param outputM4aFileWithoutExt 不用加扩展名 会自动加. 只支持aac音频,输出为m4a
     * @param startTimeHMSC  开始时间
     * @param durationTimeHMSC 持续时间
     * @return 成功返回输出文件路径; 音频不是aac或失败时返回null.
     */
    public String cutAudioFromMP4(String inputMP4File, String outputM4aFileWithoutExt, String startTimeHMSC, String durationTimeHMSC) {
        if (TextUtils.isEmpty(inputMP4File) || TextUtils.isEmpty(outputM4aFileWithoutExt)) {
            return null;
        }

        // MediaInfo must prepare successfully before aCodecName can be read. If probing fails, the
        // method returns null.
        MediaInfo info = new MediaInfo(inputMP4File);
        if (!info.prepare())
            return null;

        String outFile = null;
        // Only AAC audio can be copied into .m4a, so any other codec leaves outFile null. The
        // constant-first equalsIgnoreCase also handles a null aCodecName. Example: "clip" becomes
        // the absolute path of "clip.m4a".
        if ("aac".equalsIgnoreCase(info.aCodecName)) {
            outFile = createFile(outputM4aFileWithoutExt + ".m4a");
        }

        if (outFile == null)
            return null;

        List<String> cmd = new ArrayList<String>();
        // -ss and -t placed before -i apply to the input, so the seek happens before decoding. -vn
        // then drops the video stream, so only the copied audio is written.
        cmd.add("-ss");
        cmd.add(startTimeHMSC);
        cmd.add("-t");
        cmd.add(durationTimeHMSC);

        cmd.add("-i");
        cmd.add(inputMP4File);
        cmd.add("-acodec");
        cmd.add("copy");
        cmd.add("-vn");
        cmd.add("-y");
        cmd.add(outFile);

        String[] com = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++) {
            com[i] = cmd.get(i);
        }
        int ret = executeVideoEditor(com);
        if (ret == 0) {
            return outFile;
        } else {
            return null;
        }
    }

    /**
     * 创建文件,不存在时才创建.
     * @param target 文件路径
     * @return 创建失败,为null; 创建成功或者已存在,则返回该路径名称.
     */
    private String createFile(String target) {
        // Returns the absolute path, resolving a relative target against the working directory. An
        // existing entry of any kind counts as success. A failed create or an IOException yields
        // null.
        File file = new File(target);
        try {
            if (!file.exists()) {
                boolean bool = file.createNewFile();
                if (bool == true) {
                    return file.getAbsolutePath();
                } else {
                    return null;
                }
            } else {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 裁剪视频.
     *
     * @param videoPath  视频
     * @param outPath    输出文件
     * @param startTime  开始裁剪的时间
     * @param durationTime 未使用
     *                   <p>
     *                   原理:直接拷贝视频流, -accurate_seek 和 -ss 联用.
     */
    public boolean executeVideoCutOut(String videoPath, String outPath,
                                      String startTime, String durationTime) {
        List<String> cmd = new ArrayList<String>();
        // -ss before -i together with -accurate_seek starts the cut at the requested time. No -t
        // is added, so the output runs to the end of the input.
        cmd.add("-ss");
        cmd.add(startTime);
        cmd.add("-accurate_seek");
        cmd.add("-i");
        cmd.add(videoPath);
        // Only the video is copied. With no -acodec, any audio is encoded with the output
        // container's default encoder.
        cmd.add("-vcodec");
        cmd.add("copy");
        cmd.add("-y");
        cmd.add(outPath);

        String[] tmpArray = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
            tmpArray[i] = cmd.get(i);

        int ret = executeVideoEditor(tmpArray);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 视频加音频
     *
     * @param inPath    视频的地址
     * @param audioPath 音频的地址
     * @param outPath   合成后需要输出的地址
     */
    public boolean executeVideoMergeAudio(String inPath, String audioPath, String outPath) {
        if (TextUtils.isEmpty(inPath) || TextUtils.isEmpty(audioPath) || TextUtils.isEmpty(outPath)) {
            return false;
        }
        Log.i("WRTAG", "executeVideoMergeAudio 开始");
        List<String> cmds = new ArrayList<String>();
        // A start of 0 is written as "0.0" by String.valueOf(float). It applies only to the first
        // input, the video.
        cmds.add("-ss");
        float time = 0;
        cmds.add(String.valueOf(time));
        cmds.add("-i");
        cmds.add(inPath);
        cmds.add("-i");
        cmds.add(audioPath);
        //copy视频
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-aspect");
        cmds.add("16:9");
        //copy音频
        cmds.add("-acodec");
        cmds.add("copy");

        // The audio input is copied as is, and this filter converts ADTS AAC for MP4 output. The
        // audio file should already be AAC.
        cmds.add("-absf");
        cmds.add("aac_adtstoasc");

        cmds.add("-y");
        cmds.add(outPath);

        String[] cmd = new String[cmds.size()];
        for (int i = 0; i < cmds.size(); i++) {
            cmd[i] = cmds.get(i);
        }
        int ret = executeVideoEditor(cmd);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changing timestamps needs decoded frames, so the video is re-encoded using the preset and
     * CRF below. A null or empty path returns false.
     */
    public boolean executeVideoPTS(String inPath, String outPath) {
        Log.i("WRTAG", "executeVideoPTS 开始");
        if (TextUtils.isEmpty(inPath) || TextUtils.isEmpty(outPath)) {
            return false;
        }
        List<String> cmds = new ArrayList<>();
        cmds.add("-i");
        cmds.add(inPath);
        //setpts=0.5*PTS：减小PTS，视频加速；
        //setpts=2.0*PTS：增大PTS，视频减速，
        cmds.add("-filter:v");
        // Each frame's timestamp is multiplied by 0.85. A 10 s video therefore plays in about 8.5
        // s, about 1.18 times faster. Audio is not filtered.
        cmds.add("setpts=0.85*PTS");
        cmds.add("-preset");
        cmds.add("ultrafast");
        cmds.add("-crf");
        cmds.add("28");
        cmds.add("-y");
        cmds.add(outPath);

        String[] cmd = new String[cmds.size()];
        for (int i = 0; i < cmds.size(); i++) {
            cmd[i] = cmds.get(i);
        }
        int ret = executeVideoEditor(cmd);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same speed-up as executeVideoPTS, with -tune:v fastdecode added for cheaper playback
     * decoding. It has no empty-path check and logs the raw return code.
     */
    public boolean executeVideoPTSTest(String inPath, String outPath) {
        Log.i("WRTAG", "executeVideoPTSTest 开始");
        List<String> cmds = new ArrayList<String>();
        cmds.add("-i");
        cmds.add(inPath);
        //setpts=0.5*PTS：减小PTS，视频加速；
        //setpts=2.0*PTS：增大PTS，视频减速，
        cmds.add("-filter:v");
        cmds.add("setpts=0.85*PTS");
        cmds.add("-preset:v");
        cmds.add("ultrafast");
        cmds.add("-tune:v");
        cmds.add("fastdecode");
        cmds.add("-crf");
        cmds.add("28");//取值范围0-51,0为无损模式，数值越大，画质越差，生成的文件却越小。从主观上讲，18~28是一个合理的范围。18被认为是视觉无损
        cmds.add("-y");
        cmds.add(outPath);

        String[] cmd = new String[cmds.size()];
        for (int i = 0; i < cmds.size(); i++) {
            cmd[i] = cmds.get(i);
        }
        int ret = executeVideoEditor(cmd);
        Log.i("WRTAG", "executeVideoPTSTest rtn : " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 左右 2个视频合成.
     */
    public boolean mergeVideo( String firstVideo, String sdVideo, String outFile){
        // hstack needs decoded frames, so the video is re-encoded with libx264 and cannot be
        // stream-copied. hstack needs both inputs to have the same height, and the output width is
        // the sum of their widths.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(firstVideo);
        cmd.add("-i");
        cmd.add(sdVideo);
        cmd.add("-filter_complex");
        cmd.add("hstack");
        cmd.add("-c:v");
        cmd.add("libx264");
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-vsync");
        // -vsync 2 is variable frame rate mode: frames keep their own timestamps instead of being
        // duplicated to a fixed rate.
        cmd.add("2");
        cmd.add("-y");
        cmd.add(outFile);

        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        // Because cmds already has the list's size, toArray fills it and returns that same array.
        // The loop above had already filled it with identical values.
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "mergeVideo result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first argument is used as the input video path. The watermark image path is fixed inside
     * the filter string.
     */
    public boolean addWatermark(String text, String outFile) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(text);
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-vf");
        // The movie source loads the PNG, and the overlay places it bottom-right with a 10 px
        // margin. For a 1280x720 video and a 100x100 image, it sits at x=1170, y=610.
        cmd.add("movie=/sdcard/ic_launcher.png[watermark];[in][watermark] overlay=main_w-overlay_w-10:main_h-overlay_h-10[out]");
        cmd.add("-y");
        cmd.add(outFile);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "addWatermark result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies both streams into the container chosen by tsPath, turning MP4-style H.264 into
     * start-code form. The video must already be H.264, because nothing is re-encoded.
     */
    public boolean mp42ts(String mp4Path, String tsPath) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(mp4Path);
        cmd.add("-vcodec");
        cmd.add("copy");
        cmd.add("-acodec");
        cmd.add("copy");
        cmd.add("-vbsf");
        cmd.add("h264_mp4toannexb");
        cmd.add("-y");
        cmd.add(tsPath);

        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "mp42ts result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean ts2mp4(List<String> tsPaths, String outputPath) {
        // A null or empty list returns false without running anything.
        if (tsPaths == null || tsPaths.size() == 0) {
            return false;
        }
        StringBuilder path = new StringBuilder();
        // The paths are joined with "|" and no trailing separator, so ["1.ts","2.ts"] becomes
        // "1.ts|2.ts". With the prefix below this gives "concat:1.ts|2.ts".
        for (int i = 0; i < tsPaths.size(); i++) {
            if (i == (tsPaths.size() - 1)) {
                path.append(tsPaths.get(i));
            } else {
                path.append(tsPaths.get(i));
                path.append("|");
            }
        }
        Log.i(TAG, "ts2mp4 path " + path.toString());
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add("concat:" + path.toString());
        cmd.add("-acodec");
        cmd.add("copy");
        cmd.add("-vcodec");
        cmd.add("copy");
        // The segments carry ADTS AAC, which has to be converted for an MP4 output while the
        // streams are copied.
        cmd.add("-absf");
        cmd.add("aac_adtstoasc");
        cmd.add("-y");
        cmd.add(outputPath);

        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "ts2mp4 result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Merges every file whose absolute path contains ".mp4" in the directory mp4Path. Each one
     * goes through a .ts copy and all are joined into outputPath. File.listFiles gives no
     * guaranteed order, so the files are sorted by path name before joining. An empty path, a
     * non-directory or an empty directory returns false.
     */
    public boolean mergeMP4(String mp4Path, String outputPath) {
        if (TextUtils.isEmpty(mp4Path)) {
            return false;
        }
        File mp4File = new File(mp4Path);
        if (!mp4File.isDirectory()) {
            return false;
        }
        // listFiles returns null if the directory cannot be read. That case and an empty folder
        // both end the method with false.
        File[] files = mp4File.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        Arrays.sort(files);
        long mergeMp4Time = System.currentTimeMillis();
        List<String> tsPaths = new ArrayList<>();
        // The files are listed before any conversion, so the .ts files written into the same
        // folder by mp42ts are not picked up in this pass.
        for (File file : files) {
            String mp4Path1 = file.getAbsolutePath();
            if (mp4Path1.contains(".mp4")) {
                Log.i(TAG, "mergeMP4 file.length() " + file.length());
                // Zero-length MP4 files are deleted and skipped, so one empty clip does not break
                // the join.
                if (file.length() == 0){
                    file.delete();
                    continue;
                }
                // String.replace changes every ".mp4" in the path, so "/clips/a.mp4" maps to
                // "/clips/a.ts" next to its source.
                String tsPath = file.getAbsolutePath().replace(".mp4", ".ts");
                boolean result = mp42ts(mp4Path1, tsPath);
                // A clip that fails conversion is logged and left out, and the rest are still
                // joined. If none convert, ts2mp4 gets an empty list and the method returns false.
                if (result) {
                    tsPaths.add(tsPath);
                } else {
                    Log.i(TAG, "mp42ts false mp4Path " + mp4Path1 + " tsPath " + tsPath);
                }
            }
        }
        boolean result = ts2mp4(tsPaths, outputPath);
        Log.i(TAG, "mergeMP4 result " + result + " cost " + (System.currentTimeMillis() - mergeMp4Time));
        return result;
    }

    /**
     * width and height are placed in the filter string as given. For example, "640" and "360"
     * build "scale=640:360", and the video is re-encoded at that size.
     */
    public boolean scale(String inputPath, String outputPath, String width, String height) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(inputPath);
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-vf");
        cmd.add("scale=" + width + ":" + height);
        cmd.add("-y");
        cmd.add(outputPath);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "scale result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * transpose=2 rotates the picture 90° counterclockwise, which swaps its sides: a 1280x720
     * input comes out 720x1280. The video is re-encoded.
     */
    public boolean transpose(String inputPath, String outputPath) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(inputPath);
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-vf");
        cmd.add("transpose=2");
        cmd.add("-y");
        cmd.add(outputPath);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "transpose result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like mergeVideo, but the vstack filter stacks the two videos top and bottom into one
     * picture.
     */
    public boolean mergeVideoVertical(String firstVideo, String sdVideo, String outFile){
        // vstack needs both inputs to have the same width, and the output height is the sum of
        // their heights. The encoding options match mergeVideo.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(firstVideo);
        cmd.add("-i");
        cmd.add(sdVideo);
        cmd.add("-filter_complex");
        cmd.add("vstack");
        cmd.add("-c:v");
        cmd.add("libx264");
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-vsync");
        cmd.add("2");
        cmd.add("-y");
        cmd.add(outFile);

        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "mergeVideoVertical result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No codec options are given, so the output format and encoder follow the extension of the
     * second path, and the audio is re-encoded.
     */
    public boolean splitMP3(String mp3, String aac) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(mp3);
        cmd.add("-y");
        cmd.add(aac);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "splitMP3 result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean cutMP3(String aacSource, String outFile, String startTime, String durationTime) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(aacSource);
        // -ss and -t come after -i here, so they apply to the output. The input is read from its
        // start and packets before startTime are dropped, while the audio is still copied.
        cmd.add("-ss");
        cmd.add(startTime);
        cmd.add("-t");
        cmd.add(durationTime);
        cmd.add("-acodec");
        cmd.add("copy");
        cmd.add("-y");
        cmd.add(outFile);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "cutMP3 result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The video is copied while the second input's audio is encoded to AAC. -strict experimental
     * allows the encoder to run in builds where it is marked experimental.
     */
    public boolean mergeMP32MP4(String mp4Source, String mp3Source, String outFile) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(mp4Source);
        cmd.add("-i");
        cmd.add(mp3Source);
        cmd.add("-c:v");
        cmd.add("copy");
        cmd.add("-c:a");
        cmd.add("aac");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add("-y");
        cmd.add(outFile);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "mergeMP32MP4 result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean cutMP4(String mp4Source, String outFile, String startTime, String durationTime) {
        ArrayList<String> cmd = new ArrayList<>();
        // Both time options sit before -i and so apply to the input. Both streams are copied,
        // which means the cut starts near startTime on a point the copy can begin from rather than
        // at an exact frame.
        cmd.add("-ss");
        cmd.add(startTime);
        cmd.add("-t");
        cmd.add(durationTime);
        cmd.add("-i");
        cmd.add(mp4Source);
        cmd.add("-vcodec");
        cmd.add("copy");
        cmd.add("-acodec");
        cmd.add("copy");
        cmd.add("-y");
        cmd.add(outFile);
        String[] cmds = new String[cmd.size()];
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = cmd.get(i);
        }
        long mergeVideoTime = System.currentTimeMillis();
        int videoEditor = executeVideoEditor(cmd.toArray(cmds));
        Log.i(TAG, "cutMP3 result " + videoEditor + " cost " + (System.currentTimeMillis() - mergeVideoTime));
        if (videoEditor == 0) {
            return true;
        } else {
            return false;
        }
    }

}
