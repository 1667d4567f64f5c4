/*
 * Robolectric tests that drive the document conversion screens end to end against a local account
 * server and a local conversion service, then check the produced files with PDFBox, POI and zip4j.
 * Each test builds input files, launches screens through screen or launch, picks a file through
 * pick and waits for what FileConvertViewModel.convertResult publishes, which results collects.
 * The setup order matters: servers starts both servers and resets storage, screen signs in against
 * AppServer and only then points NetworkUtil.server at the conversion service. Every launched
 * controller is kept in activities so stopServers can destroy them before the servers stop.
 */
package com.ixravo.processingdoc

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.processingdoc.dialog.SetPasswordDialog
import com.ixravo.processingdoc.dialog.InputPasswordDialog
import com.ixravo.processingdoc.dialog.TryOneVipDialog
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.ui.activity.FileConvertActivity
import com.ixravo.processingdoc.ui.activity.LoginActivity
import com.ixravo.processingdoc.ui.activity.OpeningMemberActivity
import com.ixravo.processingdoc.ui.activity.PdfPreviewActivity
import com.ixravo.processingdoc.ui.activity.SelectPdfActivity
import com.ixravo.processingdoc.ui.activity.SortPdfActivity
import com.ixravo.processingdoc.viewmodel.FileConvertViewModel
import com.norritra.doc.server.ConvertServer
import com.norritra.server.AppServer
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.NetworkUtil
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Conversions, the gate before them (login, membership or trial, daily limit), encryption, import and merge. */
class FileConvertTest : AppTest() {
    /**
     * Started anew before each test; its port is what screen writes into NetworkUtil.server.
     */
    private lateinit var convertServer: ConvertServer
    private val activities = mutableListOf<ActivityController<*>>()
    /**
     * A getter rather than a stored value, so the folder is recreated on each access after servers
     * wiped storage.
     */
    private val download get() = File(BaseConstant.appDownloadPath).apply { mkdirs() }
    /**
     * Folder where converted, encrypted, imported and merged files land; the assertions compare
     * file names and bytes in it.
     */
    private val outDir get() = File(DocConvertHelper.path).apply { mkdirs() }

    @Before
    fun servers() {
        // The app keeps storage paths for the process (DocConvertHelper, FileConvertViewModel's lists), and
        // Robolectric keeps one process for every test but gives each its own storage: keep the first one, emptied.
        val storage = File(DocConvertHelper.path).parentFile!!.parentFile!!.parentFile!!
        storage.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        outDir.mkdirs()
        // Account requests, including signIn's, go to this server until screen switches to the
        // conversion service.
        NetworkUtil.server = AppServer.start()
        convertServer = ConvertServer.start(0)
    }

    @After
    fun stopServers() {
        // Reverse launch order destroys screens started from another screen before the screen that
        // started them.
        activities.asReversed().forEach { it.destroy() }
        AppServer.stop()
        convertServer.stop()
        // Restores the server address given to the test JVM, so a later test does not reach a
        // stopped server.
        NetworkUtil.server = System.getProperty("processingdoc.server")
    }

    @Test
    fun pdfConvertsToDocxHoldingItsText() {
        pdf(File(download, "two.pdf"), "First page text", "Second page text")
        val screen = screen(VIP) { FileConvertActivity.startActivity(Format.pdf, Format.doc) }
        val results = results(screen)
        pick(screen, "two.pdf")
        waitUntil { results.isNotEmpty() }
        val docx = results.single().data!!.single()
        // The output keeps the input's base name with a .docx extension.
        assertEquals(File(outDir, "two.docx"), docx)
        val text = XWPFDocument(docx.inputStream()).use { XWPFWordExtractor(it).text }
        assertTrue(text, "First page text" in text && "Second page text" in text)
        val dialog = ShadowDialog.getLatestDialog()
        // The saved dialog shows the output name, a line break, then the saved message.
        assertEquals("two.docx\n已保存成功", dialog.findViewById<TextView>(R.id.convertMessage).text.toString())
    }

    @Test
    fun docxConvertsToPdfHoldingItsParagraphs() {
        XWPFDocument().use { w ->
            listOf("Opening paragraph", "Closing paragraph").forEach { w.createParagraph().createRun().setText(it) }
            File(download, "letter.docx").outputStream().use(w::write)
        }
        val screen = screen(VIP) { FileConvertActivity.startActivity(Format.doc, Format.pdf) }
        val results = results(screen)
        pick(screen, "letter.docx")
        waitUntil { results.isNotEmpty() }
        // Paragraphs may land on separate lines or pages, so the regex accepts any whitespace
        // between them.
        val text = pdfText(results.single().data!!.single()).joinToString("\n")
        assertTrue(text, Regex("Opening paragraph\\s+Closing paragraph").containsMatchIn(text))
    }

    @Test
    fun pdfConvertsToOnePicturePerPageSharedAsOneZip() {
        pdf(File(download, "pages.pdf"), "one", "two")
        val screen = screen(VIP) { FileConvertActivity.startActivity(Format.pdf, Format.pic) }
        val results = results(screen)
        pick(screen, "pages.pdf")
        waitUntil { results.isNotEmpty() }
        val pics = results.single().data!!
        // One JPEG per page, numbered from 1 after the input's base name, so two pages give
        // pages_1.jpg and pages_2.jpg.
        assertEquals(listOf("pages_1.jpg", "pages_2.jpg"), pics.map { it.name })
        pics.forEach { assertTrue(BitmapFactory.decodeFile(it.path).width > 0) }

        // Sharing many pictures packs them into temp.zip in the cache folder and opens a chooser
        // wrapping the send intent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shareFile).performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(stream.toString(), stream.toString().endsWith("/temp.zip"))
        val zip = ZipFile(File(screen.cacheDir, "temp.zip"))
        assertEquals(pics.map { it.name }.toSet(), zip.fileHeaders.map { it.fileName }.toSet())
    }

    @Test
    fun xlsxConvertsToPdfAndPdfToXlsx() {
        XSSFWorkbook().use { wb ->
            wb.createSheet().createRow(0).apply { createCell(0).setCellValue("apple"); createCell(1).setCellValue("pear") }
            File(download, "fruit.xlsx").outputStream().use(wb::write)
        }
        pdf(File(download, "table.pdf"), "plum cherry")
        val toPdf = screen(VIP) { FileConvertActivity.startActivity(Format.excel, Format.pdf) }
        val pdfResults = results(toPdf)
        pick(toPdf, "fruit.xlsx")
        waitUntil { pdfResults.isNotEmpty() }
        assertTrue(Regex("apple\\s+pear").containsMatchIn(pdfText(pdfResults.single().data!!.single()).single()))

        // Null only skips signing in again; this conversion is expected to succeed on the session
        // set up for the first screen.
        val toXlsx = screen(null) { FileConvertActivity.startActivity(Format.pdf, Format.excel) }
        val xlsxResults = results(toXlsx)
        pick(toXlsx, "table.pdf")
        waitUntil { xlsxResults.isNotEmpty() }
        val xlsx = xlsxResults.single().data!!.single()
        assertEquals("table.xlsx", xlsx.name)
        assertEquals("plum cherry", XSSFWorkbook(xlsx).use { it.getSheetAt(0).getRow(0).getCell(0).stringCellValue })
    }

    @Test
    fun limitsRefuseBigFilesLongPdfsAndASixthConversionInADay() {
        // 5 * 1024 * 1024 + 1 = 5242881 bytes, one byte over the size limit; the content need not
        // be a valid PDF.
        File(download, "big.pdf").writeBytes(ByteArray(5 * 1024 * 1024 + 1))
        // Eleven pages, one more than the page limit allows.
        pdf(File(download, "long.pdf"), *Array(11) { "page $it" })
        pdf(File(download, "short.pdf"), "short")
        val screen = screen(VIP) { FileConvertActivity.startActivity(Format.pdf, Format.doc) }
        val results = results(screen)
        val refusals = listOf("big.pdf" to "文件超过5MB，请重新选择", "long.pdf" to "PDF页数超过10页，请重新选择")
        refusals.forEachIndexed { i, (name, msg) ->
            pick(screen, name)
            // Each refusal publishes exactly one failed result and a toast that prefixes the same
            // message.
            waitUntil { results.size == i + 1 }
            assertEquals(msg, results.last().msg)
            assertEquals("转换失败,$msg", ShadowToast.getTextOfLatestToast())
        }
        // A conversion the service does not take fails and is not counted either.
        val service = NetworkUtil.server
        // Nothing listens on port 1, so the upload fails before the service could count the
        // conversion.
        NetworkUtil.server = "http://127.0.0.1:1"
        pick(screen, "short.pdf")
        waitUntil { results.size == 3 }
        assertEquals("任务传输失败", results.last().msg?.trim())
        NetworkUtil.server = service
        // Results 4 to 9 come from six picks of the same file; only the sixth should be refused
        // for the daily limit.
        repeat(6) {
            pick(screen, "short.pdf")
            waitUntil { results.size == 4 + it }
        }
        assertEquals(listOf(true, true, true, true, true, false), results.drop(3).map { it.isSuccess })
        assertEquals("今日该功能次数已用完", results.last().msg)
        // Five successes leave five distinct output files starting with short, so repeated
        // conversions of one input do not overwrite each other.
        assertEquals(5, outDir.listFiles()!!.count { it.name.startsWith("short") })
    }

    @Test
    fun pickerRefusesOtherFormatsAndConvertsTheChosenFile() {
        // Kept outside the listed download folder, so it can only be reached through the system
        // picker.
        val chosen = pdf(File(download.parentFile, "chosen.pdf"), "Chosen text")
        val screen = screen(VIP) { FileConvertActivity.startActivity(Format.pdf, Format.doc) }
        val results = results(screen)
        // notes.txt is never written; the refusal comes from the extension of the returned URI
        // alone.
        for (file in listOf(File(download, "notes.txt"), chosen)) {
            screen.findViewById<View>(R.id.choiceFile).performClick()
            idle()
            val picker = shadowOf(screen).nextStartedActivityForResult.intent
            // The picker asks only for PDFs because the screen was opened for PDF input.
            assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", picker.action to picker.type)
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
            if (file != chosen) assertEquals("请选择[.pdf]的格式的文件", ShadowToast.getTextOfLatestToast())
        }
        waitUntil { results.isNotEmpty() }
        assertEquals(File(outDir, "chosen.docx"), results.single().data!!.single())
    }

    @Test
    fun signedOutUserIsSentToLogin() {
        pdf(File(download, "any.pdf"), "any")
        val screen = screen(null) { FileConvertActivity.startActivity(Format.pdf, Format.doc) }
        pick(screen, "any.pdf")
        // Without a session the pick opens the login screen instead of converting.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun userWithoutMembershipGetsTheTrialOnceThenTheMembershipScreen() {
        pdf(File(download, "trial.pdf"), "trial")
        val screen = screen(PLAIN) { FileConvertActivity.startActivity(Format.pdf, Format.doc) }
        val results = results(screen)
        pick(screen, "trial.pdf")
        // A member-less user is offered a one-off trial dialog; accepting it runs the conversion.
        ShadowDialog.getShownDialogs().filterIsInstance<TryOneVipDialog>().single()
            .findViewById<View>(R.id.try_vip_one).performClick()
        waitUntil { results.isNotEmpty() }
        assertTrue(results.single().isSuccess)

        pick(screen, "trial.pdf")
        idle()
        assertEquals(OpeningMemberActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Once the trial is used, the second pick goes straight to the membership screen without a
        // trial dialog, and nothing new is converted.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<TryOneVipDialog>().none { it.isShowing })
        assertEquals(1, results.size)
    }

    @Test
    fun encryptedPdfRefusesAWrongPasswordAndOpensWithTheRightOne() {
        pdf(File(download, "secret.pdf"), "secret")
        val screen = screen(VIP) { FileConvertActivity.startActivityOfPdfEncryption() }
        val encrypted = File(outDir, "加密_secret.pdf")
        // The first round confirms with a different password and is refused; the second confirms
        // with the same one and encrypts.
        for (second in listOf("pw-other", "pw-123")) {
            pick(screen, "secret.pdf")
            val dialog = ShadowDialog.getShownDialogs().filterIsInstance<SetPasswordDialog>().last()
            // The dialog takes the password first and the confirmation second, on the same field
            // and button.
            listOf("pw-123", second).forEach {
                dialog.findViewById<EditText>(R.id.inputWatermark).setText(it)
                dialog.findViewById<View>(R.id.okWatermark).performClick()
                idle()
            }
            if (second == "pw-other") assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        }
        waitUntil { ShadowToast.getTextOfLatestToast() == "加密成功，请到文档中查看" }
        // Only the encrypted copy, prefixed before the original name, is written to the output
        // folder; the source stays in the download folder.
        assertEquals(listOf("加密_secret.pdf"), outDir.list()!!.toList())

        // start is static and issues its intent through the application, so the intent is taken
        // from the recorded start queue and launched here.
        PdfPreviewActivity.start(encrypted.path)
        val preview = launch(PdfPreviewActivity::class.java, shadowOf(screen).nextStartedActivity)
        val recycler = preview.findViewById<RecyclerView>(R.id.pdf_recycler_view)
        for (password in listOf("pw-wrong", "pw-123")) {
            // The preview asks for the password before showing pages; distinct and single pick the
            // one dialog currently shown.
            val ask = ShadowDialog.getShownDialogs().filterIsInstance<InputPasswordDialog>().distinct().single { it.isShowing }
            ask.findViewById<EditText>(R.id.inputPassword).setText(password)
            ask.findViewById<View>(R.id.okPassword).performClick()
            idle()
            if (password == "pw-wrong") assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // The one-page PDF yields one adapter item; rendering it can be slow, hence the longer
        // wait.
        assertEquals(1, recycler.adapter!!.itemCount)
        waitUntil(60_000) { (recycler.getChildAt(0) as? ImageView)?.drawable != null }
    }

    @Test
    fun pdfInputCopiesTheChosenFileIntoTheConversionFolder() {
        val source = pdf(File(download, "report.pdf"), "report")
        val screen = screen(VIP) { FileConvertActivity.startActivityOfPdfInput() }
        pick(screen, "report.pdf")
        // The import screen finishes itself once the copy is done.
        waitUntil { screen.isFinishing }
        assertEquals("导入文档成功", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(source.readBytes(), File(outDir, "report.pdf").readBytes())
    }

    @Test
    fun importPickerTakesASheetAsItsListDoes() {
        // Not a real workbook: the import copies the bytes unchanged, so plain text in an .xlsx
        // name is enough.
        val sheet = File(download.parentFile, "sheet.xlsx").apply { writeText("cells") }
        val screen = screen(VIP) { FileConvertActivity.startActivityOfPdfInput() }
        screen.findViewById<View>(R.id.choiceFile).performClick()
        idle()
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sheet)))
        waitUntil { screen.isFinishing }
        assertArrayEquals(sheet.readBytes(), File(outDir, "sheet.xlsx").readBytes())
    }

    @Test
    fun twoPdfsMergeInTheChosenOrder() {
        // The merge picker lists PDFs from this Docs folder next to the download folder.
        val docs = File(download.parentFile, "Docs")
        pdf(File(docs, "alpha.pdf"), "alpha")
        pdf(File(docs, "beta.pdf"), "beta")
        val select = launch(SelectPdfActivity::class.java)
        waitUntil { rows(select).size == 2 }
        select.findViewById<View>(R.id.confirm_merge).performClick()
        // Confirming with nothing selected is refused with a toast and starts nothing.
        assertEquals("请先选择需要合并的文件", ShadowToast.getTextOfLatestToast())
        rows(select).forEach { it.performClick() }
        select.findViewById<View>(R.id.confirm_merge).performClick()
        val sort = launch(SortPdfActivity::class.java, shadowOf(select).nextStartedActivity)
        val listed = rows(sort).map { it.title!! }
        assertEquals(setOf("alpha.pdf", "beta.pdf"), listed.toSet())

        // Drag the first row below the second: long press, move, release.
        val list = sort.findViewById<RecyclerView>(R.id.pdf_list)
        // With a row height of 100 px, the press lands at 50, the moves at 80, 110, 140 and 170,
        // and the release at 170, past the second row's middle at 150, so the rows swap.
        val first = list.getChildAt(0)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) =
            list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 20f, y, 0))
        touch(MotionEvent.ACTION_DOWN, first.height / 2f)
        // Holding for a second lets the long-press start the drag before any move arrives.
        idle(1000)
        for (step in 1..4) {
            touch(MotionEvent.ACTION_MOVE, first.height * (0.5f + 0.3f * step))
            idle(20)
        }
        touch(MotionEvent.ACTION_UP, first.height * 1.7f)
        idle(500)

        sort.findViewById<View>(R.id.sort_ok).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "合并成功" }
        val merged = outDir.listFiles()!!.single { it.name.startsWith("合并") }
        // The merged file has one page per input, and its page texts are the listed names reversed
        // without .pdf, proving the drag took effect.
        assertEquals(listed.reversed().map { it.removeSuffix(".pdf") }, pdfText(merged))
        assertEquals(Intent.ACTION_VIEW, shadowOf(sort).nextStartedActivity.action)
    }

    /** Starts FileConvertActivity the way [start] does, signed in as [phone] (a member if VIP) or signed out. */
    private fun screen(phone: String?, start: () -> Unit): FileConvertActivity {
        // The scanned lists are kept for the process too; a list that is not a success is scanned again.
        @Suppress("UNCHECKED_CAST")
        (FileConvertViewModel::class.java.getDeclaredField("otherScanState").apply { isAccessible = true }
            .get(null) as MutableLiveData<ResponseBean<Any>>).value = ResponseBean.loading()
        // A plain host Activity exists only so its shadow can hand over the intent that start
        // issued.
        val host = launch(Activity::class.java)
        start()
        val screen = launch(FileConvertActivity::class.java, shadowOf(host).nextStartedActivity)
        if (phone != null) signIn(screen, phone)
        // Set after signIn, which must still reach the account server, and before any pick sends a
        // conversion.
        NetworkUtil.server = "http://127.0.0.1:${convertServer.port}"
        return screen
    }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).setup().also { activities += it }.get()

    private fun signIn(activity: ComponentActivity, phone: String) {
        var done = false
        // The sign-in calls suspend, so they run in the screen's lifecycle scope while the test
        // waits on the done flag.
        activity.lifecycleScope.launch {
            AccountManager.getCode(activity, phone)
            // The code requested in the previous step is read back from the account server instead
            // of from a message.
            AccountManager.phoneSign(activity, phone, AppServer.code(phone)!!)
            if (phone == VIP) {
                // Membership is granted on the server with an expiry far ahead, then the local
                // account info is refreshed to pick it up.
                AppServer.setVip(AccountManager.userId!!, "2099-12-31 00:00:00")
                AccountManager.refreshInfo()
            }
            done = true
        }
        waitUntil { done }
        // Confirms that only the VIP number ends up a member.
        assertEquals(phone == VIP, AccountManager.isVip())
    }

    private fun results(screen: FileConvertActivity) = mutableListOf<ResponseBean<List<File>>>().also { list ->
        ViewModelProvider(screen)[FileConvertViewModel::class.java].convertResult.observeForever { list += it }
    }

    /**
     * Null for views without a docTitle, so rows without a title never match a name.
     */
    private val View.title get() = findViewById<TextView?>(R.id.docTitle)?.text?.toString()

    /** Rows of the file lists (not the pages of a ViewPager2, which holds lists itself). */
    private fun rows(activity: Activity) = views(activity.window.decorView).filterIsInstance<RecyclerView>()
        .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.filter { row -> views(row).none { it is RecyclerView } }

    private fun pick(activity: Activity, name: String) {
        // Waits until the file list shows the name, then taps the first row with that title.
        waitUntil { rows(activity).any { it.title == name } }
        rows(activity).first { it.title == name }.performClick()
        idle()
    }

    private fun pdf(file: File, vararg pages: String) = file.also {
        // Each page gets one line of 14-point Helvetica starting at (50, 700); the file is
        // returned so callers can read its bytes.
        it.parentFile!!.mkdirs()
        PDDocument().use { doc ->
            pages.forEach { text ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(PDType1Font.HELVETICA, 14f); s.newLineAtOffset(50f, 700f); s.showText(text); s.endText()
                }
            }
            doc.save(it)
        }
    }

    private fun pdfText(file: File) = PDDocument.load(file).use { doc ->
        (1..doc.numberOfPages).map { PDFTextStripper().apply { startPage = it; endPage = it }.getText(doc).trim() }
    }

    companion object {
        /**
         * VIP is made a member in signIn; PLAIN signs in as an ordinary user.
         */
        const val VIP = "13800000006"
        const val PLAIN = "13900000006"
    }
}
