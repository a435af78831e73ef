/*
 * Supplies the image picker library with image loading, progress dialogs and a styled UI by
 * implementing IPickerPresenter. The picker calls displayImage for each image it shows,
 * showProgressDialog while loading or cropping, the intercept hooks before item clicks, cancel,
 * completion and camera use, and getUiConfig to build its screens. Every intercept returns false,
 * so the picker always runs its own handling, and tip and overMaxCountTip are empty, so no message
 * appears for those events. getUiConfig restyles the library's WX title bar, bottom bar and folder
 * item and swaps in custom item, preview and crop controller views.
 */
package com.t4f.aics.imageselector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.service.ai.R;
import com.ypx.imagepicker.adapter.PickerItemAdapter;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.selectconfig.BaseSelectConfig;
import com.ypx.imagepicker.data.ICameraExecutor;
import com.ypx.imagepicker.data.IReloadExecutor;
import com.ypx.imagepicker.data.ProgressSceneEnum;
import com.ypx.imagepicker.presenter.IPickerPresenter;
import com.ypx.imagepicker.views.PickerUiConfig;
import com.ypx.imagepicker.views.PickerUiProvider;
import com.ypx.imagepicker.views.base.PickerControllerView;
import com.ypx.imagepicker.views.base.PickerFolderItemView;
import com.ypx.imagepicker.views.base.PickerItemView;
import com.ypx.imagepicker.views.base.PreviewControllerView;
import com.ypx.imagepicker.views.base.SingleCropControllerView;
import com.ypx.imagepicker.views.wx.WXBottomBar;
import com.ypx.imagepicker.views.wx.WXFolderItemView;
import com.ypx.imagepicker.views.wx.WXTitleBar;

import java.util.ArrayList;

/**
 * Glide加载图片+配置状态栏
 */
public class CustomImgPickerPresenter implements IPickerPresenter {
    /**
     * 加载图片
     *
     * @param mImg        容器
     * @param item        ImageItem
     * @param size        缩略图尺寸
     * @param isThumbnail 是否为缩略图
     */
    @Override
    public void displayImage(View mImg, ImageItem item, int size, boolean isThumbnail) {
        // Prefers the item's content Uri and falls back to its file path when the Uri is null;
        // Glide accepts either as a load source.
        Context context = mImg.getContext();
        Object loadImg = item.getUri() != null ? item.getUri() : item.path;
        // Thumbnails ask for RGB_565 (2 bytes per pixel instead of 4) and are sized to size by
        // size, e.g. 200 gives a 200x200 request. Full images keep ARGB_8888 at their original
        // size. mImg must be an ImageView, or the cast throws ClassCastException.
        Glide.with(context)
                .load(loadImg)
                .apply(new RequestOptions().format(isThumbnail ?
                        DecodeFormat.PREFER_RGB_565 :
                        DecodeFormat.PREFER_ARGB_8888))
                .override(isThumbnail ? size : Target.SIZE_ORIGINAL)
                .into((ImageView) mImg);
    }

    /**
     * 提示弹窗
     *
     * @param context 上下文
     * @param msg     提示内容
     */
    @Override
    public void tip(Context context, String msg) {
    }

    /**
     * 展示动画对话框
     *
     * @param activity activity
     * @param scene    进度场景
     * @return DialogInterface
     */
    @Override
    public DialogInterface showProgressDialog(Activity activity, ProgressSceneEnum scene) {
        // Returned as a DialogInterface so the caller can dismiss it. Only the crop scene gets the
        // cropping text; every other scene shows the loading text.
        return ProgressDialog.show(activity, null,
                scene == ProgressSceneEnum.crop ? "正在剪裁..." : "正在加载...");
    }

    /**
     * 超过选择最大数量提示
     *
     * @param activity 上下文
     * @param maxCount 最大数量
     */
    @Override
    public void overMaxCountTip(Context activity, int maxCount) {
    }

    /**
     * 拦截点击照片事件，开发者可以根据config的选择模式设置处理
     *
     * @param context context
     * @return 拦截成功返回true
     */
    @Override
    public boolean interceptItemClick(Activity context,
                                      ImageItem item,
                                      ArrayList<ImageItem> allImgItems,
                                      ArrayList<ImageItem> selectedItems,
                                      BaseSelectConfig selectorConfig,
                                      PickerItemAdapter adapter,
                                      boolean isAddSelectList, IReloadExecutor reloadExecutor) {
        // false leaves every item click to the picker's own handling.
        return false;
    }

    /**
     * 拦截取消事件
     *
     * @param activity activity
     * @return 拦截成功返回true
     */
    @Override
    public boolean interceptPickerCancel(Activity activity, ArrayList<ImageItem> selectImageList) {
        // false lets the picker cancel normally.
        return false;
    }

    /**
     * 是否拦截当前确认事件
     *
     * @param selectImageList 已选项
     * @return 拦截成功返回true
     */
    @Override
    public boolean interceptPickerCompleteClick(Activity context, ArrayList<ImageItem> selectImageList,
                                                BaseSelectConfig config) {
        // false lets the picker complete the selection normally.
        return false;
    }

    /**
     * 是否拦截拍照事件
     *
     * @param executor 拍摄
     * @return 拦截成功返回true
     */
    @Override
    public boolean interceptCameraClick(Activity activity, ICameraExecutor executor) {
        // false lets the picker open the camera itself.
        return false;
    }

    /**
     * 获取主题与UI
     *
     * @param context context
     * @return PickerUiConfig
     */
    @Override
    public PickerUiConfig getUiConfig(Context context) {
        // A new config is built on every call, so nothing is shared between picker sessions.
        PickerUiConfig uiConfig = new PickerUiConfig();
        uiConfig.setShowStatusBar(true);
        uiConfig.setThemeColor(Color.parseColor("#859D7B"));
        uiConfig.setStatusBarColor(Color.parseColor("#F5F5F5"));
        uiConfig.setPickerBackgroundColor(Color.WHITE);
        uiConfig.setFolderListOpenDirection(1);
        uiConfig.setFolderListOpenMaxMargin(0);
        // Each override either returns a custom view or adjusts the base provider's view. The
        // casts assume the base provider returns the WX classes; any other type makes them throw
        // ClassCastException.
        uiConfig.setPickerUiProvider(new PickerUiProvider() {
            @Override
            public PickerControllerView getTitleBar(Context context) {
                // The title is fixed, the arrow is hidden and folder toggling is off, so the
                // folder list cannot be opened from the title bar. The complete button gets new
                // text, no background and two text colours.
                WXTitleBar titleBar = (WXTitleBar) super.getTitleBar(context);
                titleBar.setCompleteText("下一步");
                titleBar.setCompleteBackground(null, null);
                titleBar.setCompleteTextColor(Color.parseColor("#859D7B"), Color.parseColor("#50859D7B"));
                titleBar.centerTitle();
                titleBar.setTitle(context.getString(R.string.t4f_aics_available_pictures));
                titleBar.setShowArrow(false);
                titleBar.setCanToggleFolderList(false);
                titleBar.setBackIconID(R.mipmap.t4f_aics_back);
                titleBar.setBackText(ResourceUtil.getString(context, "t4f_aics_back"));
                return titleBar;
            }

            @Override
            public PickerItemView getItemView(Context context) {
                // Grid cells use CustomPickerItem instead of the base item view.
                return new CustomPickerItem(context);
            }

            @Override
            public PickerControllerView getBottomBar(Context context) {
                // The preview button is relabelled with the send string and given a custom
                // background drawable.
                WXBottomBar bottomBar = (WXBottomBar) super.getBottomBar(context);
                bottomBar.setPreviewText(ResourceUtil.getString(context, "t4f_aics_send"));
                bottomBar.setPreviewBtnBackground(R.drawable.t4f_aics_send_btn_style);
                return bottomBar;
            }

            @Override
            public PreviewControllerView getPreviewControllerView(Context context) {
                // Preview screen controls come from CustomPreviewControllerView.
                return new CustomPreviewControllerView(context);
            }

            @Override
            public SingleCropControllerView getSingleCropControllerView(Context context) {
                // Single-image crop controls come from CustomCropControllerView.
                return new CustomCropControllerView(context);
            }

            @Override
            public PickerFolderItemView getFolderItemView(Context context) {
                WXFolderItemView folderItemView = (WXFolderItemView) super.getFolderItemView(context);
                // The folder indicator uses the same colour as the theme and the title bar text.
                folderItemView.setIndicatorColor(Color.parseColor("#859D7B"));
                return folderItemView;
            }
        });

        return uiConfig;
    }
}
