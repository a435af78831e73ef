/*
 * Stand-in for the image picker library's multi-pick builder. The settings for the library's own
 * screens are taken and have nothing to change here; pick asks the device's picker for a multiple choice of content of the
 * given mime types, keeps at most maxCount of what comes back, and hands an ImageItem of each (a
 * file path; content is copied into the cache first) to onImagePickComplete. A cancel is reported
 * through onPickFailed.
 */
package com.ypx.imagepicker.builder;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;
import com.ypx.imagepicker.presenter.IPickerPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MultiPickerBuilder {
    private int maxCount = 9;
    private Set<MimeType> mimeTypes = MimeType.ofAll();

    /**
     * @param presenter styles the library's own screens and loads their images; the device's
     *                  picker needs neither
     */
    public MultiPickerBuilder(IPickerPresenter presenter) {
    }

    public MultiPickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public MultiPickerBuilder mimeTypes(Set<MimeType> mimeTypes) {
        this.mimeTypes = new HashSet<>(mimeTypes);
        return this;
    }

    // The settings below are for the library's own picker screens, which the stand-in doesn't have.

    public MultiPickerBuilder setLanguageInGame(String language) {
        return this;
    }

    public MultiPickerBuilder setColumnCount(int columnCount) {
        return this;
    }

    public MultiPickerBuilder setLandscapeOrientation(boolean landscape) {
        return this;
    }

    public MultiPickerBuilder setOriginal(boolean original) {
        return this;
    }

    public MultiPickerBuilder setSelectMode(int selectMode) {
        return this;
    }

    public MultiPickerBuilder setDefaultOriginal(boolean defaultOriginal) {
        return this;
    }

    public MultiPickerBuilder setPreviewVideo(boolean previewVideo) {
        return this;
    }

    public MultiPickerBuilder showCamera(boolean showCamera) {
        return this;
    }

    public MultiPickerBuilder showCameraOnlyInAllMediaSet(boolean cameraOnlyInAllMediaSet) {
        return this;
    }

    public MultiPickerBuilder setPreview(boolean preview) {
        return this;
    }

    public MultiPickerBuilder setVideoSinglePick(boolean videoSinglePick) {
        return this;
    }

    public MultiPickerBuilder setSinglePickWithAutoComplete(boolean singlePickWithAutoComplete) {
        return this;
    }

    public MultiPickerBuilder setSinglePickImageOrVideoType(boolean singlePickImageOrVideoType) {
        return this;
    }

    public MultiPickerBuilder setSingleCropCutNeedTop(boolean singleCropCutNeedTop) {
        return this;
    }

    /**
     * @param activity a ComponentActivity, whose result registry gets the device picker's answer
     */
    @SuppressWarnings("unchecked")
    public void pick(Activity activity, OnImagePickCompleteListener2 listener) {
        List<String> types = new ArrayList<>();
        for (MimeType type : mimeTypes) {
            types.add(type.getMimeTypeName());
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        // A plain Activity that is not a ComponentActivity fails here with a ClassCastException,
        // while the library's own pick starts its picker screen from any Activity.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "imagepicker." + UUID.randomUUID(), new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    launcher[0].unregister();
                    deliver(activity, result, listener);
                });
        launcher[0].launch(intent);
    }

    private void deliver(Activity activity, ActivityResult result, OnImagePickCompleteListener2 listener) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            listener.onPickFailed(PickerError.CANCEL);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<ImageItem> items = new ArrayList<>();
        try {
            // ACTION_GET_CONTENT takes no limit on how many items are chosen, so anything past
            // maxCount is dropped here without a tip.
            for (Uri uri : uris.subList(0, Math.min(maxCount, uris.size()))) {
                items.add(toItem(activity, uri));
            }
        } catch (IOException e) {
            listener.onPickFailed(PickerError.OTHER);
            return;
        }
        listener.onImagePickComplete(items);
    }

    private static ImageItem toItem(Activity activity, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new ImageItem(uri.getPath(), uri, MimeType.ofFileName(uri.getPath()));
        }
        String mimeType = activity.getContentResolver().getType(uri);
        String name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "picked";
        File copy = new File(new File(activity.getCacheDir(), "picked/" + UUID.randomUUID()), name);
        copy.getParentFile().mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new ImageItem(copy.getPath(), uri, mimeType);
    }
}
