/*
 * Drives a document-capture camera screen in one of three modes chosen by the "UseCamera" extra:
 * "文件签名" and "证件照" each take a single shot and finish, while a null extra shows a horizontal
 * chooser of paper types. In chooser mode, clicking an adapter item stores cameraTakeState and the
 * start button hides the chooser. Before each shot, initParams sets the CameraView mask and a
 * fresh cache output path. Photos from the shutter or the gallery append to saveMorePathList; for
 * two-sided types, takeMorePhoto and taskTwo advance photoNum so a second mask is set before the
 * list goes to ScanCredentialEditActivity. Lifecycle callbacks start and stop the camera and a
 * pulsing start-button animation.
 */
package com.baidu.camera.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.camera.ui.CameraTakeState;
import com.baidu.camera.ui.KnowCasePopupWindow;
import com.baidu.camera.ui.PaperTestFunctionDialog;
import com.baidu.camera.ui.adapt.PapersAdapt;
import com.baidu.camera.ui.crop.ItemTestFunctionView;
import com.baidu.camera.ui.util.DataProvider;
import com.ixravo.processingdoc.bean.CredentialEnum;
import com.ixravo.processingdoc.ui.activity.ScanCredentialEditActivity;
import com.hjq.permissions.XXPermissions;
import com.ixravo.processingdoc.R;
import com.telnolin.myutils.utils.SPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * onClick dispatches the back, start, camera-switch and hint views by id; the flash, shutter and
 * album buttons use the listener fields below instead.
 */
@SuppressLint("NonConstantResourceId")
public class MCameraActivity extends AppCompatActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
   /**
    * Built with the no-argument constructor while the activity is created, so it posts to the main
    * looper; the capture callback uses it to touch views.
    */
   private final Handler handler = new Handler();
   /**
    * Compared against moduleType in the capture and gallery callbacks; these must hold the same
    * text as the literals onCreate checks so the modes agree.
    */
   private final String fileQingMing = "文件签名";
   private final String identificationPhoto = "证件照";
   /**
    * Starts as the back camera, is set to front in the "证件照" setup, and later tracks whatever
    * changeCameraLocation returns.
    */
   private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
   /**
    * Null means chooser mode; any non-null value makes a shutter capture finish the activity
    * instead of opening the editor.
    */
   private String moduleType = null;
   /**
    * Keys accepted by initParams, each mapped there to one integer for CameraView.setMaskType;
    * MASK_TYPE_Null matches none of the cases and so gets the default mask.
    */
   public final static String CONTENT_TYPE_BANK_CARD = "bankCard";
   public final static String CONTENT_TYPE_GENERAL = "general";
   public final static String CONTENT_TYPE_ID_CARD_BACK = "IDCardBack";
   public final static String CONTENT_TYPE_ID_CARD_FRONT = "IDCardFront";
   public final static String CONTENT_TYPE_PASSPORT = "passport";
   public final static String CONTENT_TYPE_STANDARD = "STANDARD";
   public final static String MASK_TYPE_SMALL = "SMALL";
   public final static String MASK_TYPE_XSZ = "MASK_TYPE_XSZ";
   public final static String MASK_TYPE_Identification = "Identification";
   public final static String MASK_TYPE_XSZ_X2 = "MASK_TYPE_XSZ_X2";
   public final static String MASK_TYPE_Null = "null";
   /**
    * Values of the "localLoad" extra read in onCreate. NULL_CODE (60) is the fallback when the
    * extra is absent, and SFZ_CODE has no case of its own there, so it takes the default branch.
    */
   public final static int XSZ_CODE = 2;
   public final static int JSZ_CODE = 1;
   public final static int YHK_CODE = 3;
   public final static int SFZ_CODE = 4;
   public final static int TYP_CODE = 5;
   public final static int YZZ_CODE = 6;
   public final static int NULL_CODE = 60;
   private ViewGroup bottomLayout;
   private CameraView cameraView;
   private ImageView contentImg;
   private ImageView lightButton;
   private ImageView albumButton;
   private RecyclerView zhengJianChoiceRv;

   /**
    * Registered with the camera control in onCreate.
    */
   private final PermissionCallback permissionCallback = new PermissionCallback() {
      @Override
      public boolean onRequestPermission() {
         ActivityCompat.requestPermissions(MCameraActivity.this,
                 new String[]{Manifest.permission.CAMERA},
                 PERMISSIONS_REQUEST_CAMERA);
         // Returning false after asking the system for the camera permission. The grant result
         // arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST_CAMERA.
         return false;
      }
   };

   private KnowCasePopupWindow menuWindow;

   /**
    * Set only when the "证件扫描" preference key is missing, that is on the first visit; it gates the
    * demo dialog, and the dialog's second callback clears it.
    */
   private boolean firstInto = false;
   @Override
   public void onGlobalLayout() {
      startMarkPapers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      initBtnAnim();
      Log.d("myLog","加载动画");
   }


   /**
    * Builds the animation only once; both onGlobalLayout and every onResume call this, and the
    * null check stops each call from replacing the running instance.
    */
   private void initBtnAnim() {
      if (scanAnim != null) {
         return;
      }
      // Scales from 1.0 to 1.2 around the button centre; with 500 ms per pass and REVERSE mode,
      // one grow-and-shrink pulse takes 1000 ms and repeats until onPause cancels it.
      scanAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
      scanAnim.setDuration(500);
      scanAnim.setInterpolator(new LinearInterpolator()); //变化率恒定
      scanAnim.setRepeatMode(Animation.REVERSE);
      scanAnim.setRepeatCount(Animation.INFINITE);
      // Renders the button into a hardware layer so the repeated scaling redraws from that layer.
      startMarkPapers.setLayerType(View.LAYER_TYPE_HARDWARE, null);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.bd_ocr_activity_camera2);
      zhengJianChoiceRv = findViewById(R.id.zheng_jian_choice_rv);
      bottomLayout = findViewById(R.id.bottom_layout);
      contentImg = findViewById(R.id.show_img);
      startMarkPapers = findViewById(R.id.start_mark_papers);
      startMarkPapers.setOnClickListener(this);
      cameraView = findViewById(R.id.camera_view);
      lightButton = findViewById(R.id.light_button);
      lightButton.setOnClickListener(lightButtonOnClickListener);
      ImageView takePhotoButton = findViewById(R.id.take_photo_button);
      albumButton = findViewById(R.id.album_button);
      albumButton.setOnClickListener(albumButtonOnClickListener);
      takePhotoButton.setOnClickListener(takeButtonOnClickListener);
      findViewById(R.id.camera_back).setOnClickListener(this);
      // Must be read before initCamera, because the flag passed there is true only for "证件照".
      moduleType = getIntent().getStringExtra("UseCamera");
      // A missing extra is NULL_CODE, treated the same as "no preselected document".
      // In that case the chooser stays visible and the first-run demo may show.
      int localLoad = getIntent().getIntExtra("localLoad", NULL_CODE);
      cameraView.initCamera(moduleType !=null && moduleType.equals("证件照"));
      cameraView.getCameraControl().setPermissionCallback(permissionCallback);
      // Applies the current orientation at start; onConfigurationChanged repeats this on each
      // rotation.
      setOrientation(getResources().getConfiguration());

      // Handed to PapersAdapt and also scrolled to; it stays 1 unless a recognised localLoad code
      // changes it.
      int scrollPosition = 1;
      if(moduleType != null){
         if(moduleType.equals("文件签名")){
            initQiaMingUi();
         }else if( moduleType.equals("证件照")){
            initIdentificationUi();
         }
         // A fixed mode bypasses the chooser, so the bottom controls are shown at once.
         bottomBthUiChange(false);
      }else{
         if(localLoad != NULL_CODE){
            // Example: localLoad 3 (YHK_CODE) gives scrollPosition 2, and 5 or 6 give 3. A value
            // of 4 (SFZ_CODE), or any other code, falls to the default: position 1 and possibly
            // the demo.
            switch (localLoad) {
               case JSZ_CODE:
                  scrollPosition = 6;
                  break;

               case XSZ_CODE:
                  scrollPosition = 7;

                  break;
               case YHK_CODE:
                  scrollPosition = 2;

                  break;

               case TYP_CODE:
               case YZZ_CODE:
                  scrollPosition = 3;

                  break;

               default:
                  showDemoOnFirstVisit();
                  scrollPosition = 1;
                  break;

            }
            // A preselected document hides the bottom controls until the start button is tapped,
            // which shows them again.
            bottomBthUiChange(true);
         }else{
            showDemoOnFirstVisit();
         }
         // Chooser mode starts with the default mask, because the "null" string matches no case in
         // initParams and gives 66, and with a first output path.
         initParams(MASK_TYPE_Null);
      }

      PapersAdapt papersAdapt = new PapersAdapt(this, DataProvider.getPapersItemList(), scrollPosition);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
      zhengJianChoiceRv.setLayoutManager(layoutManager);
      zhengJianChoiceRv.setAdapter(papersAdapt);
      zhengJianChoiceRv.scrollToPosition(scrollPosition);
      // Picking a paper shows its sample image and content_frame. While that frame is visible the
      // shutter and album buttons refuse to act, so the user must press the start button next.
      papersAdapt.setOnItemListener((item, position) -> {
         contentImg.setImageResource(item.getImageContentId());
         findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
         cameraTakeState = item.getPapersType();
      });
   }
   /**
    * The pulsing start button; tapping it hides the chooser and sets the first mask for the
    * selected cameraTakeState.
    */
   private Button startMarkPapers;

   /**
    * True hides the bottom layout and false shows it.
    */
   private void bottomBthUiChange(boolean hide) {
         bottomLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
   }

   /**
    * Both are rebuilt by every initParams call; the shutter is given outputFile while the callback
    * records outputPath, so the two must name the same file.
    */
   private File outputFile;
   private String outputPath;
   /**
    * Stores the preference key on the first visit so later visits skip the dialog; when the key
    * already exists, firstInto stays false.
    */
   private void showDemoOnFirstVisit(){
      SPUtil instance = SPUtil.Companion.getInstance();
      if(!instance.exists("证件扫描")){
         firstInto = true;
         instance.putBoolean("证件扫描",true);
      }
      if(firstInto){
        // The first callback swaps the live picture container for the demo container and gives it
        // the same saveMorePathList instance that goToImageCutActivity sends on. It also stops the
        // camera and the button animation while the demo runs.
        new PaperTestFunctionDialog(this,() -> {
           ItemTestFunctionView take_test_picture_container = findViewById(R.id.take_test_picture_container);
           take_test_picture_container.setVisibility(View.VISIBLE);
           findViewById(R.id.take_picture_container).setVisibility(View.GONE);
           take_test_picture_container.setSaveMorePathList(saveMorePathList);
           take_test_picture_container.setOnEndCallBack(new ItemTestFunctionView.EndCallBack() {
              @Override
              public void successCallBack() {
                 goToImageCutActivity();
              }
              @Override
              public void endCallBack() {
              }
              @Override
              public void startCallBack() {
              }
           });
           if (cameraView != null) {
              cameraView.stop();
              startMarkPapers.clearAnimation();
              Log.d("myLog","演示功能，清理资源");
           }
           return null;
        }, () -> {
              firstInto = false;
           return null;
        }).show();
      }
   }

   /**
    * Signature mode: no chooser, no sample frame, no album button, and the small mask (661).
    */
   private void initQiaMingUi() {
      zhengJianChoiceRv.setVisibility(View.GONE);
      findViewById(R.id.content_frame).setVisibility(View.GONE);
      albumButton.setVisibility(View.GONE);
      initParams(MASK_TYPE_SMALL);
   }

   /**
    * Identification mode: front camera, flash hidden, switch and hint views shown and wired to
    * onClick, chooser hidden, and mask 6.
    */
   private void initIdentificationUi() {
          cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
      lightButton.setVisibility(View.INVISIBLE);
      View changeFrontBackCamera = findViewById(R.id.change_front_back_camera);
      View takePictureInformTv = findViewById(R.id.take_picture_inform_tv);
      changeFrontBackCamera.setVisibility(View.VISIBLE);
      takePictureInformTv.setVisibility(View.VISIBLE);
      takePictureInformTv.setOnClickListener(this);
      changeFrontBackCamera.setOnClickListener(this);
      zhengJianChoiceRv.setVisibility(View.GONE);
      findViewById(R.id.content_frame).setVisibility(View.GONE);
      initParams(MASK_TYPE_Identification);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stops the camera and ends the pulse whenever the screen leaves the foreground; onResume
      // restarts both.
      if (cameraView != null) {
         cameraView.stop();
      }
      if (scanAnim != null) {
         scanAnim.cancel();
         startMarkPapers.clearAnimation();
      }
   }


   private Animation scanAnim;
   @Override
   protected void onResume() {
      super.onResume();
      // Runs before the null check so that the first resume, which may come before any layout
      // pass, still has an animation to start.
      initBtnAnim();
      if (cameraView != null) {
         cameraView.start();
      }
      if (scanAnim != null) {
         scanAnim.start();
         startMarkPapers.startAnimation(scanAnim);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // doClear cancels the shared auto-focus timer.
      doClear();
   }

   /**
    * Each call also picks a new cache file named with the current time, so the path saved for a
    * previous shot is never the target of the next one. For example, initParams(MASK_TYPE_XSZ)
    * sets mask 665 and a fresh path.
    */
   private void initParams(@Nullable String maskType) {
      // 设置配置参数
      outputPath = new File(getCacheDir(), "证件扫描" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
      outputFile = new File(outputPath);
      // A Java switch on a null String throws NullPointerException, so null is first replaced by
      // CONTENT_TYPE_GENERAL, which gives mask 0.
      if (maskType == null) {
         maskType =  CONTENT_TYPE_GENERAL;
      }

      switch (maskType) {
         case CONTENT_TYPE_ID_CARD_FRONT:
            cameraView.setMaskType(1);
            break;
         case CONTENT_TYPE_ID_CARD_BACK:
            cameraView.setMaskType(2);
            break;
         case CONTENT_TYPE_BANK_CARD:
            cameraView.setMaskType(11);
            break;
         case CONTENT_TYPE_PASSPORT:
            cameraView.setMaskType(21);
            break;
         case CONTENT_TYPE_STANDARD:
            cameraView.setMaskType(211);
            break;
         case MASK_TYPE_XSZ:
            cameraView.setMaskType(665);
            break;
         case MASK_TYPE_XSZ_X2:
            cameraView.setMaskType(666);
            break;
         case MASK_TYPE_SMALL:
            cameraView.setMaskType(661);
            break;
         case MASK_TYPE_Identification:
            cameraView.setMaskType(6);
            break;
         case CONTENT_TYPE_GENERAL:
            cameraView.setMaskType(0);
            break;
         // Reached by MASK_TYPE_Null ("null") and any other unknown key, giving mask 66.
         default:
            cameraView.setMaskType(66);
            break;
      }
   }
   /**
    * Sets the icon from the mode the control reports, not from the value just requested.
    */
   private void updateFlashMode() {
      // 1: 闪光灯常亮
      if (cameraView.getCameraControl().getFlashMode() == 1) {
         lightButton.setImageResource(R.drawable.bd_ocr_light_on);
      } else {
         lightButton.setImageResource(R.drawable.bd_ocr_light_off);
      }
   }

   private final View.OnClickListener lightButtonOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // 0: 关闭闪光灯, 1: 闪光灯常亮
         if (cameraView.getCameraControl().getFlashMode() == 0) {
            cameraView.getCameraControl().setFlashMode(1);
         } else {
            cameraView.getCameraControl().setFlashMode(0);
         }
         updateFlashMode();
      }
   };

   /**
    * CredentialEnum.valueOf throws IllegalArgumentException unless cameraTakeState.getType()
    * exactly names a CredentialEnum constant. The activity then finishes, so pressing back in the
    * editor does not return here.
    */
   private void goToImageCutActivity() {
      startActivity(ScanCredentialEditActivity.Companion.getIntent(this,
              saveMorePathList, CredentialEnum.valueOf(cameraTakeState.getType())));
      finish();
   }

   /**
    * These seven states must match the seven two-mask cases in takeMorePhoto and the first case
    * group in onClick. If a state is missing from any of these lists, the second shot is skipped
    * or never completes.
    */
   private boolean isTwoSided() {
      return cameraTakeState == CameraTakeState.IDCord ||
              cameraTakeState == CameraTakeState.HuZhao
              || cameraTakeState == CameraTakeState.JiaShiZ ||
              cameraTakeState == CameraTakeState.HuKouBen ||
              cameraTakeState == CameraTakeState.IDCordAndYingHk ||
              cameraTakeState == CameraTakeState.XinShiZX2 || cameraTakeState == CameraTakeState.XinShiZ;
   }

   private final View.OnClickListener takeButtonOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // A visible sample frame means the start button has not been pressed since a paper was
         // picked, so no capture run has been set up.
         if (findViewById(R.id.content_frame).getVisibility() == View.VISIBLE) {
            Toast.makeText(MCameraActivity.this, "请选择A4纸并点击立即制作", Toast.LENGTH_SHORT).show();
            return;
         }
         // Without all-files access, the tap opens the system settings screen instead of
         // capturing, and the shutter must be tapped again afterwards.
         if (!XXPermissions.isGranted(MCameraActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
         } else {
            cameraView.takePicture(outputFile, takePictureCallback);
         }
      }
   };
   /**
    * Falls back to the URI's own path when the query fails or gives no row with a DATA column.
    * Otherwise the DATA column of the first row is returned.
    */
   private String getRealPathFromURI(Uri contentUri) {
      Cursor cursor = null;
      try {
         cursor = getContentResolver().query(contentUri, null, null, null, null);
      } catch (Throwable throwable) {
         throwable.printStackTrace();
      }
      if (cursor == null) {
         return contentUri.getPath();
      } else {
         int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
         String path = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : contentUri.getPath();
         cursor.close();
         return path;
      }
   }


   private final View.OnClickListener albumButtonOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         //这里进入的是安卓自带相册的Activity
         if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This tap only requests read access under PERMISSIONS_EXTERNAL_STORAGE.
            // onRequestPermissionsResult acts only on the camera code, so the picker opens on a
            // later tap.
            ActivityCompat.requestPermissions(MCameraActivity.this,new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSIONS_EXTERNAL_STORAGE);
         } else {
            if(findViewById(R.id.content_frame).getVisibility() == View.VISIBLE){
               Toast.makeText(MCameraActivity.this,"请选择A4纸并点击立即制作",Toast.LENGTH_SHORT).show();
               return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The chosen image returns through onActivityResult under REQUEST_CODE_PICK_IMAGE.
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
         }
      }
   };
   /**
    * Set only by the chooser's item listener; it drives the mask choice, the one-or-two-shot
    * decision and the enum sent to the editor.
    */
   private CameraTakeState cameraTakeState;
   // 拍照监听器
   private final CameraView.OnTakePictureCallback takePictureCallback = new CameraView.OnTakePictureCallback() {
      @Override
      public void onPictureTaken(Bitmap bitmap) {
         // 回到主线程更新 UI
         handler.post(() -> {
            // In a fixed mode the shot ends the activity: only "文件签名" returns result code 666 with
            // the path under "FilePathKey", while "证件照" just shows a toast.
            if (moduleType !=  null) {
               Intent intent = new Intent();
               intent.putExtra("FilePathKey", outputPath);
               if (moduleType.equals(identificationPhoto)) {
                  Toast.makeText(MCameraActivity.this, moduleType + ",代码已注释", Toast.LENGTH_SHORT).show();
               } else if (moduleType.equals(fileQingMing)) {
                  setResult(666, intent);
               }
               finish();
               return;
            }
            // Example for IDCord: the first shot adds path one, and taskTwo (photoNum 1) switches
            // to the back mask and returns false, so the callback returns. The second shot adds
            // path two; photoNum 2 hits the default branch, resets to 0 and returns true, so the
            // editor opens with both paths.
            saveMorePathList.add(outputPath);
            // Single-shot states skip takeMorePhoto and open the editor after one photo.
            if(isTwoSided()){
               if(!takeMorePhoto()){
                  return;
               }
            }
            goToImageCutActivity();
         });
      }
   };

   @Override
   public void onConfigurationChanged(@NonNull Configuration config) {
      super.onConfigurationChanged(config);
      // 相机页面自适应横竖屏
      setOrientation(config);
   }
   /**
    * Example: landscape with ROTATION_270 fails the 0-or-90 test and gives 270; portrait always
    * gives 0.
    */
   private void setOrientation(Configuration config) {
      int angle = 0;
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      switch (config.orientation) {
         case Configuration.ORIENTATION_PORTRAIT:
            angle = 0;
            break;
         case Configuration.ORIENTATION_LANDSCAPE:
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
               angle = 90;
            } else {
               angle = 270;
            }
            break;
         default:
            cameraView.setOrientation(0);
            angle = 0;
            break;
      }
      cameraView.setOrientation(angle);
   }
   private static final int REQUEST_CODE_PICK_IMAGE = 100;
   /**
    * Cleared only by startMarkPaper, so starting a new run drops the paths from an earlier one.
    */
   private final List<String> saveMorePathList = new ArrayList<>();
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);

      if (requestCode == REQUEST_CODE_PICK_IMAGE) {
         if (resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            // A gallery image then follows the same path list and two-sided logic as a shutter
            // photo, except that "证件照" mode only shows a toast and finishes.
            outputPath = getRealPathFromURI(uri);
            if (moduleType !=  null) {
               if (moduleType.equals(identificationPhoto)) {
                  Toast.makeText(this, moduleType + ",代码已注释", Toast.LENGTH_SHORT).show();
                  finish();
                  return;
               }
            }
            saveMorePathList.add(outputPath);
            if(isTwoSided()){
               if(!takeMorePhoto()){
                  return;
               }
            }
            goToImageCutActivity();
         } else {
            // 用户点击取消按钮，需要重新启动相机
            cameraView.getCameraControl().resume();
         }
      }
   }


   private static final int PERMISSIONS_REQUEST_CAMERA = 800;
   private static final int PERMISSIONS_EXTERNAL_STORAGE = 801;
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
  int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // A cancelled request delivers an empty grantResults array, which is handled like a denial
      // (toast and finish); a grant makes the control re-check its permission.
      if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
         if (grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraView.getCameraControl().refreshPermission();
         } else {
            Toast.makeText(this,
                    getString(R.string.camera_permission_required),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
         }
      }
   }

   private void doClear() {
      CameraThreadPool.cancelAutoFocusTimer();
   }

   /**
    * Back has three outcomes: a fixed mode finishes, the chooser screen (content_frame visible)
    * finishes, and mid-capture it returns to the chooser with the default mask and a new path.
    * photoNum and saveMorePathList are left as they are; startMarkPaper resets them on the next
    * start.
    */
   private void backActivity() {
      if (moduleType != null) {
         finish();
         return;
      }
      ViewGroup contentFrame = findViewById(R.id.content_frame);
      if (contentFrame.getVisibility() == View.VISIBLE) {
         finish();
      } else {
         bottomBthUiChange(true);
         findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
         zhengJianChoiceRv.setVisibility(View.VISIBLE);
         initParams(MASK_TYPE_Null);
      }
   }

   @Override
   public void onBackPressed() {
      backActivity();
   }

   private int photoNum;
   /**
    * Returns false when cameraTakeState has no two-mask pair, and otherwise whatever taskTwo
    * returns. Each call advances photoNum one step, so it is called once when capture starts and
    * once after each shot.
    */
   private boolean takeMorePhoto(){

      String[] taskStrs = null;
      switch (cameraTakeState){
         case IDCord:
            taskStrs = new String[]{CONTENT_TYPE_ID_CARD_FRONT,CONTENT_TYPE_ID_CARD_BACK};
            break;
         case IDCordAndYingHk:
            taskStrs = new String[]{CONTENT_TYPE_ID_CARD_FRONT,CONTENT_TYPE_BANK_CARD};
            break;
         case HuZhao:
            taskStrs = new String[]{CONTENT_TYPE_PASSPORT,CONTENT_TYPE_BANK_CARD};
            break;
         case JiaShiZ:
         case HuKouBen:
            taskStrs = new String[]{CONTENT_TYPE_STANDARD,CONTENT_TYPE_STANDARD};
            break;
         case XinShiZX2:
            taskStrs = new String[]{MASK_TYPE_XSZ_X2,MASK_TYPE_XSZ_X2};
            break;
         case XinShiZ:
            taskStrs = new String[]{MASK_TYPE_XSZ,MASK_TYPE_XSZ};
            break;

      }
      if(taskStrs == null){
         return false;
      }else{
         return  taskTwo(taskStrs);
      }

   }

   // 依次切换两张照片的遮罩，全部拍完时返回 true
   private boolean taskTwo(String... strings) {
      if(strings.length < 2){
         return false;
      }
      // photoNum counts masks already set: 0 sets the first, 1 sets the second, and 2 means both
      // shots are done, so it resets for the next run and returns true.
      switch (photoNum){
         case 0:
            cameraView.nextTitleText("一");
            initParams(strings[0]);
            break;
         case 1:
            cameraView.nextTitleText("二");
            initParams(strings[1]);
            break;
         default:
            photoNum = 0;
            return true;
      }
      photoNum++;
      return false;
   }



   /**
    * Must run before takeMorePhoto in onClick so that a new run starts at the first mask with an
    * empty path list.
    */
   private void startMarkPaper(){
      findViewById(R.id.content_frame).setVisibility(View.GONE);
      zhengJianChoiceRv.setVisibility(View.GONE);
      saveMorePathList.clear();
      photoNum = 0;
   }


   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.camera_back) {
         backActivity();
      } else if(v.getId() == R.id.start_mark_papers){
         bottomBthUiChange(false);
         startMarkPaper();
         // Only XinShiZ calls setTitleText here, ahead of the nextTitleText call that taskTwo
         // makes for the first mask.
         if(cameraTakeState == CameraTakeState.XinShiZ){
            cameraView.setTitleText("一");
         }

         // The seven two-sided states get their first mask from takeMorePhoto at photoNum 0.
         // IDCordDan and YingHK get one fixed mask each, and any other state gets the general mask
         // 0.
         switch (cameraTakeState){
            case IDCord:
            case IDCordAndYingHk:
            case HuZhao:
            case JiaShiZ:
            case HuKouBen:
            case XinShiZX2:
            case XinShiZ:
               takeMorePhoto();
               break;
            case IDCordDan:
               initParams(CONTENT_TYPE_ID_CARD_FRONT);
               break;
            case YingHK:
               initParams(CONTENT_TYPE_BANK_CARD);
               break;
            default:
               initParams(CONTENT_TYPE_GENERAL);
            break;
         }
      } else if (v.getId() == R.id.change_front_back_camera) {
         // Keeps cameraId matched to the lens that the control switched to.
         cameraId = cameraView.getCameraControl().changeCameraLocation();
      }else if(v.getId() == R.id.take_picture_inform_tv){
         // The popup is created once and reused on later taps.
         if (menuWindow == null) {
            menuWindow = new KnowCasePopupWindow ( getBaseContext(), null);
         }
         // 显示窗口
         menuWindow.showAsDropDown ( v );
      }
   }

}
