/*
 * Shows a list of picture URIs as full-screen, zoomable pages. launch puts the list, a start index
 * and a title into the intent extras. onCreate reads those extras back under the same keys. It
 * then builds the pager adapter, which makes one PhotoView per page and fills it through Glide.
 * After that it selects the start page and attaches the dot indicator, hiding it when there are
 * fewer than two pictures.
 */
package com.dalnedex.trackmyprogress.ui.detail.pictures

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.dalnedex.trackmyprogress.R
import com.dalnedex.trackmyprogress.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.android.synthetic.main.activity_pictures_detail.*
import org.jetbrains.anko.startActivity
import java.util.ArrayList

class PicturesDetailActivity : BaseActivity() {

    /**
     * Each page is a new PhotoView, and that view is also the key object returned for the page,
     * which is why isViewFromObject and destroyItem cast back to it.
     */
    inner class ImagesAdapter(private var mContext: Context,
                              private val imagesUri: List<String>) : PagerAdapter() {
        /**
         * Identity check, so a page matches only the exact PhotoView created for it.
         */
        override fun isViewFromObject(v: View, obj: Any): Boolean = v === obj as PhotoView

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = PhotoView(mContext)
            // Glide loads the URI string at this position into the view; the order of the list is
            // the order of the pages.
            Glide.with(mContext).load(imagesUri[position]).into(image)
            (container as ViewPager).addView(image, 0)
            return image
        }

        /**
         * Removes the same PhotoView that instantiateItem returned for this position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            (container as ViewPager).removeView(obj as PhotoView)
        }

        override fun getCount(): Int = imagesUri.size
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pictures_detail)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp)
            title = intent.getStringExtra(TITLE)
        }

        val images = intent.getStringArrayListExtra(PICTURES)

        viewPager.adapter = ImagesAdapter(this, images)
        // Start page, 0 when the extra is missing; set after the adapter so the pager has pages to
        // move to.
        viewPager.currentItem = intent.getIntExtra(INDEX, 0)

        // Attached after the adapter is set so the indicator can see the pages.
        circleIndicator?.setViewPager(viewPager)

        // No page indicator needed for a single picture
        if (images.size < 2) {
            circleIndicator.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // Up closes this screen rather than navigating to a parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    companion object {
        private const val PICTURES = "pictures"
        private const val INDEX = "index"
        private const val TITLE = "title"


        /**
         * Uses the keys onCreate reads. The index picks the first page shown, for example index 2
         * with five images opens on the third picture.
         */
        fun launch(context: Context, images: ArrayList<String>, index: Int, title: String) {
            context.startActivity<PicturesDetailActivity>(
                    PICTURES to images,
                    INDEX to index,
                    TITLE to title
            )
        }
    }
}
