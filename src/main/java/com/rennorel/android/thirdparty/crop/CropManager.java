/*
 * Lets the user take or pick a photo, then cuts it and stores it. enterImageCrop shows a two-item
 * dialog, startForResult launches the camera or gallery, and onActivityResult hands the returned
 * image to a single worker thread. On that thread, decode samples the image down, and cropAndSave
 * cuts the largest centred box of mRatioX:mRatioY. It then shrinks the box to fit mMaxWidth by
 * mMaxHeight and writes a JPEG to mSaveFilePath before calling the listener. The setters only
 * store fields, which the worker reads when each crop runs.
 */
package com.rennorel.android.thirdparty.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.rennorel.android.biz.me.ChooseFunctionDialog;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picks an image (camera or album, chosen in a bottom dialog), crops its centre to the set ratio,
 * scales it down to the set maximum size and writes it as JPEG to the save path. The activity
 * must forward onActivityResult here. onCropFile is called on a worker thread.
 */
public class CropManager {

    private static final String TAG = "CropManager";

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on these two.
     */
    public static final int REQUEST_CODE_CAMERA = 0x6301;
    public static final int REQUEST_CODE_ALBUM = 0x6302;

    private final Activity mActivity;
    private int mRatioX = 1;
    private int mRatioY = 1;
    /**
     * Zero, the default, in either bound turns off scaling in cropAndSave and makes decode aim at
     * 2048 pixels.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private String mSaveFilePath;
    private CropListener mCropListener;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public CropManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param ratio "x,y", e.g. "3,4"; anything else keeps the current ratio
     */
    public void setRatio(String ratio) {
        if (TextUtils.isEmpty(ratio)) {
            return;
        }
        // "3,4" sets 3:4. "3:4" splits into one part and "0,4" fails the positive check, so both
        // leave the ratio unchanged; "a,4" throws and is only logged.
        String[] parts = ratio.split(",");
        if (parts.length != 2) {
            return;
        }
        try {
            int x = Integer.parseInt(parts[0].trim());
            int y = Integer.parseInt(parts[1].trim());
            if (x > 0 && y > 0) {
                mRatioX = x;
                mRatioY = y;
            }
        } catch (NumberFormatException e) {
            AliLogManager.loge(TAG, "setRatio " + ratio + " " + e);
        }
    }

    public void setMaxWidthAndHeight(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setSaveFilePath(String saveFilePath) {
        mSaveFilePath = saveFilePath;
    }

    public void setCropListener(CropListener cropListener) {
        mCropListener = cropListener;
    }

    public void enterImageCrop(Context context, FragmentManager fragmentManager) {
        final ChooseFunctionDialog dialog = new ChooseFunctionDialog();
        List<String> items = new ArrayList<>();
        items.add("拍照");
        items.add("从相册选择");
        dialog.setChooseItem(items, new ChooseFunctionDialog.OptionItemListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismissAllowingStateLoss();
                // Item 0 is the camera; any other position opens the gallery.
                if (position == 0) {
                    startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startForResult(intent, REQUEST_CODE_ALBUM);
                }
            }
        });
        dialog.show(fragmentManager, ChooseFunctionDialog.class.getSimpleName());
    }

    /**
     * Neither a missing handler app nor a refused launch reaches the caller; both are logged and
     * shown as a toast.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            AliLogManager.loge(TAG, "startActivityForResult " + e);
            ToastManager.show(mActivity, "无法打开图片");
        }
    }

    /**
     * Handles only this manager's request codes with RESULT_OK; others are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data stop here, before any worker task is queued.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA) {
            // The capture intent gives no output location, so the camera app returns a bitmap in
            // the "data" extra; the Uri is decoded only when that extra is missing.
            final Bitmap bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
            final Uri uri = data.getData();
            // Work runs on the single-thread executor, so several results are processed one at a
            // time in arrival order.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    cropAndSave(bitmap != null ? bitmap : decode(uri));
                }
            });
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            final Uri uri = data.getData();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    cropAndSave(decode(uri));
                }
            });
        }
    }

    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // A bounds-only pass reads the size without allocating pixels. The stream is then
            // reopened, since the first decode has consumed it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Decode at no more than about twice the wanted size to keep memory low.
            int wanted = Math.max(mMaxWidth, mMaxHeight) > 0 ? Math.max(mMaxWidth, mMaxHeight) * 2 : 2048;
            int sample = 1;
            // Doubles the sample while half the current size still reaches wanted. With bounds 600
            // by 800, wanted is 1600, and a 4000x3000 photo gets sample 2 (4000/2=2000 ≥ 1600,
            // 4000/4=1000 < 1600), so it decodes at 2000x1500.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= wanted) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any failure, including a Uri that cannot be opened, returns null, which cropAndSave
            // logs and skips.
            AliLogManager.loge(TAG, "decode " + uri + " " + e);
            return null;
        }
    }

    private void cropAndSave(Bitmap source) {
        // Nothing is written and the listener is not called when decoding failed or no save path
        // was set.
        if (source == null || TextUtils.isEmpty(mSaveFilePath)) {
            AliLogManager.loge(TAG, "cropAndSave nothing to crop");
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // Largest centred rectangle with the wanted ratio.
        int cropWidth = width;
        // Starts from the full width and falls back to the full height. A 2000x1500 image at 3:4
        // needs 2000*4/3=2666 rows, more than 1500, so the box becomes 1125x1500, placed 437
        // pixels from the left.
        int cropHeight = width * mRatioY / mRatioX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * mRatioX / mRatioY;
        }
        // Integer division can make a side 0 for extreme ratios on tiny images; Math.max keeps
        // each side at least 1 for createBitmap.
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
        // Only shrinks, never enlarges, and keeps the ratio. The 1125x1500 box with bounds 600 by
        // 800 scales by min(0.533, 0.533) to 600x800.
        if (mMaxWidth > 0 && mMaxHeight > 0 && (cropped.getWidth() > mMaxWidth || cropped.getHeight() > mMaxHeight)) {
            float scale = Math.min(mMaxWidth / (float) cropped.getWidth(), mMaxHeight / (float) cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        File file = new File(mSaveFilePath);
        File dir = file.getParentFile();
        // Creates missing parent folders so the FileOutputStream can open the path.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "save crop " + mSaveFilePath + " " + e);
            return;
        }
        // Reached only after the write succeeded; a failed write returns above without notifying.
        if (mCropListener != null) {
            mCropListener.onCropFile(mSaveFilePath);
        }
    }

    public interface CropListener {
        void onCropFile(String filePath);
    }
}
