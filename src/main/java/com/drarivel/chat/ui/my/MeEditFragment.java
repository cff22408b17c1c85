/*
 * Shows the current user's nickname and avatar, lets the user replace the avatar from the gallery
 * or the camera, and opens the nickname editor. A new avatar passes through a chain of activity
 * results: a gallery pick (1111) or a camera capture (1112) leads to the crop activity (1113). The
 * crop output is then previewed, uploaded by BitmapUploader and saved to the profile with
 * UserApi.updateUser. The path and URI fields carry file locations from one step to the next, so
 * each step depends on the step before having set them. onResume reloads the shown info every time
 * the screen returns.
 */
package com.drarivel.chat.ui.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.s3.BitmapUploader;
import com.drarivel.chat.ui.BaseContainerFragment;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.chat.module.sayhi.AvatarLoader;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.thread.ThreadUtils;
import com.drarivel.video.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class MeEditFragment extends BaseContainerFragment implements View.OnClickListener {

    private View rootView;
    private ImageView backIcon;
    private View avatarItem;
    private View nicknameItem;
    private SimpleDraweeView avatarImage;
    private TextView nameText;
    private UserInfo user;
    private AvatarLoader imageLoader;
    private String mediaDir;
    /**
     * Set by openCamera before the capture starts, and read back when the 1112 result arrives so
     * the photo can be cropped.
     */
    private Uri cameraUri; //记录点击拍照按钮获取到的Uri
    /**
     * file: URI of the crop output. The crop intent writes to it, and its permissions are revoked
     * once the 1113 result is handled.
     */
    private Uri cropUri; // 裁剪图片的Uri
    /**
     * Static, so every instance of this fragment shares it. createOriImageFile fills it, and the
     * 1112 result uses it to scan the captured photo.
     */
    private static String oriImagePath; //拍照图片原始地址
    /**
     * Static and filled by createCropImageFile. The 1113 result reads it to scan, preview and
     * upload the cropped image.
     */
    private static String cropImagePath; //裁剪之后的图片地址


    public MeEditFragment() {
        mediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mms";
        imageLoader = new AvatarLoader(DisplayUtils.dpToPx(40), DisplayUtils.dpToPx(40));
    }

    /**
     * Shows the loading indicator and uploads under the "/avatar/" prefix. A failed upload
     * dismisses the indicator and shows an error toast. A successful upload passes only the
     * full-size URL to saveAvatarUrl, which dismisses the indicator when its own request ends, so
     * the indicator stays up across both network steps.
     */
    private void uploadAvatar(Bitmap bitmap) {
        showLoading();
        BitmapUploader bitmapUploader = new BitmapUploader(bitmap, "/avatar/");
        bitmapUploader.setListener(new BitmapUploader.UploadListener() {
            @Override
            public void onUploadFailed() {
                dismissLoading();
                showToastRes(R.string.meet_upload_header_image_error);
            }

            @Override
            public void onUploadSucceeded(String avatar, String thumb) {

                saveAvatarUrl(avatar);
            }
        });
        bitmapUploader.start();
    }

    //加载本地文件
    private void showLocalPreview(SimpleDraweeView view, String filePath) {
        // Uses the view's laid-out size as the target, so the view must already be measured when
        // the crop result arrives.
        final int reqWidth = view.getWidth();
        final int reqHeight = view.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds: it fills outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        // Integer division, then the smaller of the two ratios. A 1200x900 image for a 120x120
        // view gives scaleX 10 and scaleY 7, so inSampleSize is 7. BitmapFactory rounds that down
        // to a power of two, and any value of 1 or less decodes at full size.
        final int scaleX = width / reqWidth;
        final int scaleY = height / reqHeight;
        final int scale = Math.min(scaleX, scaleY);

        Bitmap bitmap = null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;

        bitmap = BitmapFactory.decodeFile(filePath, options);
        // The on-screen avatar is loaded from the file path by the image loader. The decoded
        // bitmap is used only for the upload.
        imageLoader.load(view, "file://" + filePath);
        uploadAvatar(bitmap);
    }

    /**
     * Only the first updateUser argument carries a value here; the nickname screen fills only the
     * second. A successful body with a result replaces the stored user while keeping its tokens,
     * then shows a toast and closes the screen. A null body, a reported failure or a missing
     * result goes to onFailure, which shows the error toast. Both callbacks stop early once the
     * fragment is unavailable.
     */
    private void saveAvatarUrl(final String url) {
        UserApi userApi = RetrofitClient.createService(UserApi.class);
        Call<GenericResponse<UserInfo>> call = userApi.updateUser(url, "");
        call.enqueue(new retrofit2.Callback<GenericResponse<UserInfo>>() {
            @Override
            public void onResponse(retrofit2.Call<GenericResponse<UserInfo>> call, retrofit2.Response<GenericResponse<UserInfo>> response) {
                if (isUnavailable()) {
                    return;
                }

                dismissLoading();

                GenericResponse<UserInfo> body = response.body();
                if (body != null && body.isSuccess() && body.result != null) {
                    UserSession.saveUserKeepingTokens(body.result, false);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastRes(R.string.meet_upload_header_image_success);
                            startDefaultAnim();
                        }
                    });
                    return;
                }
                onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(retrofit2.Call<GenericResponse<UserInfo>> call, Throwable t) {
                if (isUnavailable()) {
                    return;
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showToastRes(R.string.meet_upload_header_image_error);
                    }
                });
            }
        });
    }

    /**
     * Broadcasts the file to the media scanner so gallery apps can see it. A null path, as before
     * any capture or crop, is ignored.
     */
    private void scanMediaFile(String filePath) {
        if (filePath == null)
            return;

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        container.sendBroadcast(scanIntent);
    }


    /**
     * 判断摄像头权限
     */
    private void ensureCameraPermission() {
        // If the permission is already held, the camera opens at once. Otherwise the request uses
        // code 18, and onRequestPermissionsResult opens the camera when that code comes back
        // granted.
        if (ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, 18);
        }
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        Intent intent = new Intent();

        // Before KitKat the GET_CONTENT picker is used; from KitKat on, OPEN_DOCUMENT uses the
        // document picker. Either way the result comes back with code 1111.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.setType("image/*");

        startActivityForResult(intent, 1111);
    }

    /**
     * 检测相机
     */
    private boolean hasCameraApp() {
        PackageManager packageManager = container.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY limits the query to activities that accept this implicit capture
        // intent, so an empty list means no app could handle the capture.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void showUserInfo() {
        user = UserSession.getCurrentUser();
        if (user != null) {
            nameText.setText(user.getNickName());
            // A sex value of 1 selects the female placeholder, and any other value the male one.
            int resId = (user.sex == 1 ? R.drawable.meet_default_header_icon_female
                    : R.drawable.meet_default_header_icon_male);
            GenericDraweeHierarchy hierarchy = avatarImage.getHierarchy();
            hierarchy.setPlaceholderImage(resId);

            String avatar = user.getAvatar();
            // An avatar ending in this path is not loaded, so the placeholder stays visible.
            if (avatar != null && !avatar.endsWith("meet/avatar/tou.png")) {
                imageLoader.load(avatarImage, avatar);
            }
        }
    }


    //本地相机拍照图片友好命名
    private void openCamera() {
        if (!hasCameraApp()) {
            showToastRes(R.string.meet_no_useable_camera);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File outImageFileOri = null;
        try {
            outImageFileOri = createOriImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the file cannot be created, the stack trace is printed and no capture starts.
        if (outImageFileOri != null) {
            // Below N a plain file: URI is passed. From N on, the URI comes from FileProvider,
            // whose authority (the package name plus ".provider") must match a provider declared
            // in the manifest.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                cameraUri = Uri.fromFile(outImageFileOri);

            } else {
                // 从N开始通过FileProvider获取文件的URI
                cameraUri = FileProvider.getUriForFile(container,
                        getActivity().getPackageName() + ".provider", outImageFileOri);
            }
            // These flags let the camera app write the photo into the URI this app owns.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            startActivityForResult(intent, 1112);

            Log.i(MeEditFragment.TAG, "openCamera_imgPathOri:" + oriImagePath);
            Log.i(MeEditFragment.TAG, "openCamera_imgUriOri:" + cameraUri.toString());
        }
    }

    /**
     * 获取裁剪图片文件
     */
    private File createCropImageFile() throws IOException {
        File outImageDir = null;
        File outImageFile = null;
        // 创建一个文件名称
        String imageFileName = "HomePic_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Cropped outputs go to an app-specific pictures folder named CropPicture, which is
        // created on first use.
        outImageDir = new File(container.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/CropPicture");
        if (!outImageDir.exists()) {
            outImageDir.mkdirs();
        }
        // createTempFile adds random characters after the prefix, so two files started in the same
        // second still get different names.
        outImageFile = File.createTempFile(imageFileName, /* prefix */
                ".jpg" /* suffix */, outImageDir /* directory */);
        cropImagePath = outImageFile.getAbsolutePath();
        return outImageFile;
    }

    /**
     * 获取原始图片文件
     */
    private File createOriImageFile() throws IOException {

        File outImageDirOri = null;
        File outImageFileOri = null;

        // 创建一个文件名称
        String imageFileName = "HomePic_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Captured originals go to a separate OriPicture folder, apart from the cropped outputs.
        outImageDirOri = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture");
        if (!outImageDirOri.exists()) {
            outImageDirOri.mkdirs();
        }

        /**
         * 返回在该目录中创建的一个空的、新的空文件，
         * 使用给定的前缀和后缀字符串生成其名称以保证其唯一性
         */
        outImageFileOri = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                outImageDirOri /* directory */
        );
        oriImagePath = outImageFileOri.getAbsolutePath();

        return outImageFileOri;
    }


    /**
     * 添加储存和相机权限
     */
    private void requestCameraPermissions() {
        // Called from onCreateView, so this check runs every time the view is created. If the
        // camera permission is already granted, nothing happens. If a rationale is due, only a
        // toast is shown. Otherwise the camera and both storage permissions are requested together
        // under code 0x44.
        int PERMISSION_REQUEST_CODE = 0x44;
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(container, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 检测是否需要显示理由说明
            if (ActivityCompat.shouldShowRequestPermissionRationale(container, Manifest.permission.CAMERA)) {
                showToastRes(R.string.meet_camera_permission_refuse);
            } else {
                // 请求权限
                ActivityCompat.requestPermissions(container, perms, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * 裁剪图片
     */
    public void cropPhoto(Uri uri) {
        // Asks for a 150x150 result written into a new file rather than returned in the intent,
        // and the result comes back with code 1113. If the crop file cannot be created, nothing
        // starts.
        Intent intent = new Intent("com.android.camera.action.CROP");
        File outImageFileCropRaw = null;
        try {
            outImageFileCropRaw = createCropImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (outImageFileCropRaw != null) {
            cropUri = Uri.fromFile(outImageFileCropRaw);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", true);
            //华为机型使用特殊的裁剪比例
            if (Build.MANUFACTURER.equals("HUAWEI")) {
                intent.putExtra("aspectX", 9998);
                intent.putExtra("aspectY", 9999);
            } else {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1113);

            Log.i(MeEditFragment.TAG, "cropPhoto_imgPathCrop:" + cropImagePath);
            Log.i(MeEditFragment.TAG, "cropPhoto_imgUriCrop:" + cropUri.toString());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result ends the chain here without any message.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1111:{
                Uri imgUriSel = null;

                // A gallery result with no data intent skips cropping.
                if (data != null) {
                    imgUriSel = data.getData();
                    //裁剪所选图片
                    cropPhoto(imgUriSel);

                    Log.i(MeEditFragment.TAG, "openGalleryResult_imgUriSel:" + imgUriSel);
                }

                break;
            }

            case 1112: {
                // The camera result carries no data, because the photo is already in the file
                // behind cameraUri. That URI is passed on to be cropped.
                scanMediaFile(oriImagePath); //通知图库更新

                //拍照裁剪
                cropPhoto(cameraUri);
                break;
            }

            case 1113:{
                scanMediaFile(cropImagePath); //通知图库更新

                // Both shows the cropped file and starts its upload.
                showLocalPreview(avatarImage, cropImagePath);

                /**
                 * 撤销裁剪输出文件对应Uri的读写授权
                 */
                container.revokeUriPermission(cropUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);



                break;
            }

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == backIcon) {
            startDefaultAnim();
        } else if (v == avatarItem) {
            // The dialog is 80% of the screen width, centered, with 60% dimming and two clickable
            // views. Any click runs its action first and then dismisses the dialog.
            CherryDialog.Builder builder = new CherryDialog.Builder(getActivity());
            builder.setLayoutRes(R.layout.meet_dialog_select_change_photo_type);
            builder.setWidthRatio(0.8f);
            builder.setGravity(Gravity.CENTER);
            builder.setDimAmount(0.6f);
            builder.setCancelable(true);
            builder.setClickViewIds(R.id.take_photo, R.id.choose_album);
            builder.setOnButtonClickListener(new CherryDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(DialogViewHolder holder, View view,
                                          CherryDialog dialog) {
                    switch (view.getId()) {
                        case R.id.choose_album: // 从相册选择
                            openGallery();
                            break;
                        case R.id.take_photo: // 拍照
                            ensureCameraPermission();
                            break;
                    }
                    dialog.dismiss();
                }
            });
            builder.build().show();
        } else if (v == nicknameItem) {
            // The nickname editor opens in a new container activity. onResume reloads the name
            // when the user comes back.
            MEContainerCherryActivity.startFragment(getActivity(), NickNameEditFragment.class, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meet_my_edit_fragment, container, false);
        backIcon = rootView.findViewById(R.id.back_icon);
        avatarItem = rootView.findViewById(R.id.avatar);
        nicknameItem = rootView.findViewById(R.id.nickname);
        avatarImage = rootView.findViewById(R.id.user_icon);
        nameText = rootView.findViewById(R.id.user_name);

        backIcon.setOnClickListener(this);
        avatarItem.setOnClickListener(this);
        nicknameItem.setOnClickListener(this);

        requestCameraPermissions();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes match the ones used by ensureCameraPermission (18) and
        // requestCameraPermissions (0x44).
        final int PERMISSION_REQUEST_CAMERA = 18;
        final int PERMISSION_REQUEST_CODE = 0x44;

        if (requestCode == PERMISSION_REQUEST_CAMERA) { //request camera
            // Only the first result is checked, because the code-18 request asks for a single
            // permission.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showToastRes(R.string.meet_refuse_camera_permission);
            }

        } else if (requestCode == PERMISSION_REQUEST_CODE) { //request camera
            if (grantResults.length > 0) {
                int firstResult = grantResults[0];
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloading here, rather than once in onCreateView, shows a nickname saved on the editor
        // screen as soon as that screen closes.
        showUserInfo();

    }

}
