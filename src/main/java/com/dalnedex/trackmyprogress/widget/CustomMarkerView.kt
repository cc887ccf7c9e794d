/*
 * Draws a chart marker that shows a point's value, an optional unit and its date, plus up to three
 * of the point's picture thumbnails that open a picture detail screen when tapped. refreshContent
 * fills the views from the highlighted Entry, whose data holds the picture URLs, and loadImage
 * loads each thumbnail with Glide and sets its click handler. draw records where the marker was
 * last placed on the chart, and onMarkedClicked uses that position to turn a chart touch into
 * marker coordinates and click the thumbnail under it. The hosting LineChart sets unit and
 * picturesEnabled and forwards touches inside the marker, so draw must have run before touches map
 * correctly.
 */
package com.dalnedex.trackmyprogress.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.AppCompatImageView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.ui.detail.pictures.PicturesDetailActivity
import com.dalnedex.trackmyprogress.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

@SuppressLint("ViewConstructor")
class CustomMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    /**
     * Cached result of getOffset, built on its first call.
     */
    private var mOffset: MPPointF? = null
    /**
     * Chart coordinates of the marker's top-left corner at its last draw; LineChart.onTouchEvent
     * and onMarkedClicked read this and drawingPosY.
     */
    var drawingPosX: Float = 0f
    var drawingPosY: Float = 0f
    /**
     * Unit name shown after the value, set by LineChart.setData; when null the text is just the
     * value, a dash and the date.
     */
    var unit: String? = null
    /**
     * When false, refreshContent hides every thumbnail even if the entry has pictures.
     */
    var picturesEnabled: Boolean = true

    /**
     * Updates the content of this view to show the value, unit, date and pictures of the given Entry.
     *
     * @param e     The Entry the MarkerView belongs to.
     * @param highlight The highlight object contains information about the highlighted value.
     */
    override fun refreshContent(e: Entry?, highlight: Highlight?) {

        // The text is the formatted y, a space, the unit and a space when set, then "- " and the
        // date converted back from the hour-based x value.
        var content = Utils.formatFloat(e!!.y) + " "
        val text = StringBuilder(content)

        if (unit != null) {
            text.append("$unit ")
        }

        content = text.append("- ${Utils.formatDate(context, LineChart.toDate(e.x))}").toString()
        findViewById<TextView>(R.id.tvContent).text = content

        // The entry data is the list of picture URLs that LineChart.getChartEntryValues attaches
        // to each point.
        if (e.data != null && picturesEnabled) {

            val images = e.data as ArrayList<String>

            // Each slot is shown only when the list has a URL at its index, so with two URLs
            // image1 and image2 are shown and image3 is hidden.
            if (images.isNotEmpty()) {
                image1.visibility = VISIBLE
                loadImage(image1, images[0], images, 0, content)
            } else {
                image1.visibility = GONE
                image2.visibility = GONE
                image3.visibility = GONE
            }

            if (images.size > 1) {
                image2.visibility = VISIBLE
                loadImage(image2, images[1], images, 1, content)
            } else {
                image2.visibility = GONE
                image3.visibility = GONE

            }

            if (images.size > 2) {
                image3.visibility = VISIBLE
                loadImage(image3, images[2], images, 2, content)
            } else {
                image3.visibility = GONE

            }

        } else {
            image1.visibility = GONE
            image2.visibility = GONE
            image3.visibility = GONE
        }
        // The base class measures and lays out the marker after its content has changed.
        super.refreshContent(e, highlight)
    }

    private fun loadImage(imageView: ImageView, url: String, images: ArrayList<String>, index: Int, content: String) {

        val options = RequestOptions()
                .centerCrop()
                .dontAnimate()
                .placeholder(R.drawable.ic_image)
                .error(R.drawable.ic_image)

        Glide.with(imageView.context).load(url).apply(options).into(imageView)

        // A tap opens the detail screen with the whole URL list, this thumbnail's index and the
        // marker text.
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                PicturesDetailActivity.launch(imageView.context, images, index, content)
            }
        })

    }

    /**
     * These getters call findViewById on every access instead of holding the views.
     */
    private val image1 get() = findViewById<AppCompatImageView>(R.id.image1)
    private val image2 get() = findViewById<AppCompatImageView>(R.id.image2)
    private val image3 get() = findViewById<AppCompatImageView>(R.id.image3)

    override fun getOffset(): MPPointF {

        // The offset is computed once from the size at the first call; a 200×100 marker gets
        // (-100, -100), centring it horizontally above the point.
        if (mOffset == null) {
            // center the marker horizontally and place it above the point
            mOffset = MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
        }

        return mOffset!!
    }

    fun onMarkedClicked(event: MotionEvent) {

        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {

            //We want to process click events only at ACTION_DOWN
            val touchX = event.x - drawingPosX
            // The touch is made relative to the marker; a marker drawn at (250, 300) and touched
            // at (270, 340) gives (20, 40).
            val touchY = event.y - drawingPosY

            val imgRect1 = Rect()
            // getHitRect gives each thumbnail's bounds in its parent's coordinates, which are
            // compared with the marker-relative touch.
            image1.getHitRect(imgRect1)

            val imgRect2 = Rect()
            image2.getHitRect(imgRect2)

            val imgRect3 = Rect()
            image3.getHitRect(imgRect3)

            if (imgRect1.contains(touchX.toInt(), touchY.toInt())) {
                image1.performClick()
            }

            if (imgRect2.contains(touchX.toInt(), touchY.toInt())) {
                image2.performClick()
            }

            if (imgRect3.contains(touchX.toInt(), touchY.toInt())) {
                image3.performClick()
            }

        }
    }

    override fun draw(canvas: Canvas, posX: Float, posY: Float) {
        super.draw(canvas, posX, posY)
        // The stored position uses the offset actually applied for this point, which may differ
        // from getOffset.
        val offset = getOffsetForDrawingAtPoint(posX, posY)
        drawingPosX = posX + offset.x
        drawingPosY = posY + offset.y
    }


}
