/*
 * Lets the user choose the background image for the one-line category. The list comes from
 * AodDrawables: entry 0 opens a gallery picker, entry 1 is the default, and file-backed entries
 * carry a URL. A picked image under external storage is copied into the image cache dir before it
 * becomes the background, and its path is stored as the style's URI. A long press deletes a
 * file-backed entry, and clip saves a cropped bitmap and stores its path.
 */
package com.xiaomi.misubscreenui.light.aod.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.AodSettingsActivity;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableData;
import com.xiaomi.misubscreenui.light.aod.util.FileUtils;
import com.xiaomi.misubscreenui.light.aod.util.Utils;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.ClipZoomImageView;
import com.xiaomi.misubscreenui.light.aod.widget.ImageSelectView;
import com.xiaomi.misubscreenui.utils.BitmapUtils;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageFragment extends BaseFragment {
    private ImageSelectView mBackgroundSelectView;
    /**
     * This points to the same object as mStyleInfo, cast so the URI accessors can be used.
     */
    private OnelineCategoryInfo mOnelineCategoryInfo;
    public static final int GALLERY_REQUEST_CODE = 1;
    /**
     * The same list instance is cleared and refilled by initData and clip, and is handed to the
     * select view each time.
     */
    private List<DrawableData> drawableDataList = new ArrayList<>();

    public ImageFragment(AodContainerView clockContainer, Context context) {
        super(clockContainer);
        mSize = CategoryConstants.LARGE;
        mCategory = CategoryConstants.CATEGORY_ONELINE;
        generateStyleInfo(context);
        mOnelineCategoryInfo = (OnelineCategoryInfo) mStyleInfo;
    }

    @Override
    protected void initData() {
        drawableDataList.clear();
        drawableDataList.addAll(AodDrawables.getDrawableListByCateName());
        // This class's own lookup returns -1 on no match and does not translate legacy names,
        // unlike the base version, which returns 0.
        int bgSelectId = findDrawableIndexByName(drawableDataList, mStyleInfo.getClockBgName());

        // if bg name is empty or do not find bg name, then display the default image
        if (TextUtils.isEmpty(mStyleInfo.getClockBgName()) || bgSelectId == -1) {
            // If a stored name of "foo" is not in the list, the index is -1, so entry 1 is applied
            // through onBackgroundSelect and highlighted instead. Entry 0 is the picker entry and
            // is never chosen here.
            onBackgroundSelect(1, drawableDataList.get(1));
            bgSelectId = 1;
        }
        mBackgroundSelectView.setDrawableData(drawableDataList);
        mBackgroundSelectView.setItemSelected(bgSelectId);
        mBackgroundSelectView.smoothScrollToPosition(mBackgroundSelectView.getSelection());
    }

    /**
     * This does nothing unless a custom image URI is set. The cropped bitmap is saved based on the
     * current URI, the returned path becomes the new URI, and the list is reloaded with entry 1
     * selected. The preview is not redrawn here.
     */
    public void clip(ClipZoomImageView clipImage) {
        String uriStr = mOnelineCategoryInfo.getUriString();
        if (!TextUtils.isEmpty(uriStr)) {
            Bitmap bitmap = clipImage.createNewPhoto();
            String cropPath = BitmapUtils.saveBitmapFile(bitmap, uriStr);
            mOnelineCategoryInfo.setUriString(cropPath);
            drawableDataList.clear();
            drawableDataList.addAll(AodDrawables.getDrawableListByCateName());
            mBackgroundSelectView.setDrawableData(drawableDataList);
            mBackgroundSelectView.setItemSelected(1);
            mBackgroundSelectView.smoothScrollToPosition(mBackgroundSelectView.getSelection());
        }
    }

    @Override
    protected void initView(View view) {
        mBackgroundSelectView = view.findViewById(R.id.bg_select_view);
        mBackgroundSelectView.setOnItemClickListener(this::onBackgroundSelect);
        mBackgroundSelectView.setOnItemLongClickListener(this::onItemLongClickListener);
    }

    private void onBackgroundSelect(int position, DrawableData data) {
        // Position 0 launches the gallery pick instead of applying a background.
        if (position == 0) {
            selectPicture();
        } else {
            // apply only when the background resource changes or a custom image is set
            if (mStyleInfo.getClockBgResID() != data.mResId
                    || mOnelineCategoryInfo.isUriNotEmpty()) {
                // An entry without a URL is a built-in resource, so any custom URI is cleared. A
                // file-backed entry makes its path the URI.
                if (TextUtils.isEmpty(data.getUrl())) {
                    mOnelineCategoryInfo.setUriString(null);
                } else {
                    mOnelineCategoryInfo.setUriString(data.getUrl());
                }
                // The cast assumes the host is AodSettingsActivity. The activity's clip and zoom
                // parameters are reset so an earlier crop is not reused for the new image.
                AodSettingsActivity activity = (AodSettingsActivity) this.getActivity();
                if (activity != null) {
                    activity.resetClipZoomImageParas();
                }
                mStyleInfo.setClockBgName(data.mName);
                updateStyleInfoForPreview();
            }
        }
    }

    /**
     * Only entries backed by a file can be removed. When the delete succeeds the URI is cleared if
     * it pointed at that file, the list reloaded, and then the style is applied.
     */
    private void onItemLongClickListener(int position, DrawableData data) {
        // Entries without a URL are built-in, so a long press on them does nothing.
        if (!TextUtils.isEmpty(data.getUrl())) {
            File photoFile = new File(data.getUrl());
            if (photoFile.exists() && photoFile.delete()) {
                // The URI is cleared only when the deleted file was the current background.
                if (data.getUrl().equals(mOnelineCategoryInfo.getUriString())) {
                    mOnelineCategoryInfo.setUriString(null);
                }
                // need to update the data
                initData();

                // The style is applied through the host activity after the list has been rebuilt
                // without the deleted entry.
                AodSettingsActivity activity = (AodSettingsActivity) this.getActivity();
                if (activity != null) {
                    activity.applyStyle();
                }
            }
        }
    }

    /**
     * This returns the index of the first match, or -1 when the list is null or no name matches.
     */
    private int findDrawableIndexByName(List<DrawableData> list, String name) {
        if (list == null) {
            return -1;
        }
        int len = list.size();
        int index = -1;
        for (int i = 0; i < len; i++) {
            DrawableData data = list.get(i);
            if (data.mName.equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used in selectPicture.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the returned intent is used without a null check.
            Uri imageUri = data.getData();
            // The picked URI is resolved to a filesystem path, which is then passed through
            // FileUtils.getVideoThumbnail to get the path used from here on.
            String filePath = FileUtils.getVideoThumbnail(Utils.getRealPathFromUri(mContext, imageUri), mContext);
            File file = new File(filePath);
            if (file.exists()) {
                // A file under external storage is copied into the image cache dir. For example,
                // a.jpg becomes <cache>/baked_file_a.jpg, it is copied only if that file is
                // absent, and the name and path then refer to the copy.
                if (filePath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    try {
                        String croppedPath = OnelineCategoryInfo.getImageCacheDir(getContext()) + File.separator + "baked_file_" + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                        File croppedFile = new File(croppedPath);
                        if (!croppedFile.exists()) {
                            FileUtils.copy(filePath, croppedPath);
                        }
                        mStyleInfo.setClockBgName(croppedFile.getName());
                        filePath = croppedPath;
                    } catch (IOException e) {
                        // If the copy fails, filePath stays the original path and the background
                        // name is left unchanged.
                        e.printStackTrace();
                    }
                } else {
                    // A file outside external storage is used in place, named after the file
                    // itself.
                    mStyleInfo.setClockBgName(file.getName());
                }
            }
            AodSettingsActivity activity = (AodSettingsActivity) getActivity();
            if (activity != null) {
                activity.resetClipZoomImageParas();
            }
            // The edit hint is shown only for stored counts 0, 1 and 2; once the count reaches 3
            // it stops appearing.
            int count = SharedPreferenceUtils.getEditPicCount(mContext.getApplicationContext());
            if (count < 3) {
                Toast.makeText(mContext, getString(R.string.subscreen_could_edit_pic), Toast.LENGTH_LONG).show();
                SharedPreferenceUtils.setEditPicCount(mContext.getApplicationContext(), count + 1);
            }
            // The URI is set even when the file does not exist, in which case the background name
            // is left unchanged.
            mOnelineCategoryInfo.setUriString(filePath);
            updateStyleInfoForPreview();
            // initData runs after the preview update, so the list includes the new file and its
            // selection follows the new background name.
            initData();
        }
    }

    private void selectPicture() {
        // The pick intent is limited to one gallery package and to images in external media
        // storage. Its result comes back to onActivityResult with request code 101.
        Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
        albumIntent.setPackage("com.miui.gallery");
        albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(albumIntent, 101);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragement_image;
    }

}
