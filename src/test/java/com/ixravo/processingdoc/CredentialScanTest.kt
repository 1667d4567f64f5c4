/*
 * Exercises the certificate-scan screens under Robolectric with pictures drawn for each test, and
 * checks the output files pixel by pixel. Screens are built from the intents their predecessors
 * started, so the tests follow the app's own hand-offs: camera to edit, edit to save, save to
 * editor and watermark. Colours are compared within a tolerance because scaling blends them. Waits
 * poll for files or states that background work produces.
 */
package com.ixravo.processingdoc

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.baidu.camera.ui.camera.MCameraActivity
import com.ixravo.processingdoc.bean.CredentialEnum
import com.ixravo.processingdoc.bean.IdPhotoSize
import com.ixravo.processingdoc.dialog.ChoiceIdPhotoSizeDialog
import com.ixravo.processingdoc.ui.activity.BitmapAlterActivity
import com.ixravo.processingdoc.ui.activity.CutImageActivity
import com.ixravo.processingdoc.ui.activity.IdCardPhotoActivity
import com.ixravo.processingdoc.ui.activity.IdPhotoCameraActivity
import com.ixravo.processingdoc.ui.activity.ScanCredentialEditActivity
import com.ixravo.processingdoc.ui.activity.ScanCredentialSaveActivity
import com.ixravo.processingdoc.ui.activity.SignatureActivity
import com.ixravo.processingdoc.ui.activity.SignatureSaveActivity
import com.ixravo.processingdoc.ui.activity.WatermarkActivity
import com.ixravo.processingdoc.ui.view.IdentificationView
import com.telnolin.myutils.utils.SPUtil
import me.pqpo.smartcropperlib.view.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** Certificate scans: the edit and save screens, their editors, ID photos and signatures. */
class CredentialScanTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A picture made for the run: vertical bands of the colours, left to right. */
    private fun picture(name: String, w: Int, h: Int, vararg colors: Int): String {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        colors.forEachIndexed { i, c ->
            paint.color = c
            // Band i covers x from w·i/n to w·(i+1)/n. With width 200 and two colours, the first
            // covers 0–100 and the second 100–200.
            Canvas(b).drawRect(w * i / colors.size.toFloat(), 0f, w * (i + 1) / colors.size.toFloat(), h.toFloat(), paint)
        }
        // The file goes to cacheDir/scan/<name>, and its folder is created. The save test later
        // finds the screen's copy at scan/copy beside it.
        val f = File(app.cacheDir, "scan/$name").apply { parentFile!!.mkdirs() }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha. For example,
     * a pixel of (220, 30, 0) is near red at tol 40, since the differences 35, 30 and 0 are all
     * within it.
     */
    private fun near(pixel: Int, color: Int, tol: Int = 40) =
        listOf(16, 8, 0).all { abs((pixel shr it and 255) - (color shr it and 255)) <= tol }

    /**
     * Copies every pixel into one array, row by row, with the stride equal to the width.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /** A finger put down on the first point, moved through the others and lifted. */
    private fun drag(view: View, vararg xy: Float) {
        val t = SystemClock.uptimeMillis()
        // Each event's time is the start plus its index in xy, so the events stay in order. The
        // coordinates come from xy[i] and xy[i + 1].
        fun send(action: Int, i: Int) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 2 until xy.size step 2) send(MotionEvent.ACTION_MOVE, i)
        // The finger lifts at the last pair. With four values, that gives a down at the first
        // point, one move, and an up at the second point.
        send(MotionEvent.ACTION_UP, xy.size - 2)
        idle()
    }

    /**
     * Polls get until it returns non-null and hands back that value, kept from the last poll so
     * get is not called again.
     */
    private fun <T> waitFor(get: () -> T?): T {
        var r: T? = null
        waitUntil { get().also { r = it } != null }
        return r!!
    }

    /**
     * Opens the edit screen with the paths as an idCard job and returns once its page counter
     * reads /n.
     */
    private fun editScreen(vararg paths: String) =
        Robolectric.buildActivity(ScanCredentialEditActivity::class.java,
            ScanCredentialEditActivity.getIntent(app, paths.toList(), CredentialEnum.idCard)).setup().get().also { edit ->
            waitUntil { edit.findViewById<TextView>(R.id.pageCount).text.toString() == "/${paths.size}" }
        }

    @Test
    fun scanCameraDemoHandsFrontAndBackToTheEditScreenAsIdCard() {
        // The demo writes its pictures once all-files access is granted.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // PictureSourceActivity's scanIdCard tab sends localLoad=4; the first visit offers the demo.
        val cam = Robolectric.buildActivity(MCameraActivity::class.java,
            Intent(app, MCameraActivity::class.java).putExtra("localLoad", MCameraActivity.SFZ_CODE)).setup().get()
        // Accepting the first-visit dialog shows the demo panel.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sure).performClick()
        val demo = cam.findViewById<View>(R.id.take_test_picture_container)
        assertTrue(demo.isShown)
        demo.findViewById<View>(R.id.take_test_card_button).performClick()
        // After the first shot the step text reads 2/2, and the second shot finishes the camera.
        waitUntil { demo.findViewById<TextView>(R.id.id_card_step_iv).text.toString() == "2/2" }
        demo.findViewById<View>(R.id.take_test_card_button).performClick()
        waitUntil { cam.isFinishing }
        // Before it, the camera asked for its permission.
        val edit = generateSequence { shadowOf(cam).nextStartedActivity }.first { it.component != null }
        // The sequence drains started intents until one names a component, and it throws if none
        // does.
        assertEquals(ScanCredentialEditActivity::class.java.name, edit.component!!.className)
        assertEquals(CredentialEnum.idCard.name, edit.getStringExtra("type"))
        val paths = edit.getStringArrayExtra("list_path_k")!!
        // Two paths, one per side, and each must decode.
        assertEquals(2, paths.size)
        assertTrue(paths.all { BitmapFactory.decodeFile(it) != null })
    }

    @Test
    fun editScreenComposesBothPicturesOnOnePage() {
        // Two 800×500 pictures: a red front and a blue back.
        val edit = editScreen(picture("front.png", 800, 500, Color.RED), picture("back.png", 800, 500, Color.BLUE))
        edit.findViewById<View>(R.id.startConvert).performClick()
        val next = waitFor { shadowOf(edit).nextStartedActivity }
        assertEquals(ScanCredentialSaveActivity::class.java.name, next.component!!.className)
        val page = BitmapFactory.decodeFile(next.getStringExtra("path_k"))
        assertEquals(2479 to 3508, page.width to page.height)
        // Front ends 5% of the page above the centre, back starts 5% below it.
        assertTrue(near(page.getPixel(1239, 1328), Color.RED))
        assertTrue(near(page.getPixel(1239, 2179), Color.BLUE))
        // Row 1754 is half of 3508 and must be black. The probes at rows 1328 and 2179 sit about
        // 426 rows on either side of it.
        assertTrue(near(page.getPixel(1239, 1754), Color.BLACK))
    }

    @Test
    fun albumPicturesFromTheGalleryAreLeftAsTheyWereAfterTheScan() {
        SPUtil.getInstance().putBoolean("证件扫描", true) // no first-run demo
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The pictures are moved into DCIM/Cards, and their bytes are kept to check that the scan
        // leaves them untouched.
        val cards = File(Environment.getExternalStorageDirectory(), "DCIM/Cards").apply { mkdirs() }
        val picked = listOf("front.png" to Color.RED, "back.png" to Color.BLUE).map { (name, color) ->
            File(cards, name).also { File(picture(name, 800, 500, color)).renameTo(it) }
        }
        val bytes = picked.map { it.readBytes().toList() }
        val cam = Robolectric.buildActivity(MCameraActivity::class.java,
            Intent(app, MCameraActivity::class.java).putExtra("localLoad", MCameraActivity.SFZ_CODE)).setup().get()
        cam.findViewById<View>(R.id.start_mark_papers).performClick()
        picked.forEach {
            // Each album click starts an ACTION_PICK, and the file's uri is fed back as its
            // result: front first, then back.
            cam.findViewById<View>(R.id.album_button).performClick()
            val pick = generateSequence { shadowOf(cam).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_PICK }
            shadowOf(cam).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(it)))
        }
        // After the second pick the camera starts the edit screen. Intents without a component are
        // skipped.
        val start = generateSequence { shadowOf(cam).nextStartedActivity }.first { it.component != null }
        val editing = Robolectric.buildActivity(ScanCredentialEditActivity::class.java, start).setup()
        val edit = editing.get()
        waitUntil { edit.findViewById<TextView>(R.id.pageCount).text.toString() == "/2" }
        edit.findViewById<View>(R.id.startConvert).performClick()
        val page = BitmapFactory.decodeFile(waitFor { shadowOf(edit).nextStartedActivity?.getStringExtra("path_k") })
        assertTrue(near(page.getPixel(1239, 1328), Color.RED) && near(page.getPixel(1239, 2179), Color.BLUE))
        // 退出 the edit screen: the gallery keeps both pictures, unchanged, and nothing beside them.
        edit.onBackPressed()
        // The dialog shown on back is answered with continue_run. The activity is then taken
        // through pause, stop and destroy.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.continue_run).performClick()
        editing.pause().stop().destroy()
        // The bytes must be unchanged, and no other file may appear in the folder.
        assertEquals(bytes, picked.map { it.readBytes().toList() })
        assertEquals(setOf("front.png", "back.png"), cards.list()!!.toSet())
    }

    @Test
    fun rotateTurnsThePictureFileClockwise() {
        // 200×100 with red on the left and blue on the right. Turned clockwise, it becomes 100×200
        // with red on top, so (50, 180) lies in blue and (50, 20) in red.
        val edit = editScreen(picture("card.png", 200, 100, Color.RED, Color.BLUE))
        edit.findViewById<View>(R.id.rotate).performClick()
        // The file watched is listPathCopy[0], not the path the screen was given.
        val copy = edit.listPathCopy!![0]
        waitUntil {
            BitmapFactory.decodeFile(copy)?.let { it.width == 100 && it.height == 200 && near(it.getPixel(50, 180), Color.BLUE) } == true
        }
        assertTrue(near(BitmapFactory.decodeFile(copy).getPixel(50, 20), Color.RED))
    }

    @Test
    fun cropCutsThePictureToItsPoints() {
        val pic = picture("crop.png", 200, 100, Color.RED, Color.BLUE)
        val cut = Robolectric.buildActivity(CutImageActivity::class.java, CutImageActivity.getIntent(app, pic)).setup().get()
        val crop = cut.findViewById<CropImageView>(R.id.cropImage)
        waitUntil { crop.drawable != null }
        idle()
        // imageMatrix maps picture points into the view's content area. Adding the padding gives
        // the view coordinates that touch events use.
        val toView = Matrix(crop.imageMatrix).apply { postTranslate(crop.paddingLeft.toFloat(), crop.paddingTop.toFloat()) }
        fun at(x: Float, y: Float) = floatArrayOf(x, y).also { toView.mapPoints(it) }
        // The right corners are dragged to the middle: only the red half is kept.
        for (y in listOf(0f, 100f)) {
            val from = at(200f, y)
            val to = at(100f, y)
            // Each drag moves a corner from x = 200 to x = 100 in picture coordinates.
            drag(crop, from[0], from[1], to[0], to[1])
        }
        cut.findViewById<View>(R.id.ok).performClick()
        waitUntil { cut.isFinishing }
        // The cut is written back over the same file.
        val out = BitmapFactory.decodeFile(pic)
        // Width is allowed within 1 pixel of 100. x = width − 4 stays inside the red half, near
        // its right edge.
        assertEquals(100f, out.width.toFloat(), 1f)
        assertEquals(100, out.height)
        assertTrue(near(out.getPixel(out.width - 4, 50), Color.RED))
    }

    @Test
    fun alterSavesADrawnStroke() {
        val pic = picture("alter.png", 300, 300, Color.WHITE)
        val alter = Robolectric.buildActivity(BitmapAlterActivity::class.java, BitmapAlterActivity.getIntent(app, pic)).setup().get()
        val frame = alter.findViewById<FrameLayout>(R.id.doodleViewFrameLayout)
        // The doodle view is added once loading ends, and drags need it laid out with a nonzero
        // width.
        waitUntil { frame.childCount == 1 && frame.getChildAt(0).width > 0 }
        val doodle = frame.getChildAt(0)
        // A horizontal stroke across the middle, from 20% to 80% of the width.
        drag(doodle, doodle.width * 0.2f, doodle.height / 2f, doodle.width * 0.8f, doodle.height / 2f)
        // Back takes the stroke away, forward brings it again.
        alter.findViewById<View>(R.id.goBack0).performClick()
        assertTrue(!alter.findViewById<View>(R.id.goBack0).isSelected)
        alter.findViewById<View>(R.id.goForward).performClick()
        alter.findViewById<View>(R.id.applyAlter).performClick()
        waitUntil { alter.isFinishing }
        val out = BitmapFactory.decodeFile(pic)
        // The centre lies on the stroke and must be red. A point a tenth of the way down is off
        // the stroke and stays white.
        assertTrue(near(out.getPixel(out.width / 2, out.height / 2), Color.RED))
        assertTrue(near(out.getPixel(out.width / 2, out.height / 10), Color.WHITE))
    }

    @Test
    fun saveScreenWritesThePageUnderTheScanFolderWithFilterAndWatermark() {
        val save = Robolectric.buildActivity(ScanCredentialSaveActivity::class.java,
            ScanCredentialSaveActivity.getIntent(app, picture("page.png", 300, 400, Color.rgb(200, 100, 50)))).setup().get()
        // A click listener on the filter button is taken as the sign that the screen is ready.
        waitUntil { save.findViewById<View>(R.id.filter).hasOnClickListeners() }
        save.findViewById<View>(R.id.rotate).performClick()
        // Rotating the 300×400 page writes a copy 400 pixels wide under cacheDir/scan/copy.
        waitUntil { BitmapFactory.decodeFile(File(app.cacheDir, "scan/copy/page.png").path)?.width == 400 }
        // A red stroke drawn in the editor stays when a filter is picked afterwards.
        save.findViewById<View>(R.id.alter).performClick()
        // The editor was started for a result. Its intent is also popped from the plain started
        // queue, so the later read there returns the watermark screen's intent.
        val edit = shadowOf(save).nextStartedActivityForResult.intent.also { shadowOf(save).nextStartedActivity }
        val alter = Robolectric.buildActivity(BitmapAlterActivity::class.java, edit).setup().get()
        val frame = alter.findViewById<FrameLayout>(R.id.doodleViewFrameLayout)
        waitUntil { frame.childCount == 1 && frame.getChildAt(0).width > 0 }
        frame.getChildAt(0).let { drag(it, it.width * 0.2f, it.height / 2f, it.width * 0.8f, it.height / 2f) }
        alter.findViewById<View>(R.id.applyAlter).performClick()
        waitUntil { alter.isFinishing }
        // The editor's result code is fed to the save screen as the answer to that request.
        shadowOf(save).receiveResult(edit, shadowOf(alter).resultCode, null)
        save.findViewById<View>(R.id.filter).performClick()
        assertTrue(save.findViewById<View>(R.id.filterMenu).isShown)
        save.findViewById<View>(R.id.fanse).performClick()
        save.findViewById<View>(R.id.okFilter).performClick()

        save.findViewById<View>(R.id.watermarking).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.inputWatermark).setText("SAMPLE")
        input.findViewById<View>(R.id.okWatermark).performClick()
        val mark = Robolectric.buildActivity(WatermarkActivity::class.java, shadowOf(save).nextStartedActivity).setup().get()
        waitUntil { mark.findViewById<TextView>(R.id.pageCount).text.toString() == "/1" }
        mark.findViewById<View>(R.id.ok_watermark).performClick()
        waitUntil { mark.isFinishing }

        save.findViewById<View>(R.id.startConvert).performClick()
        waitUntil { save.isFinishing }
        // The page is saved under a folder in Download named after the package, and keeps the name
        // page.png.
        val dir = File(Environment.getExternalStorageDirectory(), "Download/${app.packageName}/证件扫描/证件扫描")
        val page = BitmapFactory.decodeFile(File(dir, "page.png").path)
        // Turned, then filtered: the filter kept the rotation.
        assertEquals(400 to 300, page.width to page.height)
        // 255 − (200, 100, 50) = (55, 155, 205) is the inverted page colour and must cover over
        // half the pixels. The inverted red stroke is cyan, and the white mark text accounts for
        // the pixels with red above 150.
        val px = pixels(page)
        // Inverted (反色) page and stroke, with the white text of the mark over it.
        assertTrue(px.count { near(it, Color.rgb(55, 155, 205)) } > px.size / 2)
        assertTrue(px.count { near(it, Color.CYAN) } > 100)
        assertTrue(px.count { Color.red(it) > 150 } > 100)
    }

    @Test
    fun idPhotoIsSavedOnTheChosenColour() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The intent is read from host, the only activity built before this call.
        IdCardPhotoActivity.start(picture("portrait.png", 295, 413, Color.GREEN), IdPhotoSize.inch1)
        val photo = Robolectric.buildActivity(IdCardPhotoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // A 295×413 portrait for inch1. A width of 295 on the view means the photo has been laid
        // out.
        waitUntil { photo.findViewById<IdentificationView>(R.id.id_photo_ic).width == 295 }
        photo.findViewById<View>(R.id.photo_bg_red_iv).performClick()
        photo.findViewById<View>(R.id.save_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存成功" }
        val saved = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles()!!.single { it.name.startsWith("一寸") }
        val out = BitmapFactory.decodeFile(saved.path)
        // The size stays 295×413. Corner (5, 5) gets the red #D9001B, while the centre (147, 206),
        // half of each side, stays green.
        assertEquals(295 to 413, out.width to out.height)
        // The cut-out person stays in the middle, the rest is the chosen red.
        assertTrue(near(out.getPixel(5, 5), Color.parseColor("#D9001B")))
        assertTrue(near(out.getPixel(147, 206), Color.GREEN))
    }

    @Test
    fun chosenIdPhotoSizeOpensTheIdPhotoCamera() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = ChoiceIdPhotoSizeDialog(host).apply { show() }
        dialog.findViewById<View>(R.id.size_id_photo_2inch).performClick()
        dialog.findViewById<View>(R.id.start_make).performClick()
        val next = shadowOf(host).nextStartedActivity
        assertEquals(IdPhotoCameraActivity::class.java.name, next.component!!.className)
        assertEquals(IdPhotoSize.inch2.name, next.getStringExtra("size_k"))
        // The dialog finishes its host after starting the camera, and the camera screen must then
        // build from that intent.
        assertTrue(host.isFinishing)
        Robolectric.buildActivity(IdPhotoCameraActivity::class.java, next).setup()
    }

    @Test
    fun signatureIsDrawnThenPlacedOnThePictureAndSaved() {
        // Nothing in the program starts SignatureActivity (see README), so it is started here.
        val pic = picture("doc.png", 300, 300, Color.WHITE)
        val sign = Robolectric.buildActivity(SignatureActivity::class.java, SignatureActivity.getIntent(app, pic)).setup().get()
        idle()
        val pad = sign.findViewById<View>(R.id.signatureView)
        // A stroke across the pad's middle, from 30% to 70% of the width.
        drag(pad, pad.width * 0.3f, pad.height / 2f, pad.width * 0.7f, pad.height / 2f)
        sign.findViewById<View>(R.id.okSignature).performClick()
        // okSignature starts the placement screen, which is built from that intent.
        val place = Robolectric.buildActivity(SignatureSaveActivity::class.java, waitFor { shadowOf(sign).nextStartedActivity }).setup().get()
        val page = place.findViewById<WaterMarkView>(R.id.pdf_show_iv)
        // Saving waits until the page view shows the picture.
        waitUntil { page.drawable != null }
        idle()
        place.findViewById<View>(R.id.saveSignature).performClick()
        waitUntil { place.isFinishing }
        val out = BitmapFactory.decodeFile(pic)
        // The signature sits at the centre of the page view, over the white picture.
        assertTrue((-10..10).any { near(out.getPixel(out.width / 2, out.height / 2 + it), Color.BLACK, 80) })
        // Forty rows above the centre is off the stroke and must stay white. The ±10-row search
        // above allows for where the stroke lands.
        assertTrue(near(out.getPixel(out.width / 2, out.height / 2 - 40), Color.WHITE))
    }
}
