/*
 * Collects one value per tracked parameter for a chosen day, with up to three optional pictures,
 * and saves them as entries. Parameters come from ParamDataManager into AddInputAdapter. Pictures
 * go through a chain of results: a chooser, a background copy step, a crop into the external
 * cache, and then a slot. The ordered selectedPictures list drives three fixed image slots, and
 * its index i is always shown in slot i+1. On save, pictures are first uploaded to Firebase
 * Storage when a user is logged in, and the returned URLs are attached to every entry created.
 */
package com.dalnedex.trackmyprogress.ui.input

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.data.ParamDataManager
import com.dalnedex.trackmyprogress.data.SharedPreferencesManager
import com.dalnedex.trackmyprogress.model.Entry
import com.dalnedex.trackmyprogress.model.Param
import com.dalnedex.trackmyprogress.model.UserNotLoggedInException
import com.dalnedex.trackmyprogress.service.ReminderNotificationJobService
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.dalnedex.trackmyprogress.ui.login.LoginActivity
import com.dalnedex.trackmyprogress.ui.main.MainActivity
import com.dalnedex.trackmyprogress.util.Const
import com.dalnedex.trackmyprogress.util.ImageUtilKt
import com.dalnedex.trackmyprogress.util.InputReminderNotificationHelper
import com.dalnedex.trackmyprogress.util.PermissionUtils
import com.dalnedex.trackmyprogress.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.soundcloud.android.crop.Crop
import kotlinx.android.synthetic.main.activity_add_input.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.Date
import java.util.LinkedHashMap
import kotlin.text.removePrefix
import kotlin.text.startsWith

class AddInputActivity : BaseActivity() {

    companion object {
        /**
         * Caps selectedPictures and matches the three image slots and delete buttons wired in
         * onCreate.
         */
        const val MAX_PICTURES = 3
        private const val READ_PERMISSION_REQUEST_ID = 1
        private const val PICK_IMAGE_REQUEST = 2
        const val LOGIN_REQUEST = 3
        /**
         * Filled with System.currentTimeMillis() in startPhotoPicker, so each pick gets a new file
         * name for the chooser intent.
         */
        private const val FILENAME_NAME = "picture_%s.jpeg"
        /**
         * Padding for the add-a-photo placeholder; loadImage sets it back to zero once a real
         * picture fills the slot.
         */
        private val IMAGE_PADDING = Utils.convertDpToPixel(36).toInt()
    }

    /**
     * Assigned only inside the ParamDataManager callback, so the save action checks isInitialized
     * before reading it.
     */
    private lateinit var mAdapter: AddInputAdapter
    /**
     * Midnight UTC of the chosen day, in milliseconds; set in onCreate through setTodayDate and
     * changed by the date picker.
     */
    private var selectedDateTime: Long = 0
    /**
     * Name of the file the chooser is asked to produce; getPhotoAsync passes it on after
     * PICK_IMAGE_REQUEST returns.
     */
    private lateinit var currentSelectedPhoto: String
    /**
     * Crop target chosen in getPhotoAsync and read back when Crop.REQUEST_CROP returns; it must
     * outlive a recreation, hence onSaveInstanceState.
     */
    private lateinit var croppedPhotoUri: Uri
    /**
     * URIs as strings, in slot order; deletePicture shifts later items down, and the slots are
     * redrawn to match.
     */
    private val selectedPictures: ArrayList<String> = ArrayList()
    /**
     * Set when the screen was opened from the reminder notification; leaving without saving then
     * schedules a new reminder.
     */
    private var fromNotification = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_input)
        dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0)
        fromNotification = intent?.getBooleanExtra("FromNotification", false) ?: false
        if (fromNotification) {
            Answers.getInstance().logCustom(CustomEvent("ReminderNotificationOpen"))
        }
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp)
        }
        // The adapter and list are set up only when the parameters are delivered, which may be
        // after onCreate returns.
        ParamDataManager.getAllParams(this) {
            mAdapter = AddInputAdapter(it)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = mAdapter
            recyclerView.isNestedScrollingEnabled = false
        }
        setTodayDate()
        dateText.setOnClickListener {
            openDateSelector()
        }

        // Opening this screen dismisses the pending reminder notification, whichever way it was
        // opened.
        val clearNotification = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        clearNotification.cancel(ReminderNotificationJobService.NOTIFICATION_ID)
        Answers.getInstance().logCustom(CustomEvent("Ad Shown"))

        // All three slots share this listener, so tapping any slot adds the next picture at the
        // end of the list rather than into that slot. When three pictures are already chosen, the
        // tap does nothing.
        val clickListener = View.OnClickListener {
            if (Utils.isUserLoggedIn()) {
                if (selectedPictures.size < MAX_PICTURES) {
                    startPhotoPicker()
                }
            } else {
                AlertDialog.Builder(this)
                    .setMessage(R.string.add_picture_not_logged_ing)
                    .setPositiveButton(R.string.log_in) { _, _ ->
                        startActivityForResult<LoginActivity>(LOGIN_REQUEST)
                    }
                    .setNegativeButton(R.string.rate_dialog_not_now, null)
                    .show()
            }
        }

        image1.setOnClickListener(clickListener)
        image2.setOnClickListener(clickListener)
        image3.setOnClickListener(clickListener)
        // Each delete button passes the list index matching its slot, 0 to 2.
        deleteImage1.setOnClickListener {
            showDeleteImageConfirmationDialog(0)
        }
        deleteImage2.setOnClickListener {
            showDeleteImageConfirmationDialog(1)
        }
        deleteImage3.setOnClickListener {
            showDeleteImageConfirmationDialog(2)
        }

        // A recreated screen takes back its pictures and the picker and crop files it waits for.
        savedInstanceState?.run {
            getString("currentSelectedPhoto")?.let { currentSelectedPhoto = it }
            getParcelable<Uri>("croppedPhotoUri")?.let { croppedPhotoUri = it }
            // Re-adding through addSelectedPicture fills the slots again in order, starting from
            // the empty list that a new instance holds.
            getStringArrayList("selectedPictures")?.forEach { addSelectedPicture(Uri.parse(it)) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both lateinit fields are set only once a picture has been picked, so writing them before
        // that would throw.
        if (::currentSelectedPhoto.isInitialized) outState.putString("currentSelectedPhoto", currentSelectedPhoto)
        if (::croppedPhotoUri.isInitialized) outState.putParcelable("croppedPhotoUri", croppedPhotoUri)
        outState.putStringArrayList("selectedPictures", selectedPictures)
    }

    private fun showDeleteImageConfirmationDialog(position: Int) {
        AlertDialog.Builder(this).setMessage(R.string.remove_picture_question)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                deletePicture(position)
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Removes index position and moves the later pictures one slot to the left, then restores the
     * slot that became empty. Example: with A, B and C, deleting 0 leaves B and C. Slot 3 goes
     * back to the placeholder, slot 2 loads C and slot 1 loads B. The position comes only from the
     * delete buttons, which are visible only on filled slots.
     */
    private fun deletePicture(position: Int) {
        selectedPictures.removeAt(position)
        when (position) {
            0 -> {
                if (selectedPictures.size == 2) {
                    restoreAddImage(image3, deleteImage3)
                    loadImage(image2, selectedPictures[1])
                    loadImage(image1, selectedPictures[0])
                } else if (selectedPictures.size == 1) {
                    restoreAddImage(image2, deleteImage2)
                    loadImage(image1, selectedPictures[0])
                } else {
                    restoreAddImage(image1, deleteImage1)
                }
            }
            1 -> {
                // A size of 2 after removal means the list held three: the last picture moves from
                // slot 3 to slot 2.
                if (selectedPictures.size == 2) {
                    restoreAddImage(image3, deleteImage3)
                    loadImage(image2, selectedPictures[1])
                } else {
                    restoreAddImage(image2, deleteImage2)
                }
            }
            2 -> {
                restoreAddImage(image3, deleteImage3)
            }
        }
    }

    /**
     * Puts a slot back to its empty state: the placeholder icon, its padding, and a hidden delete
     * button.
     */
    private fun restoreAddImage(imageView: ImageView, closeImageView: ImageView) {
        imageView.setImageResource(R.drawable.ic_add_a_photo)
        imageView.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING)
        closeImageView.visibility = View.GONE
    }

    /**
     * The dialog always opens on today rather than the current choice, and maxDate stops future
     * days from being picked.
     */
    private fun openDateSelector() {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                updateSelectedDate(year, month, dayOfMonth)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    private fun setTodayDate() {
        val calendar = Calendar.getInstance()
        updateSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    private fun updateSelectedDate(year: Int, month: Int, dayOfMonth: Int) {
        // Normalises the picked day to 00:00:00.000 UTC so every entry saved for that day carries the
        // same timestamp in every zone. The month is zero-based, as Calendar and DatePicker both use.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.set(year, month, dayOfMonth, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        selectedDateTime = calendar.timeInMillis
        dateText.text = Utils.formatDate(this, selectedDateTime)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_input, menu)
        return true
    }

    /**
     * Saving needs at least one non-null value from the adapter. If the list is not loaded yet,
     * the map is empty and the same prompt is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_input -> {
                val values = if (::mAdapter.isInitialized) {
                    mAdapter.getMapValues()
                } else {
                    emptyMap()
                }
                if (values.values.filterNotNull().isEmpty()) {
                    toast(R.string.one_value_added)
                } else {
                    InputReminderNotificationHelper.scheduleReminderNotification(this)
                    Answers.getInstance().logCustom(CustomEvent("InputAdded"))
                    // Pictures are uploaded only for a logged-in user; otherwise the entries are
                    // saved with an empty picture list and the selection is dropped.
                    if (selectedPictures.isNotEmpty() && Utils.isUserLoggedIn()) {
                        uploadPictures(selectedPictures) {
                            saveEntriesAndFinish(values, it)
                        }
                    } else {
                        saveEntriesAndFinish(values)
                    }
                    // Runs right after the upload is started, so the flag is set before the
                    // entries themselves are written.
                    SharedPreferencesManager.setAnyParamAdded(this)
                }
                true
            }
            android.R.id.home -> {
                // Leaving through the up button after a reminder schedules the next one; a save
                // schedules it in the branch above.
                if (fromNotification) {
                    InputReminderNotificationHelper.scheduleReminderNotification(this)
                }
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts every upload at once and counts completions, whether they succeed or fail. The
     * listener fires once the count reaches the list size. Failed uploads show a toast and are
     * left out, so two successes out of three give a list of two URLs. URLs are added in the order
     * uploads finish, not in selection order.
     */
    private fun uploadPictures(selectedPictures: ArrayList<String>, listener: (ArrayList<String>) -> Unit) {
        val progressDialog = ProgressDialog.show(this, null, getString(R.string.uploading_images))
        var uploadedPicturesCount = 0
        val picturesUrls = ArrayList<String>()
        selectedPictures.forEach {
            uploadPicture(it) { url ->
                uploadedPicturesCount++
                if (url != null) {
                    picturesUrls.add(url)
                } else {
                    toast(R.string.error_uploading_images)
                }
                if (uploadedPicturesCount == selectedPictures.size) {
                    progressDialog.dismiss()
                    listener(picturesUrls)
                }
            }
        }
    }

    private fun uploadPicture(path: String, listener: (url: String?) -> Unit) {
        val firebaseAuth = FirebaseAuth.getInstance()
        val userId = firebaseAuth.currentUser?.uid
        if (userId != null) {
            var uploadPath = path
            if (path.startsWith("file://")) {
                uploadPath = path.removePrefix("file://")
            }
            val file = File(uploadPath)
            val storageRef = FirebaseStorage.getInstance().getReference(userId + "/params")
            storageRef.child(file.name)
                .putFile(Uri.fromFile(file))
                .addOnFailureListener {
                    it.printStackTrace()
                    Crashlytics.logException(it)
                    // On upload failure the local copy is deleted along with reporting null.
                    file.delete()
                    listener(null)
                }
                .addOnSuccessListener {
                    it?.metadata?.reference?.downloadUrl?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            listener(task.result.toString())
                        } else {
                            listener(null)
                        }
                    }
                }
        } else {
            Crashlytics.logException(UserNotLoggedInException())
            listener(null)
        }
    }

    override fun onBackPressed() {
        // Like the up button, leaving with back after a reminder schedules a new one.
        super.onBackPressed()
        if (fromNotification) {
            InputReminderNotificationHelper.scheduleReminderNotification(this)
        }
    }

    /**
     * Null values are dropped while keeping the adapter's order. Then one entry per remaining
     * parameter is written, each with the same date and the same picture URL list.
     */
    private fun saveEntriesAndFinish(values: Map<Param, Double?>, picturesUrls: ArrayList<String> = ArrayList()) {
        val filteredValues = LinkedHashMap<Param, Double?>()
        for ((key, value) in values) {
            if (value != null) {
                filteredValues[key] = value
            }
        }
        for ((key) in filteredValues) {
            val entry = Entry(
                selectedDateTime,
                key.name,
                filteredValues[key] ?: 0.0,
                picturesUrls
            )
            ParamDataManager.addEntry(this, key.id, entry)
        }
        Snackbar.make(root, R.string.save_ok, Snackbar.LENGTH_LONG).show()
        // The screen stays open for Const.CLOSE_ACTIVITY_TIME so the snackbar can be seen. It then
        // reports RESULT_OK. If nothing lies beneath it in the task, it opens MainActivity before
        // finishing.
        Handler().postDelayed({
            this.runOnUiThread {
                setResult(Activity.RESULT_OK)
                if (isTaskRoot) {
                    startActivity<MainActivity>()
                }
                finish()
            }
        }, Const.CLOSE_ACTIVITY_TIME)
    }

    /**
     * Asks for both storage permissions first; once they are granted, onRequestPermissionsResult
     * calls back here to open the chooser.
     */
    internal fun startPhotoPicker() {
        val permissions = listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (PermissionUtils.arePermissionsGranted(this, permissions)) {
            currentSelectedPhoto = String.format(FILENAME_NAME, System.currentTimeMillis())
            startActivityForResult(Utils.getPickImageChooserIntent(this, currentSelectedPhoto, false),
                PICK_IMAGE_REQUEST)
        } else {
            PermissionUtils.requestPermissions(this, permissions, READ_PERMISSION_REQUEST_ID)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == READ_PERMISSION_REQUEST_ID) {
            // Only the first result is checked. An empty array, which can happen when the request
            // is interrupted, counts as denied.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.read_storage_permission_not_granted)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } else {
                startPhotoPicker()
            }
        }
    }

    /**
     * Results arrive in this order: PICK_IMAGE_REQUEST leads to the crop, and the crop leads to a
     * new slot. A cancel or any other result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK -> getPhotoAsync(data)
            requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK -> {
                addSelectedPicture(croppedPhotoUri)
            }
            // After a successful login the screen starts a fresh copy of itself and closes, so the
            // next picture tap takes the logged-in path. Values entered so far are not carried
            // over.
            requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK -> {
                startActivity<AddInputActivity>()
                finish()
            }
        }
    }

    /**
     * Copying the chosen image runs on a new thread. The crop is started back on the UI thread,
     * because it launches an activity for its result.
     */
    private fun getPhotoAsync(data: Intent?) {
        Thread(Runnable {
            ImageUtilKt.prepareToSendImages(this, data, currentSelectedPhoto) { images ->
                runOnUiThread {
                    if (images.isNotEmpty()) {
                        // A time-based name in externalCacheDir gives each crop its own output
                        // file.
                        val file = File(externalCacheDir, "${System.currentTimeMillis()}.jpg")
                        croppedPhotoUri = Uri.fromFile(file)
                        // Only the first prepared image is cropped, even if the chooser returned
                        // several.
                        Crop.of(Uri.fromFile(File(images[0])), croppedPhotoUri).start(this)
                    } else {
                        toast(resources.getQuantityText(R.plurals.image_not_found_text, 1))
                    }
                }
            }
        }).start()
    }

    /**
     * The new list size decides the slot, so size 1 fills slot 1, and so on. A fourth picture is
     * ignored.
     */
    private fun addSelectedPicture(uri: Uri) {
        if (selectedPictures.size < MAX_PICTURES) {
            selectedPictures.add(uri.toString())
            when {
                selectedPictures.size == 1 -> {
                    loadImage(image1, uri)
                    deleteImage1.visibility = View.VISIBLE
                }
                selectedPictures.size == 2 -> {
                    loadImage(image2, uri)
                    deleteImage2.visibility = View.VISIBLE
                }
                selectedPictures.size == 3 -> {
                    loadImage(image3, uri)
                    deleteImage3.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * skipMemoryCache stops a new picture from being shown from stale memory-cached data. Padding
     * is cleared so the picture fills the slot.
     */
    private fun loadImage(image: ImageView, uri: Uri) {
        Glide.with(this)
            .load(uri)
            .apply(RequestOptions().centerCrop().skipMemoryCache(true))
            .into(image)
        image.setPadding(0, 0, 0, 0)
    }

    /**
     * Same as the Uri version, but takes the stored string; deletePicture uses it to redraw the
     * shifted slots.
     */
    private fun loadImage(image: ImageView, path: String) {
        Glide.with(this)
            .load(path)
            .apply(RequestOptions().centerCrop().skipMemoryCache(true))
            .into(image)
        image.setPadding(0, 0, 0, 0)
    }
}
