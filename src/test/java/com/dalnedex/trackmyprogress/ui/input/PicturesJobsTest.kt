/*
 * Covers pictures attached to an input. A signed-out user is sent to login first, storage
 * permission is requested, and a picked image is cropped by the Crop library into one of three
 * slots and kept with the entry on save. A picture in the chart's marker opens the viewer, and
 * ImageUtilKt.prepareToSendImages filters and shrinks images. A content provider registered under
 * the media authority before each test answers the media-store call. Helpers write real PNG files
 * to the external cache, poll background work with until, and read which picture each slot shows
 * from the request behind its image tag.
 */
package com.dalnedex.trackmyprogress.ui.input

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.PackageManager
import android.graphics.*
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.EXTRA_OUTPUT
import android.view.*
import android.widget.TextView
import com.dalnedex.trackmyprogress.*
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.ui.detail.ParamDetailActivity
import com.dalnedex.trackmyprogress.ui.detail.pictures.PicturesDetailActivity
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import com.dalnedex.trackmyprogress.util.ImageUtilKt
import com.dalnedex.trackmyprogress.widget.CustomMarkerView
import com.dalnedex.trackmyprogress.widget.LineChart
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.soundcloud.android.crop.Crop
import com.soundcloud.android.crop.CropImageActivity
import kotlinx.android.synthetic.main.activity_add_input.*
import kotlinx.android.synthetic.main.activity_main.fabButton
import kotlinx.android.synthetic.main.activity_pictures_detail.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PicturesJobsTest {

    /** The device's media store, which scans a file handed to the camera into a content Uri. */
    class MediaStore : ContentProvider() {
        /**
         * Any call answers with the same content Uri under EXTRA_STREAM. Queries, inserts and type
         * lookups give null, and updates and deletes report 0 rows.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) =
                Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1")) }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun device() {
        Robolectric.setupContentProvider(MediaStore::class.java, "media")
    }

    /** Lets the background threads work until check holds. */
    private fun until(check: () -> Boolean) {
        // Up to 300 tries, each sleeping 20 ms and then idling, so about 6 s of sleep before the
        // test fails.
        for (i in 1..300) if (check()) return else { Thread.sleep(20); idle(10) }
        fail()
    }

    /** A real picture, as a gallery or the camera leaves it. */
    private fun image(name: String, width: Int = 40) = Uri.fromFile(File(app.externalCacheDir, name).apply {
        // Width defaults to 40 and height is always 30; the file is written as a PNG at quality
        // 100.
        outputStream().use { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** Picks a picture in the chooser just started, accepts the crop, hands its result to into() and gives the cropped file's name. */
    private fun AddInputActivity.pick(into: () -> AddInputActivity = { this }): String {
        // The chooser the slot click started is answered with a picked image. The crop request
        // comes from background work, so it is polled for.
        val chooser = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(chooser, RESULT_OK, Intent().setData(image("picked.png")))
        until { shadowOf(this).nextStartedActivityForResult?.requestCode == Crop.REQUEST_CROP }
        val crop = next<CropImageActivity>(this)
        // The done button is clicked on each try until the crop activity finishes, since it may
        // not be ready on the first.
        until { crop.findViewById<View>(com.soundcloud.android.crop.R.id.btn_done).performClick(); crop.isFinishing }
        returnResult(crop, into())
        // The cropped file's name is the last segment of the output Uri the crop was given.
        return crop.intent.getParcelableExtra<Uri>(EXTRA_OUTPUT)!!.lastPathSegment!!
    }

    /** The name of the picture each slot shows (the one Glide was asked for), or null for the add icon. */
    private val AddInputActivity.slots get() = listOf(image1 to deleteImage1, image2 to deleteImage2, image3 to deleteImage3).map { (image, delete) ->
        image.tag.takeIf { delete.visibility == View.VISIBLE }
                ?.run { javaClass.getDeclaredField("model").apply { isAccessible = true }.get(this).toString().substringAfterLast('/') }
    }

    private fun AddInputActivity.delete(slot: View, answer: Int) {
        slot.performClick()
        latestDialog().run {
            assertEquals(string(R.string.remove_picture_question), message)
            click(answer)
        }
    }

    private fun signedInWeight() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("some-token", null))
        idle()
        store(param("Weight", "kg"))
    }

    @Test
    fun signedOutASlotOffersLoginThenPicturesAreCroppedInAndUploadedOnSave() {
        store(param("Weight", "kg"))
        val main = launchApp()
        main.fabButton.performClick()
        var input = next<AddInputActivity>(main)
        input.image2.performClick()
        latestDialog().run {
            assertEquals(string(R.string.add_picture_not_logged_ing), message)
            click(DialogInterface.BUTTON_POSITIVE)
        }
        val login = next<LoginActivity>(input)
        login.findViewById<ViewGroup>(R.id.googleLogin).getChildAt(0).performClick()
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, RESULT_OK, Intent().putExtra("idToken", "some-token"))
        // The local param is imported into the cloud store
        idle(4000)
        // The login result goes back to the input screen, which starts a new input screen that the
        // test carries on with.
        returnResult(login, input)
        input = next(input)

        input.image2.performClick()
        val request = shadowOf(input).lastRequestedPermission
        // Both requested permissions get the same answer. A denial shows the
        // read_storage_permission_not_granted dialog, and after the grant the same path goes on to
        // the chooser.
        fun answer(result: Int) = input.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(string(R.string.read_storage_permission_not_granted), latestDialog().message)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        answer(PackageManager.PERMISSION_GRANTED)
        // Though slot 2 was tapped, the picture lands in slot 1, because slots fill from the
        // first.
        assertEquals(listOf(input.pick(), null, null), input.slots)

        input.recyclerView.getChildAt(0).findViewById<TextView>(R.id.paramName).setText("70")
        input.clickMenu(R.id.action_save_input)
        idle(1300)
        val url = storedParams(main).single().entries.single().images.single()
        // The entry keeps one picture, whose stored URL must parse to the path of a non-empty
        // file; the URL serves as the assertion message.
        assertTrue(url, File(Uri.parse(url).path).length() > 0)
    }

    @Test
    fun aPictureTappedInTheMarkerOpensTheViewerThereTitledWithTheMarkerText() {
        signedInWeight()
        val (a, b) = listOf("a.png", "b.png").map { image(it).toString() }
        launchApp().let {
            ParamDataManager.addEntry(it, "Weight", Entry(100_000_000, "Weight", 70.0, arrayListOf(a, b)))
            ParamDataManager.addEntry(it, "Weight", Entry(200_000_000, "Weight", 71.0, arrayListOf(a)))
        }
        val main = launchApp()
        main.findViewById<ViewGroup>(R.id.recyclerView).getChildAt(0).performClick()
        val detail = next<ParamDetailActivity>(main)
        val chart = detail.findViewById<LineChart>(R.id.lineChart)

        fun touch(action: Int, x: Float, y: Float) = chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        // Taps the point nearest (x, y), then the picture near its lower right corner: the viewer's page, page count and indicator
        fun open(x: Float, y: Float, picture: Int): List<Int> {
            touch(MotionEvent.ACTION_DOWN, x, y)
            touch(MotionEvent.ACTION_UP, x, y)
            // Drawing the chart lays out the marker and sets drawingPosX and drawingPosY, which
            // the tap below needs.
            chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))
            val marker = chart.marker as CustomMarkerView
            val image = marker.findViewById<View>(picture)
            val rect = Rect(0, 0, image.width, image.height).also { marker.offsetDescendantRectToMyCoords(image, it) }
            // The picture's rect is moved into the marker's frame, then by the marker's draw
            // position into the chart's. The tap lands 2 px inside its lower right corner.
            touch(MotionEvent.ACTION_DOWN, marker.drawingPosX + rect.right - 2, marker.drawingPosY + rect.bottom - 2)
            return next<PicturesDetailActivity>(detail).run {
                // The viewer's title must match the marker's text.
                assertEquals(marker.findViewById<TextView>(R.id.tvContent).text, supportActionBar!!.title)
                listOf(viewPager.currentItem, viewPager.adapter!!.count, circleIndicator.visibility)
            }
        }
        // The first entry is the lower one, at the bottom left
        assertEquals(listOf(1, 2, View.VISIBLE), open(0f, chart.height.toFloat(), R.id.image2))
        assertEquals(listOf(0, 1, View.GONE), open(chart.width.toFloat(), 0f, R.id.image1))
    }

    @Test
    fun threePicturesAtMostAndDeletingOneAsksThenShiftsTheRestDown() {
        signedInWeight()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val main = launchApp()
        main.fabButton.performClick()
        val screen = Robolectric.buildActivity(AddInputActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        var input = screen.get()
        val a = input.run { image1.performClick(); pick() }
        // Turned while the crop is open: the new screen keeps the first picture and takes the crop
        val b = input.run { image1.performClick(); pick { screen.recreate().get().also { input = it; idle() } } }
        // Tapping slot 1 while it is filled still opens the chooser, and each new picture takes
        // the next free slot, giving a, b, c.
        val c = input.run { image1.performClick(); pick() }
        assertEquals(listOf(a, b, c), input.slots)
        input.image3.performClick()
        // With three pictures in place, no chooser is started.
        assertNull(shadowOf(input).nextStartedActivityForResult)

        // Declining the question keeps all three pictures.
        input.delete(input.deleteImage2, DialogInterface.BUTTON_NEGATIVE)
        input.delete(input.deleteImage1, DialogInterface.BUTTON_POSITIVE)
        // Deleting slot 1 shifts b and c down one slot each.
        assertEquals(listOf(b, c, null), input.slots)
        input.delete(input.deleteImage2, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(b, null, null), input.slots)
        input.image3.performClick()
        // The tap on slot 3 puts the new picture in slot 2, the first free one.
        assertEquals(listOf(b, input.pick(), null), input.slots)
    }

    /**
     * Collects every path list the callback receives; shot.jpeg names the camera's file.
     */
    private fun prepare(data: Intent?) =
            mutableListOf<String>().also { ImageUtilKt.prepareToSendImages(app, data, "shot.jpeg") { paths -> it += paths } }

    @Test
    fun preparedPicturesAreTheExistingImagesOfTheClipDataOrCameraHalvedToAtMost2048Px() {
        image("shot.jpeg")
        // With no data, the camera file is used; it is returned from the app's cache dir though it
        // was written to the external cache.
        assertEquals(listOf(File(app.cacheDir, "shot.jpeg").path), prepare(Intent()))
        val gone = image("gone.png").also { File(it.path).delete() }
        val text = Uri.fromFile(File(app.externalCacheDir, "notes.txt").apply { writeText("70 kg") })
        val clip = ClipData.newRawUri(null, image("a.png")).apply { addItem(ClipData.Item(text)); addItem(ClipData.Item(gone)) }
        // When clip data is present, the data Uri b.png is not returned. The text file and the
        // deleted image are dropped, keeping only a.png.
        assertEquals(listOf("a.png"), prepare(Intent().setData(image("b.png")).apply { clipData = clip }).map { File(it).name })
        // The missing-picture toast uses the plural form for 2, one for each dropped item.
        assertEquals(app.resources.getQuantityText(R.plurals.image_not_found_text, 2), latestToast())
        // Worked: 2048 is kept and 4096 halves to 2048, while 4100 halves to 2050, still above
        // 2048, then again to 1025.
        assertEquals(listOf(2048, 2048, 1025), listOf(2048, 4096, 4100).map {
            BitmapFactory.decodeFile(prepare(Intent().setData(image("w$it.png", it))).single()).width
        })
    }
}
