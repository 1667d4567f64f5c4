/*
 * Lets the user pick a document, either from three tabbed file lists fed by FileConvertViewModel
 * or from the system picker, and then handles it in one of three ways chosen by the funType extra:
 * convert it from sourceFormat to targetFormat through the view model, encrypt a pdf with a
 * password, or copy it into DocConvertHelper.path. onCreate builds the tabs and observes the view
 * model's loading, progress, file-info and result LiveData, while initListener attaches click
 * handlers that first check login and membership. The isFreeMode flag is shared between useTryVip
 * and the click handlers: the trial dialog sets it, and a fragment click clears it after one use.
 * When a conversion produces several files, the success dialog zips them into cacheDir before
 * sharing or opening them.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dylanc.longan.intentExtras
import com.dylanc.longan.startActivity
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.norritra.pdf.PDFCreateManage
import com.norritra.sign.AccountExtraInfo
import com.norritra.sign.AccountManager
import com.ixravo.processingdoc.dialog.SetPasswordDialog
import com.ixravo.processingdoc.dialog.TryOneVipDialog
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.ui.fragment.OtherAppFileFragment
import com.ixravo.processingdoc.ui.fragment.QQFileFragment
import com.ixravo.processingdoc.ui.fragment.WeChatFileFragment
import com.ixravo.processingdoc.view.CirclePgBar
import com.ixravo.processingdoc.viewmodel.FileConvertViewModel
import com.ixravo.processingdoc.zip.ZipCompressImpl
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.action.ActionBar
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.utils.getFileName
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件转化
 * 都是统一格式转化为统一格式的.pdf、doc、excel、ppt
 */
class FileConvertActivity : AppCompatActivity(R.layout.activity_file_convert) {
    /**
     * Falls back to doc when FORMAT_KEY is absent, as with startActivityOfPdfInput; Format.valueOf
     * throws if the extra holds a name that is not an enum constant.
     */
    private val sourceFormat by lazy {
        Format.valueOf(intentExtras<String>(FORMAT_KEY).value ?: Format.doc.name)
    }
    /**
     * Only startActivity(source, target) sets TARGET_FORMAT, so the encryption and import launches
     * fall back to doc, which then appears only in the title.
     */
    private val targetFormat by lazy {
        Format.valueOf(
            intentExtras<String>(TARGET_FORMAT).value ?: Format.doc.name
        )
    }
    /**
     * Defaults to 0, which sends every pick to viewModel.convertFile; the values 1 and 2 come only
     * from the companion starters.
     */
    private val funType by intentExtras(FUN_TYPE, 0)

    /**
     * In import mode any pdf, doc, excel or ppt file, whatever sourceFormat says; otherwise the
     * source suffixes. The file list and the picker both check names against these.
     */
    private val sourceSuffixes by lazy {
        if (funType == FUN_PDF_INPUT) { //如果是导入文件的方式
            listOf(Format.pdf, Format.doc, Format.excel, Format.ppt).flatMap { it.suffix }
        } else {
            sourceFormat.suffix
        }
    }

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance outlives
     * configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this)[FileConvertViewModel::class.java] }
    /**
     * The index order (0 other apps, 1 WeChat, 2 QQ) must stay in step with tabRes, tabIcon,
     * tabTextView and the three count observers in onCreate.
     */
    private val fragments by lazy {
        listOf(
            OtherAppFileFragment(),
            WeChatFileFragment(),
            QQFileFragment()
        )
    }

    //TabLayout 资源的文件标题
    private val tabRes by lazy { listOf("应用", "微信", "QQ") }
    private val tabIcon by lazy {
        listOf(
            R.mipmap.ic_doc_to_x_otherapp,
            R.mipmap.ic_doc_to_x_wechat,
            R.mipmap.ic_doc_to_x_qq
        )
    }
    /**
     * Each slot stays null until the mediator callback inflates that tab, which is why the count
     * observers write through safe calls.
     */
    private val tabTextView = arrayOfNulls<TextView>(3)

    // 免VIP试用模式
    private var isFreeMode = false

    /**
     * Created once and reused; every successful result reassigns its message and button listeners
     * before showing it.
     */
    private val convertSuccessDialog by lazy {
        this.createDialog(R.layout.dialog_convert_complete) //转化成功的弹窗
    }

    //非会员且未试用过时弹出试用弹窗，返回是否可以继续使用
    private suspend fun useTryVip(): Boolean = suspendCoroutine { continuation ->
        if (AccountManager.isVip()) {
            continuation.resume(true)
        } else {
            // The trial is offered only while the stored VIP_TRY_COUNT is below 1; the count is
            // increased when the user accepts, so later calls resume with false.
            val currentCount = AccountExtraInfo.getInt(VIP_TRY_COUNT)
            if (currentCount < 1) {
                // The coroutine resumes on dismissal rather than on acceptance, returning whatever
                // isFreeMode holds by then, so closing the dialog without accepting yields false.
                tryOneVipDialog.setOnDismissListener {
                    continuation.resume(isFreeMode)
                }
                tryOneVipDialog.show {
                    AccountExtraInfo.selfAddInt(VIP_TRY_COUNT)
                    isFreeMode = true
                }
            } else {
                continuation.resume(false)
            }
        }
    }
    /**
     * Lazy, so the first call to useTryVip creates it even though it is declared below that
     * function.
     */
    private val tryOneVipDialog by lazy { TryOneVipDialog(this) }
    private val setPasswordDialog by lazy { SetPasswordDialog(this) }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * The click handlers, tab counts and dialog observers all need the views inflated by the
     * layout passed to the constructor, so everything here runs after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ActionBar>(R.id.myActionBar).apply {
            setTitle("${sourceFormat.title}转${targetFormat.title}")
        }
        // Runs in lifecycleScope, so the coroutine is tied to this activity's lifecycle.
        lifecycleScope.launch {
            FileConvertViewModel.start()
        }
        // In import mode the suffixes of all four formats pass, so a pdf is listed even though
        // sourceFormat falls back to doc.
        viewModel.setFilter {
            // This match is case-sensitive, while onActivityResult ignores case.
            sourceSuffixes.any { suffix -> it.name.endsWith(suffix) }
        }
        // The adapter hands out the same instances held in fragments rather than new ones, so
        // initListener's click handlers stay attached.
        findViewById<ViewPager2>(R.id.pdf2WordViewPager).apply {
            adapter = object : FragmentStateAdapter(this@FileConvertActivity) {
                override fun getItemCount() = fragments.size
                override fun createFragment(position: Int) = fragments[position]
            }
        }
        // Each tab gets a custom view whose title TextView is stored by position, so the count
        // observers can later rewrite just the text.
        TabLayoutMediator(
            findViewById(R.id.pdf2WordTabLayout),
            findViewById<ViewPager2>(R.id.pdf2WordViewPager)
        ) { tab, position ->
            val customView = LayoutInflater.from(findViewById<TabLayout>(R.id.pdf2WordTabLayout).context).inflate(
                R.layout.item_tab_pdf2word,
                findViewById(R.id.pdf2WordTabLayout),
                false
            )
            tab.customView = customView
            customView.findViewById<ImageView>(R.id.tabPdfItemIcon)
                .setImageResource(tabIcon[position])
            customView.findViewById<TextView>(R.id.tabPdfItemTitle).let {
                tabTextView[position] = it
                it.text = tabRes[position]
            }
        }.attach()

        // A WeChat list of 5 items shows the WeChat label followed by (5); null data shows (0).
        viewModel.observeWechat(this) { res ->
            tabTextView[1]?.text = "${tabRes[1]}(${res.data?.size ?: 0})"
        }
        viewModel.observeQQ(this) { res ->
            tabTextView[2]?.text = "${tabRes[2]}(${res.data?.size ?: 0})"
        }
        viewModel.observeOther(this) { res ->
            tabTextView[0]?.text = "${tabRes[0]}(${res.data?.size ?: 0})"
        }

        initListener()

        // Null values are ignored. The xor switches only when the wanted state differs from the
        // shown child: true while runConvert is hidden calls showNext, true while it is shown does
        // nothing. With two children, showNext toggles between them.
        viewModel.isLoadingConvert.observe(this) {
            if (it == null)
                return@observe
            val isShowConvert = findViewById<ViewSwitcher>(R.id.loadingViewSwitcher).currentView == findViewById<View>(R.id.runConvert)
            if (it xor isShowConvert) {
                findViewById<ViewSwitcher>(R.id.loadingViewSwitcher).showNext()
            }
        }
        viewModel.convertProgress.observe(this) { progress ->
            iLog("转换进度${progress}")
            // The progress value is scaled by 100 and truncated, so 0.456 becomes 45.
            findViewById<CirclePgBar>(R.id.circlePgBar).setProgress((progress.progress * 100).toInt())
            findViewById<TextView>(R.id.convertResultFile).text = progress.des
            findViewById<TextView>(R.id.convertMsg).text = progress.des
        }
        // The same value is reused as the success message when a conversion yields several files.
        viewModel.convertFileInfo.observe(this) {
            iLog("正在把${it}转换为:${targetFormat.title}")
            findViewById<TextView>(R.id.convertSourceFile).text =
                "将\"${it}\"转换为:${targetFormat.title}"
        }
        // Success with null data is still reported as a failure; one output names that file,
        // several outputs name the source taken from convertFileInfo.
        viewModel.convertResult.observe(this) {
            if (it.isSuccess) {
                val docList = it.data
                if (docList == null) {
                    toast("转换失败")
                    return@observe
                }
                if (docList.size == 1) {
                    convertSuccessDialog.findViewById<TextView>(R.id.convertMessage).text =
                        "${docList.first().name}\n已保存成功"
                } else {
                    convertSuccessDialog.findViewById<TextView>(R.id.convertMessage).text =
                        "${viewModel.convertFileInfo.value}已转换成功"
                }
                // Several outputs are zipped into cacheDir/temp.zip, deleting any earlier copy
                // first; if zipping fails, only the first file is shared. The dialog is dismissed
                // at once while the zip runs in its coroutine.
                val shareFile = convertSuccessDialog.findViewById<View>(R.id.shareFile)
                shareFile.setOnClickListener {
                    if (docList.size <= 1) {
                        MyUtilFileProvider.shareFile(this, docList.first())
                    } else {
                        lifecycleScope.launch {
                            val tempFile = File(cacheDir, "temp.zip")
                            if (tempFile.exists())
                                tempFile.delete()

                            ZipCompressImpl().compress(docList, tempFile.absolutePath, null) {
                                if (it.isSuccess) {
                                    MyUtilFileProvider.shareFile(this@FileConvertActivity, tempFile)
                                } else {
                                    MyUtilFileProvider.shareFile(this@FileConvertActivity, docList.first())
                                }
                            }
                        }
                    }
                    convertSuccessDialog.dismiss()
                }
                val openFile = convertSuccessDialog.findViewById<View>(R.id.openFile)
                openFile.setOnClickListener {
                    if (docList.size <= 1) {
                        MyUtilFileProvider.otherOpenFile(this, docList.first())
                    } else {
                        lifecycleScope.launch {
                            // The zip takes the first output's name up to its first dot, so
                            // report.v2.docx gives report.zip; if zipping fails, only the first
                            // file is opened.
                            val tempFile = File(
                                cacheDir, "${
                                    docList.first().name.substringBefore(".")
                                }.zip"
                            )
                            if (tempFile.exists())
                                tempFile.delete()

                            ZipCompressImpl().compress(docList, tempFile.absolutePath, null) {
                                if (it.isSuccess) {
                                    MyUtilFileProvider.otherOpenFile(this@FileConvertActivity, tempFile)
                                } else {
                                    MyUtilFileProvider.otherOpenFile(this@FileConvertActivity, docList.first())
                                }
                            }
                        }
                    }
                    convertSuccessDialog.dismiss()
                }
                convertSuccessDialog.show()
            } else {
                toast("转换失败,${it.msg}")
            }
        }
    }

    /**
     * Both entry points, a list item and the picker button, check login first and send a
     * logged-out user to LoginActivity.
     */
    private fun initListener() {
        fragments.forEach { fragment ->
            fragment.itemOnClickListener = {
                lifecycleScope.launch {

                    if (AccountManager.user == null) {
                        startActivity(Intent(this@FileConvertActivity, LoginActivity::class.java))
                        toast("请先登录")
                        return@launch
                    }

                    // Suspends until the trial dialog closes, if one is offered; the check below
                    // reads membership and isFreeMode directly.
                    useTryVip()

                    //如果还不是会员，且用户没有选择试用
                    if (!AccountManager.isVip() && !isFreeMode) {
                        startActivity(Intent(this@FileConvertActivity, OpeningMemberActivity::class.java))
                        return@launch
                    }
                    // Cleared here so that one accepted trial covers only this single action.
                    isFreeMode = false

                    lifecycleScope.launch {
                        //1是加密，2是导入
                        if (funType != FUN_PDF_ENCRYPTION && funType != FUN_PDF_INPUT) {
                            viewModel.convertFile(sourceFormat, targetFormat, it.file)
                        } else {
                            // The stream passes to ofPdfTools, which closes it inside its use
                            // blocks once the work runs.
                            val fileInputStream = FileInputStream(it.file)
                            ofPdfTools(fileInputStream, it.file.name)
                        }
                    }
                }
            }
        }

        // The picker path checks login and membership but does not offer the trial, so isFreeMode
        // is true here only if an earlier trial has not yet been used.
        findViewById<View>(R.id.choiceFile).setOnClickListener {


            lifecycleScope.launch {

                if (AccountManager.user == null) {
                    startActivity(Intent(this@FileConvertActivity, LoginActivity::class.java))
                    toast("请先登录")
                    return@launch
                }

                if (!AccountManager.isVip() && !isFreeMode) {
                    startActivity(Intent(this@FileConvertActivity, OpeningMemberActivity::class.java))
                    return@launch
                }

                // CATEGORY_OPENABLE asks for URIs that contentResolver can open as streams. Only
                // pdf narrows the MIME type; the other formats allow any application type, so the
                // suffix check in onActivityResult does the real filtering.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                when (sourceFormat) {
                    Format.doc -> {
                        intent.type = "application/*"
                    }
                    Format.pdf -> {
                        intent.type = "application/pdf"
                    }
                    Format.excel -> {
                        intent.type = "application/*"
                    }
                    Format.ppt -> {
                        intent.type = "application/*"
                    }
                    else -> {}
                }
                // The result comes back in onActivityResult under CHOICE_FILE_CODE.
                startActivityForResult(intent, CHOICE_FILE_CODE)
            }
        }
    }

    /**
     * Takes ownership of inputStream; baseName drops any directory part, so a/b/x.pdf becomes
     * x.pdf.
     */
    fun ofPdfTools(inputStream: InputStream, fileName: String) {
        val baseName = File(fileName).name
        when (funType) {
            // Writes the output into DocConvertHelper.path using the encryption prefix plus
            // baseName. Unlike import, the target is not passed through getNotExistFile.
            FUN_PDF_ENCRYPTION -> { //加密
                // All the work waits for the password callback, so the file is read only after a
                // password is entered.
                setPasswordDialog.show { password ->
                    lifecycleScope.launch {
                        loadingDialog.show()
                        withContext(Dispatchers.IO) {
                            inputStream.use { inputStream ->
                                FileOutputStream(
                                    File(DocConvertHelper.path, "加密_$baseName")
                                ).use { outputStream ->
                                    PDFCreateManage.encryptPdf(
                                        inputStream,
                                        outputStream,
                                        password
                                    )
                                }
                            }
                        }
                        // The dialog is dismissed and the toast shown only after the IO block
                        // returns.
                        loadingDialog.dismiss()
                        toast("加密成功，请到文档中查看")
                    }
                }
            }
            FUN_PDF_INPUT -> { //导入
                lifecycleScope.launch {
                    loadingDialog.show()
                    // The copy runs on the IO dispatcher so the loading dialog can show while it works.
                    withContext(Dispatchers.IO) {
                        inputStream.use { inputStream ->
                            FileOutputStream(getNotExistFile(File(DocConvertHelper.path, baseName))).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    }
                    loadingDialog.dismiss()
                    toast("导入文档成功")
                    // Import closes the activity once the copy is done, whereas encryption leaves
                    // it open.
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes fall through without any message.
        if (requestCode == CHOICE_FILE_CODE && resultCode == RESULT_OK) {
            val fileUri = data?.data
            // getFileName supplies the display name used both for the suffix check and for naming
            // the output.
            val fileName = fileUri?.getFileName()
            if (fileUri == null || fileName == null) {
                toast("获取文件格式失败")
                return
            }
            // Case is ignored here, so a name such as A.PDF still matches a lower-case suffix.
            val isFormat = sourceSuffixes.any { fileName.endsWith(it, true) }
            if (isFormat) {
                lifecycleScope.launch {
                    //1是加密，2是导入
                    if (funType != FUN_PDF_ENCRYPTION && funType != FUN_PDF_INPUT) {
                        viewModel.convertFile(sourceFormat, targetFormat, fileUri, fileName)
                    } else {
                        // openInputStream can return null, in which case the pick is silently
                        // dropped.
                        val fileInputStream = contentResolver.openInputStream(fileUri)
                        if (fileInputStream != null) {
                            ofPdfTools(fileInputStream, fileName)
                        }
                    }
                }
            } else {
                // The message prints the list's toString form of sourceSuffixes.
                toast("请选择${sourceSuffixes}的格式的文件")
            }
        }
    }

    /**
     * The extra keys and funType codes are shared by the starters below and by the property
     * delegates at the top.
     */
    companion object {
        private const val CHOICE_FILE_CODE = 1
        private const val FORMAT_KEY = "format_key"
        private const val FUN_TYPE = "fun_type"
        private const val FUN_PDF_ENCRYPTION = 1  //加密
        private const val FUN_PDF_INPUT = 2  //导入
        private const val TARGET_FORMAT = "target_format"
        private const val VIP_TRY_COUNT = "vip_try_count_k"

        //为pdf加密
        fun startActivityOfPdfEncryption() {
            // Starts in pdf-only mode with funType 1; no target format is passed, so targetFormat
            // falls back to doc.
            topActivity.startActivity<FileConvertActivity>(
                FORMAT_KEY to Format.pdf.name,
                FUN_TYPE to FUN_PDF_ENCRYPTION
            )
        }

        /**
         * No FUN_TYPE is passed, so funType stays 0 and picks go to conversion.
         */
        fun startActivity(sourceFormat: Format, targetFormat: Format) {
            topActivity.startActivity<FileConvertActivity>(
                FORMAT_KEY to sourceFormat.name,
                TARGET_FORMAT to targetFormat.name
            )
        }

        fun startActivityOfPdfInput() {

            // Only FUN_TYPE is passed, so sourceFormat falls back to doc, and sourceSuffixes
            // accepts all four formats.
            topActivity.startActivity<FileConvertActivity>(
                FUN_TYPE to FUN_PDF_INPUT
            )
        }
    }
}
