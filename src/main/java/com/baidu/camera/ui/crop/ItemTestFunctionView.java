/*
 * Demo screen that adds two sample ID card pictures, front then back, to a list the caller
 * supplies. Each click on the take button, once all-files access is granted, runs one step on
 * CameraThreadPool. The step writes the bundled card image to the cache if it is not already there
 * and appends its path to the list. It then posts back to the UI thread to update the preview and
 * notify the EndCallBack. setSaveMorePathList must be called first, or clicks do nothing.
 */
package com.baidu.camera.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.camera.ui.camera.CameraThreadPool;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.ixravo.processingdoc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ItemTestFunctionView extends LinearLayout {

    private final String step1 = "step1";
    private final String step2 = "step2";
    private final String step3 = "step3";

    /**
     * Moves step1 to step2 to step3 and never goes back; it is advanced on the worker thread and
     * read on the UI thread.
     */
    private String nowStep = step1;

    private ImageView imageView;
    private TextView mTextView;
    private ImageView tsImageView;


    /**
     * Owned by the caller; each completed step appends one path from the worker thread.
     */
    private List<String> saveMorePathList;
    private String idCardSavePath;
    private String idCardSavePath2;


    public ItemTestFunctionView(Context context) {
        super(context);
        initView();
    }

    public ItemTestFunctionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_test_image, this, true);
        imageView = view.findViewById(R.id.id_card_iv);
        mTextView = view.findViewById(R.id.id_card_step_iv);
        tsImageView = view.findViewById(R.id.ts_iv);

        String cacheDir = getContext().getCacheDir().getAbsolutePath();


        // Fixed names in the cache directory, so the files written on an earlier run are found and
        // reused.
        idCardSavePath = cacheDir + "/演示证件(正面).jpg";
        idCardSavePath2 = cacheDir + "/演示证件(背面).jpg";

        // Closes the screen only when the view sits directly in an Activity context.
        findViewById(R.id.camera_return).setOnClickListener(v -> {
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });

        findViewById(R.id.take_test_card_button).setOnClickListener(v -> {
            // Without all-files access, it opens the system settings page and the click does not
            // advance the step.
            if (!XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
                getContext().startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                return;
            }

            nextStep();

        });
    }

    private EndCallBack callBack;

    public void setSaveMorePathList(List<String> savePathList) {
        this.saveMorePathList = savePathList;
    }

    private void nextStep() {
        // No list, or both pictures already added, means the click does nothing, and
        // startCallBack is not fired either.
        if (saveMorePathList == null || nowStep.equals(step3)) {

            return;
        }

        // Fired on the UI thread before the background work starts; endCallBack is fired later
        // from changeUi.
        if (callBack != null) {
            callBack.startCallBack();
        }


        CameraThreadPool.execute(() -> {
            File file;
            int imgId;
            // The step advances before changeUi runs. The first click moves to step2 and writes
            // the front image, the second moves to step3 and writes the back image.
            if (nowStep.equals(step1)) {
                nowStep = step2;
                file = new File(idCardSavePath);
                imgId = R.mipmap.test_idcrad_q;
            } else {
                nowStep = step3;
                file = new File(idCardSavePath2);
                imgId = R.mipmap.test_idcrad_h;
            }

            // Write the demo card image to the cache once, then reuse it.
            if (!file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgId);

                // JPEG at quality 80. If the write fails, the exception is dropped and the path is
                // still added below.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } catch (Exception e) {
                }

                // Recycled right after compress, since the decoded bitmap is only needed for the
                // file.
                bitmap.recycle();
            }

            saveMorePathList.add(file.getAbsolutePath());


            // Views may only be changed on the UI thread, so the update is posted back to it.
            this.post(this::changeUi);
        });
    }

    /**
     * Runs after the step has moved on, so nowStep is step2 or step3 here. After the first click
     * (step2), it shows the back image with "2/2". After the second click (step3), it reports
     * success.
     */
    private void changeUi() {

        if (callBack != null) {
            callBack.endCallBack();
        }


        if (nowStep.equals(step1)) {
            imageView.setImageResource(R.mipmap.test_idcrad_q);
            tsImageView.setImageResource(R.mipmap.click_take_ic1);
            mTextView.setText("1/2");
        }
        if (nowStep.equals(step2)) {
            imageView.setImageResource(R.mipmap.test_idcrad_h);
            tsImageView.setImageResource(R.mipmap.click_take_ic2);
            mTextView.setText("2/2");
        }
        if (nowStep.equals(step3)) {
            if (callBack != null) {
                callBack.successCallBack();
            }
        }
    }

    /**
     * Optional; each callback call checks for null.
     */
    public void setOnEndCallBack(EndCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * startCallBack and endCallBack bracket each step. successCallBack follows endCallBack once
     * both pictures have been added.
     */
    public interface EndCallBack {
        void endCallBack();

        void startCallBack();

        void successCallBack();
    }
}
