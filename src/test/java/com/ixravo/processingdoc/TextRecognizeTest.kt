/*
 * Checks the text recognition and translation screens under Robolectric. A white 640x240 PNG with
 * two known lines of black text is recognised through PictureToDocActivity, through
 * TakeIdentifyTextActivity directly, or from ScanCredentialSaveActivity. The result is compared
 * line by line, copied to the clipboard and saved as a .txt file. Translation tests start
 * TranslateServer on a free port and point NetworkUtil.server at it, and @After stops it and
 * clears that address.
 */
package com.ixravo.processingdoc

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.activity.PictureToDocActivity
import com.ixravo.processingdoc.ui.activity.ScanCredentialSaveActivity
import com.ixravo.processingdoc.ui.activity.TakeIdentifyTextActivity
import com.ixravo.processingdoc.ui.activity.TakeTranslateActivity
import com.ixravo.processingdoc.ui.activity.TextTranslateActivity
import com.norritra.baiduocr.translateapi.server.TranslateServer
import com.telnolin.myutils.utils.NetworkUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Text recognition (tesseract behind the OCR SDK stand-in) and translation (local server stand-in). */
class TextRecognizeTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The two lines drawn into the picture, which recognition must return in this order.
     */
    private val lines = listOf("HELLO WORLD", "SECOND LINE")

    @After
    fun stopServer() {
        TranslateServer.stop()
        NetworkUtil.server = null
    }

    private fun picture(): File {
        val bitmap = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888)
        // Large black 48 px text on a white background.
        val paint = Paint().apply { textSize = 48f; color = Color.BLACK; isAntiAlias = true }
        Canvas(bitmap).run {
            drawColor(Color.WHITE)
            // Baselines fall at 90 and 180, one line per row.
            lines.forEachIndexed { i, s -> drawText(s, 40f, 90f + i * 90, paint) }
        }
        // Saved as lossless PNG, so the text edges are not blurred by compression.
        return File(app.filesDir, "text.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun startServer() {
        // The value that start(0) returns is used as the port of the app's translate address.
        NetworkUtil.server = "http://127.0.0.1:${TranslateServer.start(0)}"
    }

    /** The intent a screen's own start(...) sends from the top activity. */
    private fun started(start: () -> Unit): Intent {
        // A bare Activity is created and resumed first, so it is the top activity when start runs.
        val top = Robolectric.buildActivity(Activity::class.java).setup().get()
        start()
        return shadowOf(top).nextStartedActivity
    }

    @Test
    fun pictureTextIsRecognisedCopiedAndSaved() {
        val source = Robolectric.buildActivity(PictureToDocActivity::class.java,
            PictureToDocActivity.getTextRecognizeIntent(app, listOf(picture().path))).setup().get()
        // Waits until the screen has taken the picture path before converting.
        waitUntil { source.listPathCopy.isNotEmpty() }
        source.findViewById<View>(R.id.startConvert).performClick()
        // In recognition mode the convert button starts TakeIdentifyTextActivity directly.
        val toRecognize = shadowOf(source).nextStartedActivity
        assertEquals(TakeIdentifyTextActivity::class.java.name, toRecognize.component!!.className)

        val screen = Robolectric.buildActivity(TakeIdentifyTextActivity::class.java, toRecognize).setup().get()
        val result = screen.findViewById<EditText>(R.id.recognize_result)
        // Recognition may take up to 60 seconds; blank lines are dropped before comparing with the
        // drawn lines.
        waitUntil(60_000) { result.text.isNotBlank() }
        assertEquals(lines, result.text.lines().filter { it.isNotBlank() })

        screen.findViewById<View>(R.id.copy_text).performClick()
        // The clipboard's first item must equal the recognised text exactly.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(result.text.toString(), clip.getItemAt(0).text.toString())

        screen.findViewById<View>(R.id.save_action).performClick()
        waitUntil { screen.isFinishing }
        // The newest .txt under textRecognizeDir is taken as the one just saved, since other files
        // may also be there.
        val saved = ImageListToFileHelper.textRecognizeDir.walk().filter { it.extension == "txt" }.maxBy { it.lastModified() }
        assertEquals(result.text.toString(), saved.readText())
    }

    @Test
    fun unreadablePictureShowsRecognitionFailure() {
        // Plain text under a .jpg name cannot be decoded as a picture, so recognition fails.
        val broken = File(app.filesDir, "broken.jpg").apply { writeText("not a picture") }
        val screen = Robolectric.buildActivity(TakeIdentifyTextActivity::class.java,
            started { TakeIdentifyTextActivity.start(listOf(broken.path)) }).setup().get()
        waitUntil(60_000) { ShadowToast.getTextOfLatestToast() != null }
        // The failure toast is matched by prefix, and the result field must stay empty.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("第1张翻译失败"))
        assertTrue(screen.findViewById<EditText>(R.id.recognize_result).text.isEmpty())
    }

    @Test
    fun typedTextIsTranslatedToTheChosenLanguageAndSaved() {
        startServer()
        val screen = Robolectric.buildActivity(TextTranslateActivity::class.java,
            started { TextTranslateActivity.start("Good morning") }).setup().get()
        val translated = screen.findViewById<TextView>(R.id.translate_text)
        waitUntil { translated.text.isNotEmpty() }
        // The reply is the language code in brackets, a space, the text and a newline, with zh as
        // the starting language.
        assertEquals("[zh] Good morning\n", translated.text.toString())

        screen.findViewById<View>(R.id.tagLanguage).performClick()
        // Choosing jpLanguage in the language dialog runs the translation again, and the field is
        // then expected to read the jp result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.jpLanguage).performClick()
        waitUntil { translated.text.isNotEmpty() }
        assertEquals("[jp] Good morning\n", translated.text.toString())

        screen.findViewById<View>(R.id.save_action).performClick()
        // Saving shows the success toast at once and writes the current translation as a .txt
        // under textRecognizeDir.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(ImageListToFileHelper.textRecognizeDir.walk().any { it.extension == "txt" && it.readText() == "[jp] Good morning\n" })
    }

    @Test
    fun scanPageToTextRecognisesThatPage() {
        val save = Robolectric.buildActivity(ScanCredentialSaveActivity::class.java,
            ScanCredentialSaveActivity.getIntent(app, picture().path)).setup().get()
        // toText gets its listener only after the page has loaded, so the click waits for it.
        waitUntil { save.findViewById<View>(R.id.toText).hasOnClickListeners() }
        save.findViewById<View>(R.id.toText).performClick()
        val screen = Robolectric.buildActivity(TakeIdentifyTextActivity::class.java, shadowOf(save).nextStartedActivity).setup().get()
        val result = screen.findViewById<EditText>(R.id.recognize_result)
        waitUntil(60_000) { result.text.isNotBlank() }
        assertEquals(lines, result.text.lines().filter { it.isNotBlank() })
    }

    @Test
    fun pictureTranslationIsDrawnOverThePicture() {
        startServer()
        val file = picture()
        val screen = Robolectric.buildActivity(TakeTranslateActivity::class.java,
            TakeTranslateActivity.getIntent(app, listOf(file.path))).setup().get()
        val pager = screen.findViewById<View>(R.id.pic_view_pager)
        // The translation is done once the pager's take_text view is gone; take_pic then holds the
        // drawn result.
        waitUntil(60_000) { views(pager).any { it.id == R.id.take_text && it.visibility == View.GONE } }
        val shown = (views(pager).filterIsInstance<ImageView>().single { it.id == R.id.take_pic }.drawable as BitmapDrawable).bitmap
        val original = BitmapFactory.decodeFile(file.path)
        // The shown bitmap must differ from the original decoded from the file.
        assertFalse(shown.sameAs(original))
        // The page is darkened, so only the drawn white translation stays bright.
        val bright = IntArray(shown.width * shown.height).also { shown.getPixels(it, 0, shown.width, 0, 0, shown.width, shown.height) }
            .count { Color.red(it) > 230 }
        // More than 50 pixels with red above 230 means the translation was drawn.
        assertTrue(bright > 50)
    }
}
