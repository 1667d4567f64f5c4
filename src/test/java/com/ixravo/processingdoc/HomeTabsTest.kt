/*
 * Robolectric tests for the home screen's four ViewPager2 tabs and the document list screens they
 * open. Each test builds HomeActivity through home, switches tabs with page and clicks views;
 * started screens are compared as text built by next from the recorded intent. Folders are emptied
 * with fresh before files are written, so list contents and counts are known. Tiles need storage
 * and camera permissions, which grant adds to the application before clicks that should open
 * screens.
 */
package com.ixravo.processingdoc

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.UserInfo
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.activity.DocConvertListActivity
import com.ixravo.processingdoc.ui.activity.FileScanListActivity
import com.ixravo.processingdoc.ui.activity.HomeActivity
import com.ixravo.processingdoc.ui.activity.SeeDirActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The home screen's four tabs and the document lists they lead to. */
class HomeTabsTest : AppTest() {
    /**
     * All started intents and granted permissions are recorded on the application, so assertions
     * read them there rather than on an activity.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun storage() {
        // FileProvider keeps its path roots in a static map; clearing it makes the roots follow
        // the storage directory set here instead of one from an earlier test.
        ShadowEnvironment.addExternalDir("sd") // Environment.isExternalStorageManager() reads the first one
        // The app's folders are fixed on first use in this JVM: keep external storage and
        // FileProvider's cached roots there.
        ShadowEnvironment.setExternalStorageDirectory(File(DocConvertHelper.path).parentFile!!.parentFile!!.parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The short idle lets the tabs and their first list loads settle before a test touches them.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle(100) }

    private fun page(home: HomeActivity, i: Int): View {
        home.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(i, false)
        idle(100)
        // ViewPager2's fragment adapter tags each page's fragment with f followed by its item id,
        // which equals the position here.
        return home.supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
    }

    private fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** "Screen [extra=value, ...]" of the next started activity. */
    private fun next(): String? = shadowOf(app).nextStartedActivity?.run {
        // Null extras and empty extras both print as [], e.g. FileConvertActivity [format_key=pdf,
        // target_format=doc].
        val b = extras
        "${component?.className?.substringAfterLast('.') ?: action} ${b?.keySet()?.sorted()?.map { "$it=${b.get(it)}" } ?: "[]"}"
    }

    private fun clickAll(root: View, tiles: Map<Int, String>) = tiles.forEach { (id, screen) ->
        root.findViewById<View>(id).performClick()
        idle()
        // The tile's resource name is the assertion message, so a failure names the tile that
        // opened the wrong screen.
        assertEquals(root.resources.getResourceEntryName(id), screen, next())
    }

    private fun conv(from: String, to: String) = "FileConvertActivity [format_key=$from, target_format=$to]"
    private fun pic(tab: String) = "PictureSourceActivity [tab_key=$tab]"

    /**
     * Deleting first and recreating leaves the folder empty, so only files the test writes are
     * listed.
     */
    private fun fresh(path: String) = File(path).apply { deleteRecursively(); mkdirs() }

    private fun titles(list: RecyclerView): List<String> {
        // Titles are read after a short idle so rows bound after a data change are included.
        idle(100)
        return views(list).filter { it.id == R.id.docTitle }.map { (it as TextView).text.toString() }
    }

    private fun sheet(list: RecyclerView, row: Int, item: Int) {
        // Each row's settings button opens a sheet dialog; the item id chooses rename or delete
        // there.
        list.getChildAt(row).findViewById<View>(R.id.docSetting).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        idle()
    }

    private fun showsEmpty(root: View) =
        root.findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView.id == R.id.emptyLayout

    @Test
    fun homeTilesAskForPermissionThenOpenTheirScreens() {
        val tab = page(home(), 0)
        tab.findViewById<View>(R.id.pic2Pdf).performClick()
        idle()
        // Before permissions are granted a tile asks first; declining starts no screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        assertNull(next())

        grant()
        clickAll(tab, mapOf(
            R.id.pdf2Word to conv("pdf", "doc"), R.id.word2Pdf to conv("doc", "pdf"), R.id.pdf2Pic to conv("pdf", "pic"),
            R.id.ppt2Pdf to conv("ppt", "pdf"), R.id.xlsToPdf to conv("excel", "pdf"), R.id.pdf2Ppt to conv("pdf", "ppt"),
            R.id.pdf2Xls to conv("pdf", "excel"), R.id.pic2Pdf to pic("picToPDF"), R.id.pic2Word to pic("picToWord"),
            R.id.takeTranslate to pic("takeTranslate"), R.id.takeGetText to pic("takeGetText"), R.id.scanDoc to pic("scanDoc"),
        ))
        // The first banner page opens the membership screen.
        tab.findViewById<ViewPager>(R.id.viewPager).getChildAt(0).performClick()
        assertEquals("OpeningMemberActivity []", next())
    }

    @Test
    fun toolTilesOpenTheirScreens() {
        grant()
        clickAll(page(home(), 2), mapOf(
            R.id.take_text to pic("takeGetText"), R.id.scan_text to pic("scanDoc"), R.id.pic_to_xls to pic("picToExcel"),
            R.id.id_card to pic("takeIdCard"), R.id.take_translate to pic("takeTranslate"), R.id.pic_repair to pic("picRepair"),
            R.id.vote_arrange to pic("takeGetText"), R.id.id_card_copy to "MCameraActivity []",
            R.id.doc_input to "FileConvertActivity [fun_type=2]", R.id.pdf_merge to "SelectPdfActivity []",
            R.id.pdfEncryption to "FileConvertActivity [format_key=pdf, fun_type=1]",
        ))
    }

    @Test
    fun documentsTabListsRenamesDeletesAndShowsEmpty() {
        val dir = fresh(DocConvertHelper.path)
        // a.pdf is newer (2,000,000 ms against 1,000,000 ms), so newest-first ordering puts it
        // above b.docx.
        File(dir, "a.pdf").apply { writeText("a"); setLastModified(2_000_000) }
        File(dir, "b.docx").apply { writeText("b"); setLastModified(1_000_000) }
        val home = home()
        val tab = page(home, 1)
        val list = tab.findViewById<RecyclerView>(R.id.docConvertRecyclerView)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("a.pdf", "b.docx"), titles(list))
        assertFalse(showsEmpty(tab))

        list.getChildAt(0).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        tab.findViewById<View>(R.id.scanPicFile).performClick()
        assertEquals("DocConvertListActivity []", next())

        sheet(list, 0, R.id.renameItem)
        val rename = ShadowDialog.getLatestDialog()
        // Renaming to c keeps the original extension, giving c.pdf.
        rename.findViewById<EditText>(R.id.newFileName).setText("c")
        rename.findViewById<View>(R.id.okFileName).performClick()
        // After the rename, row 1 is still b.docx, so this removes it from disk and list.
        sheet(list, 1, R.id.deleteItem)
        assertEquals(listOf("c.pdf"), dir.list()!!.toList())
        assertEquals(listOf("c.pdf"), titles(list))

        File(dir, "c.pdf").delete()
        // Leaving the tab and coming back reloads the folder, which now holds nothing.
        page(home, 0)
        page(home, 1)
        waitUntil { list.adapter!!.itemCount == 0 }
        assertTrue(showsEmpty(tab))
    }

    @Test
    fun docConvertListSearchesAndDeletes() {
        val dir = fresh(ImageListToFileHelper.picScanFileResultDir.absolutePath)
        File(dir, "alpha.pdf").writeText("a")
        File(dir, "beta.docx").writeText("b")
        val act = Robolectric.buildActivity(DocConvertListActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.scanPicRecyclerView)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("图片管理库（2）", act.findViewById<TextView>(R.id.scanPicCount).text.toString())

        // ALP matches alpha.pdf, so the search ignores case.
        act.findViewById<EditText>(R.id.searchEditText).setText("ALP")
        assertEquals(listOf("alpha.pdf"), titles(list))
        sheet(list, 0, R.id.deleteItem)
        assertEquals(listOf("beta.docx"), dir.list()!!.toList())
        act.findViewById<EditText>(R.id.searchEditText).setText("zz")
        // A query matching nothing switches to the empty view.
        assertTrue(showsEmpty(act.window.decorView))
    }

    @Test
    fun scanFoldersListedFromDocumentsTabAndReopenInPictureToDoc() {
        val scans = fresh(ImageListToFileHelper.docScanDir)
        val one = File(scans, "scan1").apply { mkdirs(); File(this, "p.png").writeText("p"); File(this, "n.txt").writeText("n") }
        // scan2 is marked five seconds newer than scan1, so it is listed first.
        File(scans, "scan2").apply { mkdirs(); File(this, "q.jpg").writeText("q"); setLastModified(one.lastModified() + 5000) }
        fresh(DocConvertHelper.path)
        // The scan-folder button is visible on the documents tab even with an empty conversion
        // folder.
        page(home(), 1).findViewById<View>(R.id.fileScanFile).apply { assertTrue(isShown) }.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FileScanListActivity::class.java.name, intent.component!!.className)

        val act = Robolectric.buildActivity(FileScanListActivity::class.java, intent).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.scanPicRecyclerView)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("scan2", "scan1"), titles(list))
        assertEquals("扫描文件（2）", act.findViewById<TextView>(R.id.scanPicCount).text.toString())
        list.getChildAt(1).performClick()
        // Row 1 is scan1; only its picture is passed on, and n.txt is left out.
        assertEquals("PictureToDocActivity [from_scan_list_k=true, mode_k=scan, paths_k=[${File(one, "p.png")}]]", next())
    }

    @Test
    fun folderOpensSeeDirWhichListsAndDeletesItsFiles() {
        val dir = File(fresh(DocConvertHelper.path), "pics").apply { mkdirs() }
        File(dir, "p1.png").writeText("1")
        File(dir, "notes").writeText("2")
        val list0 = page(home(), 1).findViewById<RecyclerView>(R.id.docConvertRecyclerView)
        // The folder pics is a single item in the documents list; its files are not listed there.
        waitUntil { list0.adapter!!.itemCount == 1 }
        idle(100)
        list0.getChildAt(0).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SeeDirActivity::class.java.name, intent.component!!.className)

        val act = Robolectric.buildActivity(SeeDirActivity::class.java, intent).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.docConvertRecyclerView)
        // Sorted because the order of the two entries is not asserted; the index of notes is then
        // looked up.
        assertEquals(listOf("notes", "p1.png"), titles(list).sorted())
        val notes = titles(list).indexOf("notes")
        sheet(list, notes, R.id.renameItem)
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.newFileName).setText("memo")
            findViewById<View>(R.id.okFileName).performClick()
        }
        // With two rows, 1 - notes is the other row, p1.png.
        sheet(list, 1 - notes, R.id.deleteItem)
        assertEquals(listOf("memo"), dir.list()!!.toList())
        assertEquals(listOf("memo"), titles(list))

        val empty = File(dir, "empty").apply { mkdirs() }
        // path_k alone is enough for SeeDirActivity to list a folder; an empty one shows the empty
        // view and text.
        val act2 = Robolectric.buildActivity(SeeDirActivity::class.java, Intent().putExtra("path_k", empty.path)).setup().get()
        assertTrue(showsEmpty(act2.window.decorView))
        assertEquals("该文件夹下没有文件", act2.findViewById<TextView>(R.id.emptyText).text.toString())
        // The documents tab deletes the folder with what is in it.
        sheet(list0, 0, R.id.deleteItem)
        assertFalse(dir.exists())
        assertEquals(0, list0.adapter!!.itemCount)
    }

    @Test
    fun myTabShowsLoginStateAndOpensItsScreens() {
        val tab = page(home(), 3)
        val name = tab.findViewById<TextView>(R.id.user_name)
        assertEquals("注册/登录", name.text.toString())
        clickAll(tab, mapOf(
            R.id.login to "LoginActivity []", R.id.open_vip to "OpeningMemberActivity []",
            R.id.my_setting to "SettingActivity []", R.id.send_feedback to "SendFeedbackActivity []",
            R.id.customer_service to "${Intent.ACTION_VIEW} []",
        ))

        // Setting user info directly updates the tab without a real sign-in; UserInfo(1) gives an
        // ordinary user.
        AccountManager.userInfoData.value = UserInfo(1).apply { user_nick = "Tom" }
        idle()
        assertEquals("Tom", name.text.toString())
        assertEquals("普通用户", tab.findViewById<TextView>(R.id.user_type).text.toString())
        tab.findViewById<View>(R.id.login).performClick()
        // When signed in, the login entry asks to confirm sign-out; confirming clears the user and
        // starts no screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(AccountManager.user)
        assertEquals("注册/登录", name.text.toString())
        assertNull(next())
    }
}
