/*
 * Shows a CameraX preview under a row of feature tabs and collects images for the selected
 * feature. Images come from the capture button or from ChoicePhotoActivity, and each one is handed
 * to PictureSourceViewModel. That view model's lastImage LiveData drives the thumbnail, the
 * counter, the view switcher and the automatic hand-off for the two credential tabs. Tapping the
 * image list sends the collected paths to the activity for the current tab and finishes this one.
 * The tab observer keeps currentTab and preTab, so that dismissing the ID-photo size dialog
 * returns to the earlier tab. Camera binding waits for the provider future, and back press asks
 * for confirmation whenever an image exists.
 */
package com.ixravo.processingdoc.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.baidu.camera.ui.camera.MCameraActivity
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.CredentialEnum
import com.ixravo.processingdoc.dialog.ChoiceIdPhotoSizeDialog
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.viewmodel.PictureSourceViewModel
import com.gyf.immersionbar.ImmersionBar
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.choicepic.ChoiceImageInputData
import com.telnolin.myutils.choicepic.MyChoiceImageActivityResultContract
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.view.ViewSingleChoiceHelp

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The layout is passed to the AppCompatActivity constructor, so it is already inflated when the
 * lazy findViewById calls below first run.
 */
class PictureSourceActivity : AppCompatActivity(R.layout.activity_picture_source) {

    /**
     * 所有支持的tab
     */
    enum class Tab(val title: String) {
        scanDoc("文档扫描"),
        takeTranslate("拍照翻译"),
        picToPDF("图片转pdf"),
        picRepair("照片修复"),
        scanIdCard("证件扫描"),
        takeIdCard("证件照"),
        takeGetText("拍照识字"),
        picToWord("图片转word"),
        picToExcel("表格识别"),
        /**
         * more is not mapped to any view in bottomTabChoiceHelp, and its branches in both click
         * handlers do nothing.
         */
        more("更多"),
    }

    /**
     * Created lazily on first use, so the image list survives configuration changes along with the
     * view model.
     */
    private val pictureSourceViewModel by lazy { ViewModelProvider(this).get(PictureSourceViewModel::class.java) }

    /**
     * Preview and capture share the same target resolution and rotation, so the preview matches
     * the framing of the saved photo.
     */
    private val preview by lazy {
        Preview.Builder().setTargetRotation(Surface.ROTATION_0)
            .setTargetResolution(Size(1440,1920))
            .build()
    }
    /**
     * Favors shutter speed over image quality.
     */
    private val imageCapture by lazy {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(Size(1440,1920))
            .setTargetRotation(Surface.ROTATION_0)
            .build()
    }

    /**
     * Assigned only inside the provider-future listener, so configureCamera must not run before
     * initCamera's future completes.
     */
    private lateinit var cameraProvider : ProcessCameraProvider
    /**
     * Stays null until bindToLifecycle succeeds; the torch toggle uses safe calls, so taps made
     * before binding only flip the icon state.
     */
    private var camera : Camera?=null

    /**
     * Read only by configureCamera and not changed anywhere in this class.
     */
    private var lensFacing=CameraSelector.LENS_FACING_BACK

    /**
     * Pairs each tab view with its Tab; the view ids do not follow list order, for example
     * picSouTab1 maps to scanIdCard.
     */
    private val bottomTabChoiceHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                findViewById<LinearLayoutCompat>(R.id.picSouTab2) to Tab.takeGetText,
                findViewById<LinearLayoutCompat>(R.id.picSouTab3) to Tab.takeTranslate,
                findViewById<LinearLayoutCompat>(R.id.picSouTab4) to Tab.picToPDF,
                findViewById<LinearLayoutCompat>(R.id.picSouTab5) to Tab.picRepair,
                findViewById<LinearLayoutCompat>(R.id.picSouTab6) to Tab.scanDoc,
                findViewById<LinearLayoutCompat>(R.id.picSouTab7) to Tab.takeIdCard,
                findViewById<LinearLayoutCompat>(R.id.picSouTab8) to Tab.picToWord,
                findViewById<LinearLayoutCompat>(R.id.picSouTab1) to Tab.scanIdCard,
                findViewById<LinearLayoutCompat>(R.id.picSouTab9) to Tab.picToExcel,
            )
        )
    }

    /**
     * Credential picker; each CredentialEnum supplies the count of images required and the example
     * picture shown below.
     */
    private val scanCardChoiceHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                findViewById<LinearLayoutCompat>(R.id.card1) to CredentialEnum.idCard,
                findViewById<LinearLayoutCompat>(R.id.card2) to CredentialEnum.bankCard,
                findViewById<LinearLayoutCompat>(R.id.card3) to CredentialEnum.businessLicense,
                findViewById<LinearLayoutCompat>(R.id.card4) to CredentialEnum.householdRegistration,
                findViewById<LinearLayoutCompat>(R.id.card5) to CredentialEnum.drivers,
                findViewById<LinearLayoutCompat>(R.id.card6) to CredentialEnum.driving,
                findViewById<LinearLayoutCompat>(R.id.card7) to CredentialEnum.huzhao,
            )
        )
    }

    /**
     * 当前扫描的类型
     */
    private var currentChoiceScanCredential:CredentialEnum=CredentialEnum.idCard

    /**
     * Registered while the activity is being constructed, because registration has to happen
     * before the activity starts; a result with no file is ignored.
     */
    private val choiceImageLauncher: ActivityResultLauncher<ChoiceImageInputData<Unit>> =registerForActivityResult(MyChoiceImageActivityResultContract()){
        val absolutePath = it.file?.absolutePath ?: return@registerForActivityResult
        pictureSourceViewModel.addImage(absolutePath)
    }

    /**
     * Its result is read when a photo arrives on the takeIdCard tab.
     */
    private val choiceIdPhotoSizeDialog:ChoiceIdPhotoSizeDialog by lazy {
        ChoiceIdPhotoSizeDialog(this)
    }

    /**
     * Set in onCreate before the tab observer can run, because LiveData delivers only once the
     * activity is started.
     */
    private lateinit var currentTab: Tab
    /**
     * Fallback tab to return to when the ID-photo tab has no earlier tab to return to.
     */
    private var preTab =Tab.picToWord

    /**
     * Names files by millisecond timestamp inside cacheDir/camera; deleteFile depends on this
     * cacheDir prefix to tell captured photos apart from gallery picks.
     */
    private fun generateImageFile():File{
        val dir = File(cacheDir, "camera")
        if (!dir.exists()){
            dir.mkdirs()
        }
        return File(dir,System.currentTimeMillis().toString()+".jpg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent status bar with light icons over the camera preview.
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()
        // The selected state of the button mirrors the torch state.
        findViewById<ImageView>(R.id.flash_switch).setOnClickListener {
            it.isSelected=!it.isSelected
            camera?.cameraControl?.enableTorch(it.isSelected)
        }

        // The request is asynchronous; initCamera at the end of onCreate runs without waiting for
        // the answer.
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
            ),0)

        bottomTabChoiceHelp.apply {
            // Example: moving from picToPDF to takeIdCard stores picToPDF in preTab and shows the
            // size dialog. Dismissing the dialog selects picToPDF again, and since currentTab is
            // then takeIdCard, preTab is left unchanged.
            currentChoiceItem.observe(this@PictureSourceActivity) {tab->
                if (tab==null){return@observe}
                //证件照tab不作为返回的目标
                preTab = if (currentTab==Tab.takeIdCard){
                    // If preTab is itself takeIdCard, for example when the activity opened on that
                    // tab, return to picToWord instead.
                    if (preTab!=Tab.takeIdCard) preTab else Tab.picToWord
                }else{
                    currentTab
                }
                currentTab=tab
                // ID-card scanning is handled by MCameraActivity, so this activity hands off and
                // closes.
                if (currentTab==Tab.scanIdCard){
                    startActivity(Intent(this@PictureSourceActivity,MCameraActivity::class.java).apply {
                        putExtra("localLoad", MCameraActivity.SFZ_CODE)
                    })
                    finish()
                    return@observe
                }

                // Every other tab hides the example panel and the card row, and shows the image
                // list.
                findViewById<LinearLayoutCompat>(R.id.content_frame).visibility=View.GONE
                findViewById<HorizontalScrollView>(R.id.cardScan).visibility=View.GONE
                findViewById<FrameLayout>(R.id.imageList).visibility=View.VISIBLE
                if (currentTab==Tab.takeIdCard ){
                    //弹出选择证件照大小
                    choiceIdPhotoSizeDialog.show()
                }
            }
            // Any dismissal of the dialog reselects preTab, which runs the observer above again.
            choiceIdPhotoSizeDialog.setOnDismissListener {
                //关闭弹框后回到之前的tab
                setChoiceItem(preTab)
            }
            // A missing extra defaults to scanIdCard, which immediately hands off to
            // MCameraActivity through the observer. Tab.valueOf throws on a name that matches no
            // constant.
            val tab by lazy {
                val tabName by intentExtras<String>(TAB_KEY)
                Tab.valueOf(tabName ?: Tab.scanIdCard.name)
            }
            setChoiceItem(tab)
            currentTab=tab
            // Posted so the view has been laid out. Example: x=900, hs width 1080, view width 200
            // gives 900-540+100 = 460 px of scroll, which centers the tab.
            choiceView?.let { view ->
                view.post {
                    val hs = findViewById<HorizontalScrollView>(R.id.hs)
                    hs.scrollBy((view.x - hs.width/2 + view.width/2).toInt(), 0)
                }
            }
        }
        // Seeds the picker with the default credential before observing it.
        scanCardChoiceHelp.setChoiceItem(currentChoiceScanCredential)
        // Swaps the example picture and shows the example panel only on the scanIdCard tab, and
        // only when the panel is not already visible.
        scanCardChoiceHelp.currentChoiceItem.observe(this@PictureSourceActivity){card->
            if (card==null){return@observe}
            currentChoiceScanCredential=card
            findViewById<ImageView>(R.id.examplePic).setImageResource(card.picContent)
            with(findViewById<LinearLayoutCompat>(R.id.content_frame)){
                if (visibility==View.VISIBLE){
                    return@with
                }
                if (currentTab==Tab.scanIdCard){
                    visibility=View.VISIBLE
                }
            }
        }
        initListener()

        pictureSourceViewModel.lastImage.observe(this){
            // The switcher must show selectorPic exactly when the list is empty. Example: first
            // image added, so false xor true is true and the switcher flips; still empty with
            // selectorPic showing, so true xor true is false and nothing changes.
            if (pictureSourceViewModel.choiceImage.isEmpty().xor(findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView== findViewById<ImageView>(R.id.selectorPic))){
                findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
            //证件扫描选够卡片或拍完证件照时自动跳转到下一步
            run {
                val pic = it ?: return@run
                if (currentTab==Tab.scanIdCard){
                    //需要扫描的卡片够数了，直接调到下一步
                    if (pictureSourceViewModel.choiceImage.size==currentChoiceScanCredential.count){
                        startActivity(ScanCredentialEditActivity.getIntent(this,pictureSourceViewModel.choiceImage,currentChoiceScanCredential))
                        pictureSourceViewModel.cleanImage()
                        finish()
                    }
                    // On scanIdCard the thumbnail update below is skipped.
                    return@observe
                }else if (currentTab==Tab.takeIdCard){
                    //跳转到证件照界面
                    IdCardPhotoActivity.start(pic,choiceIdPhotoSizeDialog.result)
                    // After starting IdCardPhotoActivity with the chosen size, clears the list and
                    // finishes; the thumbnail code below still runs.
                    pictureSourceViewModel.cleanImage()
                    finish()
                }
            }

            // Thumbnail and counter hide when lastImage is null, for example after cleanImage.
            findViewById<ImageView>(R.id.lastImage).visibility = if (it==null){View.GONE}else{View.VISIBLE}
            findViewById<TextView>(R.id.imageCount).visibility=if (it==null){View.GONE}else{View.VISIBLE}
            if (it==null){return@observe}

            Glide.with(findViewById<ImageView>(R.id.lastImage)).load(it).into(findViewById<ImageView>(R.id.lastImage))
            findViewById<TextView>(R.id.imageCount).text=pictureSourceViewModel.choiceImage.size.toString()
        }
        initCamera()
    }

    /**
     * The listener runs on the main thread after the future completes, so get() returns without
     * blocking.
     */
    private fun initCamera() {
        ProcessCameraProvider.getInstance(this).apply {
            addListener({
                cameraProvider = get()

                configureCamera()
            }, ContextCompat.getMainExecutor(this@PictureSourceActivity))

        }
    }

    /**
     * Unbinds everything first so the selector can be rebound; on failure the exception is only
     * logged and camera keeps its earlier value, which is null on the first bind.
     */
    private fun configureCamera() {
        val newCameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        cameraProvider.unbindAll()
        try {
            camera = cameraProvider.bindToLifecycle(this,newCameraSelector, preview, imageCapture)
            // The surface provider is attached after binding so the frames reach the on-screen
            // PreviewView.
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.view_finder).surfaceProvider)
        }catch (e:Exception){
            eLog(e.stackTraceToString())
        }

    }
    private fun initListener() {
        // Closes the example panel shown for credential scanning.
        findViewById<TextView>(R.id.start_make).setOnClickListener{
            findViewById<LinearLayoutCompat>(R.id.content_frame).visibility=View.GONE
        }
        findViewById<ImageView>(R.id.closeTake).setOnClickListener{
            onBackPressed()
        }
        findViewById<ImageView>(R.id.takeImage).setOnClickListener {
            val photoFile = generateImageFile()
            val saveFileOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

            // The executor hands each callback task to an IO coroutine, so the callbacks below run
            // off the main thread.
            imageCapture.takePicture(saveFileOptions,{
                lifecycleScope.launch(Dispatchers.IO) {
                    it.run()
                }
            },object :ImageCapture.OnImageSavedCallback{
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // Switches to the main thread before changing the view model, because its
                    // observers update views.
                    lifecycleScope.launch {
                        pictureSourceViewModel.addImage(photoFile.absolutePath)
                        iLog(Formatter.formatFileSize(this@PictureSourceActivity,photoFile.length()))
                    }
                    // Runs on the IO thread.
                    iLog("照片保存成功:${outputFileResults.savedUri}")
                }

                // The toast is posted back to the main thread for the same reason.
                override fun onError(exception: ImageCaptureException) {
                    lifecycleScope.launch {
                        toast("拍摄失败,${exception.message}")
                    }
                }
            })
        }
        // Multiple picks for most tabs, a single pick for the ID photo, and a limit equal to the
        // credential count for scanIdCard; the results come back through onActivityResult.
        findViewById<ImageView>(R.id.selectorPic).setOnClickListener{
            when(currentTab){
                Tab.scanDoc,Tab.takeTranslate, Tab.takeGetText,Tab.picToWord,Tab.picToExcel,Tab.picToPDF ->{
                    startActivityForResult(ChoicePhotoActivity.startMultipleRadio(this), CHOICE_PIC)
                }
                Tab.picRepair->{
                    startActivityForResult(ChoicePhotoActivity.startMultipleRadio(this), CHOICE_PIC)
                }
                Tab.takeIdCard->{
                    startActivityForResult(ChoicePhotoActivity.startRadio(this), CHOICE_PIC)
                }
                Tab.scanIdCard->{
                    startActivityForResult(ChoicePhotoActivity.startMultipleRadio(this,currentChoiceScanCredential.count), CHOICE_PIC)
                }
                Tab.more->{}
            }
        }
        // Confirm button reuses the image list's click handling.
        findViewById<ImageView>(R.id.ok_pic).setOnClickListener {
            findViewById<FrameLayout>(R.id.imageList).performClick()
        }
        findViewById<FrameLayout>(R.id.imageList).setOnClickListener {
            // Nothing happens while the list is empty; otherwise the chosen target is started and
            // this activity finishes, even for tabs that start nothing.
            if (pictureSourceViewModel.choiceImage.isEmpty()){return@setOnClickListener}
            when(currentTab){
                // Unlike the other targets, the list is not cleared here before finishing.
                Tab.scanDoc->{
                    startActivity(PictureToDocActivity.getFileScanIntent(this,pictureSourceViewModel.choiceImage, ))
                }
                Tab.takeTranslate->{
                    startActivity(TakeTranslateActivity.getIntent(this,pictureSourceViewModel.choiceImage, ))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.picToPDF->{
                    startActivity(PictureToDocActivity.getIntent(this,pictureSourceViewModel.choiceImage, Format.pdf))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.picRepair->{
                    startActivity(PictureToDocActivity.getPicInpaintingIntent(this,pictureSourceViewModel.choiceImage, ))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.scanIdCard->{
                }
                Tab.takeIdCard->{
                }
                Tab.takeGetText->{
                    //拍摄识字
                    startActivity(PictureToDocActivity.getTextRecognizeIntent(this,pictureSourceViewModel.choiceImage))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.picToWord->{
                    //图片转word
                    startActivity(PictureToDocActivity.getIntent(this,pictureSourceViewModel.choiceImage, Format.doc))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.picToExcel->{
                    //表格识别
                    startActivity(PictureToDocActivity.getIntent(this,pictureSourceViewModel.choiceImage, Format.excel))
                    pictureSourceViewModel.cleanImage()
                }
                Tab.more->{}
            }
            finish()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; any result carrying data is read.
        if (requestCode!= CHOICE_PIC|| data==null){return}
        // Each returned path is added on its own, so lastImage observers fire once per path.
        val result = ChoicePhotoActivity.getResult(data)
        result.forEach {
            pictureSourceViewModel.addImage(it)
        }
    }
    override fun onBackPressed() {
        // lastImage is null when nothing has been collected yet.
        if (pictureSourceViewModel.lastImage.value==null){
            //没有照片，直接退回
            super.onBackPressed()
        }else{
            //照片没处理，需要确认操作
            with(stayDialog){
                // The listener is set again on every back press, so it always calls this
                // activity's super implementation.
                findViewById<View>(R.id.continue_run).setOnClickListener {
                    super.onBackPressed()
                    // Deletes captured files while choiceImage still holds their paths.
                    deleteFile()
                    dismiss()
                }
                show()
            }
        }
    }

    /**
     * Relies on the cacheDir prefix given by generateImageFile.
     */
    private fun deleteFile() {
        // 只删除应用自己拍的照片，相册里选的原图不动
        pictureSourceViewModel.choiceImage.filter { it.startsWith(cacheDir.path) }.forEach {
            File(it).delete()
        }
    }

    /**
     * 离开页面提示
     */
    private val stayDialog: Dialog by lazy {
        // The cancel button only closes the dialog and leaves the images in place.
        createDialog(this,R.layout.dialog_back_stay).apply {
            findViewById<View>(R.id.cancel).setOnClickListener {
                dismiss()
            }
        }
    }

    companion object{
        private const val TAB_KEY ="tab_key"
        /**
         * For scanIdCard this opens MCameraActivity directly, without the localLoad extra that the
         * in-activity tab path adds.
         */
        fun getIntent(context: Context,tab:Tab): Intent {
            return if (tab==Tab.scanIdCard){
                Intent(context,MCameraActivity::class.java)
            }else{
                Intent(context,PictureSourceActivity::class.java).apply {
                    putExtra(TAB_KEY,tab.name)
                }
            }
        }

        /**
         * Request code shared by every ChoicePhotoActivity launch and checked in onActivityResult.
         */
        private const val CHOICE_PIC=12
    }



}
