/*
 * Drives the picture-to-document screens end to end under Robolectric. It writes small coloured
 * JPEGs, opens PictureToDocActivity either directly or through the source and chooser pages, and
 * clicks its controls. It then checks the files written, by reading their pixels or by parsing the
 * PDF, DOCX and XLSX output. Conversion tests start a local ConvertServer and point
 * NetworkUtil.server at it, and the @After method stops it and clears that address. Each hand-off
 * between screens takes the next started intent from a shadow and builds the target activity from
 * it, while waitUntil pumps the main looper until background work has posted back.
 */
package com.ixravo.processingdoc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.adapter.DirFileAdapter
import com.ixravo.processingdoc.adapter.DocResultAdapter
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.activity.ChoicePhotoActivity
import com.ixravo.processingdoc.ui.activity.DocConvertListActivity
import com.ixravo.processingdoc.ui.activity.FileScanListActivity
import com.ixravo.processingdoc.ui.activity.PicRepairResultActivity
import com.ixravo.processingdoc.ui.activity.PicToDocCompleteActivity
import com.ixravo.processingdoc.ui.activity.PictureSourceActivity
import com.ixravo.processingdoc.ui.activity.PictureSourceActivity.Tab
import com.ixravo.processingdoc.ui.activity.PictureToDocActivity
import com.ixravo.processingdoc.ui.activity.WatermarkActivity
import com.ixravo.processingdoc.ui.view.MEnhanceShowImageView
import com.norritra.doc.server.ConvertServer
import com.telnolin.myutils.utils.NetworkUtil
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** Pictures to PDF/Word, filters, rotate, watermark, scan and repair through PictureToDocActivity. */
class PictureToDocTest : AppTest() {
    /**
     * A getter rather than a stored value, so the application is read at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: ConvertServer? = null
    /**
     * One fill colour per generated picture: index i is the colour of pi.jpg, and pixel checks
     * compare against these entries.
     */
    private val colors = listOf(Color.rgb(220, 60, 40), Color.rgb(40, 160, 60), Color.rgb(50, 80, 200))

    @After
    fun stop() {
        // Tests that never call startServer leave server null, and the ?. then skips the stop.
        server?.stop()
        NetworkUtil.server = null
    }

    /** Three 160x120 JPEGs of different colours, each with a black scratch in the top-left corner. */
    private fun pictures(dir: File) = colors.mapIndexed { i, c ->
        val bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        // The black 40x20 rectangle at the origin is the scratch that the repair test expects to
        // be removed; the default sample point (100,80) lies in the plain fill outside it.
        Canvas(bmp).apply {
            drawColor(c)
            drawRect(0f, 0f, 40f, 20f, Paint().apply { color = Color.BLACK })
        }
        // Creates the target folder first, since DCIM/Test and the cache subfolders may not exist
        // yet; the returned absolute paths follow the order of colors.
        dir.mkdirs()
        File(dir, "p$i.jpg").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }.absolutePath
    }

    /**
     * Samples at (100,80) by default, in the plain colour of a 160x120 picture and clear of the
     * scratch.
     */
    private fun pixel(path: String, x: Int = 100, y: Int = 80) = BitmapFactory.decodeFile(path).getPixel(x, y)
    /**
     * Compares red, green and blue (shifts 16, 8, 0) separately and passes only if every channel
     * differs by less than 12, which tolerates JPEG error; alpha is ignored. For example,
     * rgb(220,60,40) against rgb(215,66,45) differs by 5, 6 and 5, so it counts as near.
     */
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 12 }
    /**
     * Each call pops one intent from the application's queue of started activities, so a second
     * call gives the following start or null.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * True once no dialog is still showing, used to tell that a loading dialog has closed.
     */
    private fun loadingDone() = ShadowDialog.getShownDialogs().none { it.isShowing }

    private fun startServer() {
        // Port 0 lets the server take any free port, and the app's address is built from the port
        // it actually got.
        server = ConvertServer.start(0).also { NetworkUtil.server = "http://127.0.0.1:${it.port}" }
    }

    private fun open(intent: Intent): PictureToDocActivity {
        // setup runs create, start and resume in order.
        val act = Robolectric.buildActivity(PictureToDocActivity::class.java, intent).setup().get()
        // The pager gets its adapter only once the pictures are loaded, so every test waits for it
        // before touching the page.
        waitUntil { act.findViewById<ViewPager2>(R.id.pictureViewPager).adapter != null }
        return act
    }

    /** Opens the camera/chooser page; drops its start-up permission request. */
    private fun openSource(tab: Tab) =
        Robolectric.buildActivity(PictureSourceActivity::class.java, PictureSourceActivity.getIntent(app, tab)).setup().get()
            .also { generateSequence { nextStarted() }.count() }

    /** Opens the chooser from the source page, taps [pick] rows, confirms, and hands the result back. */
    private fun choose(source: PictureSourceActivity, pick: Int) {
        source.findViewById<View>(R.id.selectorPic).performClick()
        // The chooser is started for a result, so the request and its intent are read from the
        // source activity's shadow.
        val req = shadowOf(source).nextStartedActivityForResult
        assertEquals(ChoicePhotoActivity::class.java.name, req.intent.component!!.className)
        nextStarted() // the same start, also kept in the plain list
        // Built from the very intent the source sent, so the chooser sees the same extras.
        val choice = Robolectric.buildActivity(ChoicePhotoActivity::class.java, req.intent).setup().get()
        val list = choice.findViewById<RecyclerView>(R.id.photo_recycler)
        // Waits until the three generated pictures are both counted by the adapter and laid out as
        // rows, because clicks need real child views.
        waitUntil { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        (0 until pick).forEach { list.getChildAt(it).performClick() }
        // Confirming must finish the chooser; its result code and intent are then delivered to the
        // source by hand, since separately built activities do not pass results to each other.
        choice.findViewById<TextView>(R.id.ok_choice).performClick()
        assertTrue(choice.isFinishing)
        shadowOf(source).receiveResult(req.intent, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
    }

    @Test
    fun chosenDcimPicturesBecomeThreePagePdfListedInDocuments() {
        // Conversion reaches ConvertServer through NetworkUtil.server, so the server must run
        // before the convert button is pressed.
        startServer()
        val dcim = pictures(File(Environment.getExternalStorageDirectory(), "DCIM/Test"))
        val source = openSource(Tab.picToPDF)
        choose(source, 3)
        // ok_pic starts PictureToDocActivity with the chosen paths, and that intent is used to
        // open the screen.
        source.findViewById<View>(R.id.ok_pic).performClick()
        val act = open(nextStarted()!!)
        // Compared as sets, so the order in which the chooser returns the pictures does not
        // matter.
        assertEquals(dcim.toSet(), act.oriListPath!!.toSet())
        act.findViewById<TextView>(R.id.startConvert).performClick()
        // Conversion gets up to 60 seconds, and the screen finishing marks the point at which the
        // completion page has been started.
        waitUntil(60_000) { act.isFinishing }
        val complete = Robolectric.buildActivity(PicToDocCompleteActivity::class.java, nextStarted()).setup().get()
        complete.findViewById<TextView>(R.id.gotoSee).performClick()
        val list = Robolectric.buildActivity(DocConvertListActivity::class.java, nextStarted()).setup().get()
        val adapter = list.findViewById<RecyclerView>(R.id.scanPicRecyclerView).adapter as DocResultAdapter
        // The documents list fills in the background, so the test waits for a PDF entry before
        // reading it.
        waitUntil { adapter.data.any { it.file.extension == "pdf" } }
        val pdf = adapter.data.first { it.file.extension == "pdf" }.file
        // One page per picture: three pictures give three pages.
        assertEquals(3, PDDocument.load(pdf).use { it.numberOfPages })
    }

    @Test
    fun picturesToWordGiveDocxWithThePictures() {
        startServer()
        // Format.doc selects Word output, which is then expected as a .docx in
        // picScanFileResultDir.
        val act = open(PictureToDocActivity.getIntent(app, pictures(File(app.cacheDir, "in")), Format.doc))
        act.findViewById<TextView>(R.id.startConvert).performClick()
        waitUntil(60_000) { act.isFinishing }
        // single throws on zero or several .docx files, so exactly one must be written.
        val docx = ImageListToFileHelper.picScanFileResultDir.listFiles()!!.single { it.extension == "docx" }
        // Each picture is embedded once, giving three pictures in the document.
        assertEquals(3, XWPFDocument(docx.inputStream()).use { it.allPictures.size })
    }

    @Test
    fun tableTabConvertsChosenPicturesToXlsx() {
        startServer()
        pictures(File(Environment.getExternalStorageDirectory(), "DCIM/Test"))
        val source = openSource(Tab.picToWord)
        // picSouTab9 switches the source page from the Word tab to the table tab, and the opened
        // screen must then report Format.excel.
        source.findViewById<View>(R.id.picSouTab9).performClick()
        choose(source, 3)
        source.findViewById<View>(R.id.ok_pic).performClick()
        val act = open(nextStarted()!!)
        assertEquals(Format.excel, act.format)
        act.findViewById<TextView>(R.id.startConvert).performClick()
        waitUntil(60_000) { act.isFinishing }
        val xlsx = ImageListToFileHelper.picScanFileResultDir.listFiles()!!.single { it.extension == "xlsx" }
        // Three embedded pictures are expected in the workbook, one per input.
        assertEquals(3, XSSFWorkbook(xlsx).use { it.allPictures.size })
    }

    @Test
    fun noPictureTakenOrChosenLeavesSourcePageOpenAndStartsNothing() {
        pictures(File(Environment.getExternalStorageDirectory(), "DCIM/Test"))
        val source = openSource(Tab.picToPDF)
        // Taking a picture here ends in a failure toast, and the test waits for its prefix.
        source.findViewById<View>(R.id.takeImage).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("拍摄失败") == true }
        // Confirming with zero rows chosen returns an empty selection to the source page.
        choose(source, 0)
        source.findViewById<View>(R.id.ok_pic).performClick()
        // With nothing chosen, ok_pic must start no activity and must leave the source page open.
        assertNull(nextStarted())
        assertFalse(source.isFinishing)
    }

    @Test
    fun filterChangesCurrentPageThenApplyAllChangesEveryPage() {
        val act = open(PictureToDocActivity.getIntent(app, pictures(File(app.cacheDir, "in")), Format.pdf))
        // Filters write to these copy paths, which the pixel checks read.
        val copies = act.listPathCopy
        act.findViewById<View>(R.id.filter).performClick()
        // The filter menu is ready once the fansePic preview has a tag and loading has ended.
        waitUntil { act.findViewById<View>(R.id.fansePic).tag != null && loadingDone() }
        act.findViewById<View>(R.id.fanse).performClick()
        waitUntil { loadingDone() }
        // Inverting each channel turns rgb(220,60,40) into rgb(35,195,215), which page 0 should
        // now show, while page 1 must keep its green.
        val inverted = colors[0].let { Color.rgb(255 - Color.red(it), 255 - Color.green(it), 255 - Color.blue(it)) }
        assertTrue(near(inverted, pixel(copies[0])))
        assertTrue(near(colors[1], pixel(copies[1])))

        // With applyAll on, black-and-white goes to all three pages, so every sampled pixel must
        // end near black or near white.
        act.findViewById<View>(R.id.applyAll).performClick()
        act.findViewById<View>(R.id.heibai).performClick()
        waitUntil { loadingDone() }
        // Closing the menu on another page keeps what was applied.
        act.findViewById<ViewPager2>(R.id.pictureViewPager).currentItem = 1
        // okFilter closes the menu while page 1 is the current page.
        act.findViewById<View>(R.id.okFilter).performClick()
        // The preview tag becomes the second original path plus _fanse, showing that the menu now
        // follows page 1.
        waitUntil { act.findViewById<View>(R.id.fansePic).tag == "${act.oriListPath!![1]}_fanse" && loadingDone() }
        copies.forEach { p -> pixel(p).let { assertTrue(near(it, Color.BLACK) || near(it, Color.WHITE)) } }
    }

    @Test
    fun rotateTurnsTheCurrentPicture() {
        val act = open(PictureToDocActivity.getIntent(app, pictures(File(app.cacheDir, "in")), Format.pdf))
        // Rotation changes only the current page: the first copy turns from 160x120 to 120x160,
        // and the second stays 160 wide.
        act.findViewById<View>(R.id.rotate).performClick()
        val first = act.listPathCopy[0]
        waitUntil { BitmapFactory.decodeFile(first).let { it.width == 120 && it.height == 160 } }
        assertEquals(160, BitmapFactory.decodeFile(act.listPathCopy[1]).width)
        // A filter chosen afterwards keeps the rotation.
        act.findViewById<View>(R.id.filter).performClick()
        waitUntil { act.findViewById<View>(R.id.fansePic).tag != null && loadingDone() }
        act.findViewById<View>(R.id.fanse).performClick()
        waitUntil { loadingDone() }
        // After the later filter, the first picture must still be 120x160.
        BitmapFactory.decodeFile(first).let { assertEquals(120 to 160, it.width to it.height) }
        // (60,100) lies inside the rotated picture and away from its corners, where the scratch
        // lies, so it differs from the red fill only if the invert filter ran.
        assertFalse(near(colors[0], pixel(first, 60, 100)))
    }

    @Test
    fun watermarkIsDrawnOnEveryPicture() {
        val act = open(PictureToDocActivity.getIntent(app, pictures(File(app.cacheDir, "in")), Format.pdf))
        // Decoded before watermarking, so each page can be compared pixel by pixel afterwards.
        val before = act.listPathCopy.map { BitmapFactory.decodeFile(it) }
        act.findViewById<View>(R.id.watermarking).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog takes the text, and confirming it opens WatermarkActivity for a result.
        dialog.findViewById<EditText>(R.id.inputWatermark).setText("SAMPLE")
        dialog.findViewById<TextView>(R.id.okWatermark).performClick()
        val req = shadowOf(act).nextStartedActivityForResult
        val wm = Robolectric.buildActivity(WatermarkActivity::class.java, req.intent).setup().get()
        waitUntil { wm.findViewById<ViewPager2>(R.id.pictureViewPager).adapter != null }
        wm.findViewById<TextView>(R.id.ok_watermark).performClick()
        waitUntil { wm.isFinishing }
        // The result is delivered by hand with RESULT_OK and no data, after which the main
        // screen's copies must carry the watermark.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null)
        act.listPathCopy.forEachIndexed { i, p ->
            val after = BitmapFactory.decodeFile(p)
            // Samples every second pixel, 80 by 60 = 4800 points, and counts those no longer near
            // the old colour; more than 20 means a watermark was drawn.
            val changed = (0 until 160 step 2).sumOf { x -> (0 until 120 step 2).count { y -> !near(after.getPixel(x, y), before[i].getPixel(x, y)) } }
            assertTrue("page $i", changed > 20)
        }
    }

    @Test
    fun watermarkKeepsSameNamedPicturesApartAndSurvivesATurn() {
        // a is a/p0.jpg, and b is b/p1.jpg moved to b/p0.jpg, so both share a name but differ in
        // folder and colour.
        val a = pictures(File(app.cacheDir, "a"))[0]
        val b = File(app.cacheDir, "b/p0.jpg").also { File(pictures(File(app.cacheDir, "b"))[1]).renameTo(it) }.path
        val screen = Robolectric.buildActivity(WatermarkActivity::class.java, WatermarkActivity.getIntent(app, listOf(a, b), "SAMPLE")).setup()
        // pageCount reads /2 once both pages are loaded.
        waitUntil { screen.get().findViewById<TextView>(R.id.pageCount).text.toString() == "/2" }
        // Turning the device recreates the screen, and its pager restores the pages.
        val wm = screen.recreate().get()
        waitUntil { wm.findViewById<TextView>(R.id.pageCount).text.toString() == "/2" }
        wm.findViewById<TextView>(R.id.ok_watermark).performClick()
        waitUntil { wm.isFinishing }
        listOf(a to colors[0], b to colors[1]).forEach { (p, c) ->
            val bmp = BitmapFactory.decodeFile(p)
            // Samples every fourth pixel from x 40 and y 20, past the scratch: 30 by 25 = 750
            // points.
            val px = (40 until 160 step 4).flatMap { x -> (20 until 120 step 4).map { y -> bmp.getPixel(x, y) } }
            // More than half the points, here over 375, must keep the file's own colour, so each
            // file still shows its own picture.
            assertTrue(p, px.count { near(it, c) } > px.size / 2)
        }
    }

    @Test
    fun scanSavesAFolderListedByTheScanList() {
        // Scan mode of the same screen; no server is started for it.
        val act = open(PictureToDocActivity.getFileScanIntent(app, pictures(File(app.cacheDir, "in"))))
        act.findViewById<TextView>(R.id.startConvert).performClick()
        waitUntil { act.isFinishing }
        val complete = Robolectric.buildActivity(PicToDocCompleteActivity::class.java, nextStarted()).setup().get()
        complete.findViewById<TextView>(R.id.gotoSee).performClick()
        val list = Robolectric.buildActivity(FileScanListActivity::class.java, nextStarted()).setup().get()
        val adapter = list.findViewById<RecyclerView>(R.id.scanPicRecyclerView).adapter as DirFileAdapter
        waitUntil { adapter.data.isNotEmpty() }
        // The first listed folder must hold the three pictures under their original names.
        assertEquals(listOf("p0.jpg", "p1.jpg", "p2.jpg"), adapter.data[0].file.list()!!.sorted())
    }

    @Test
    fun repairShowsBeforeAndAfterAndSaveWritesResults() {
        val act = open(PictureToDocActivity.getPicInpaintingIntent(app, pictures(File(app.cacheDir, "in"))))
        act.findViewById<TextView>(R.id.startConvert).performClick()
        // Kept from the first non-null start, since nextStarted removes that intent from the
        // queue.
        var toResult: Intent? = null
        waitUntil { nextStarted()?.also { toResult = it } != null }
        // Turning the device recreates the screen, which still shows and saves the results.
        val res = Robolectric.buildActivity(PicRepairResultActivity::class.java, toResult).setup().recreate().get()
        // A child in the pager means at least one before/after page has been built.
        waitUntil { res.findViewById<ViewPager>(R.id.repair_view_pager).childCount > 0 }
        // Shows the first of the three repaired pictures.
        assertEquals("1/3", res.findViewById<TextView>(R.id.repair_page_txt).text.toString())
        assertTrue(views(res.window.decorView).any { it is MEnhanceShowImageView })
        @Suppress("UNCHECKED_CAST")
        val pairs = toResult!!.extras!!.get("pic_data") as List<Pair<String, String>>
        assertEquals(3, pairs.size)
        pairs.forEach { (raw, fixed) ->
            assertTrue(near(Color.BLACK, pixel(raw, 10, 10)))
            assertNotEquals(raw, fixed)
            assertFalse(near(Color.BLACK, pixel(fixed, 10, 10)))
        }
        res.findViewById<TextView>(R.id.save_action).performClick()
        val camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
        // Saving writes three files into DCIM/Camera, and each must also be free of the scratch.
        waitUntil { (camera.list()?.size ?: 0) == 3 }
        camera.listFiles()!!.forEach { assertFalse(near(Color.BLACK, pixel(it.absolutePath, 10, 10))) }
    }
}
