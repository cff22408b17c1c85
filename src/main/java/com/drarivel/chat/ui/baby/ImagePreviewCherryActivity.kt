/*
 * Shows a swipeable full-screen preview of images given as path strings, opening at a chosen page.
 * The companion's start packs the paths and the start index into the intent, and onCreate reads
 * them back into imagePaths. Each page is a PhotoView built on demand, tagged with its position
 * and filled by ImageLoader callbacks.
 */
package com.drarivel.chat.ui.baby

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.drarivel.chat.ViewIds
import com.drarivel.chat.im.events.ImageLoader
import com.drarivel.chat.ui.BaseCherryActivity
import com.drarivel.video.R
import uk.co.senab.photoview.PhotoView

class ImagePreviewCherryActivity : BaseCherryActivity() {
    private var imagePaths: ArrayList<String> = arrayListOf()

    companion object {
        // Uses the keys "path" and "index", which onCreate reads back; index is not checked
        // against the list size.
        fun start(context: Context, paths: ArrayList<String>, index: Int) {
            context.startActivity(
                    Intent(context, ImagePreviewCherryActivity::class.java)
                            .putStringArrayListExtra("path", paths)
                            .putExtra("index", index))
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image_preview)
        findViewById<View>(R.id.close).setOnClickListener { finish() }

        // A missing extra yields an empty list, so the pager shows zero pages. This must run
        // before the adapter is attached, because getCount reads imagePaths.
        imagePaths = intent.getStringArrayListExtra("path") ?: arrayListOf()
        findViewById<ViewPager>(ViewIds.viewPager).adapter = ImagePagerAdapter()
        // Passing false jumps straight to the page with no scroll animation; the index defaults to
        // 0.
        findViewById<ViewPager>(ViewIds.viewPager)
                .setCurrentItem(intent.getIntExtra("index", 0),false)
    }

    private inner class ImagePagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return imagePaths.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the PhotoView itself as the page key, so an identity check
            // is enough.
            return view === obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView: PhotoView = PhotoView(this@ImagePreviewCherryActivity)
            container.addView(imageView)
            imageView.tag = position
            val path = imagePaths.get(position)
            // Loading happens in two stages. After loadBitmap calls back, the cache is queried.
            // The cached bitmap is shown first; otherwise the first bitmap is used, but only if it
            // is non-null and not recycled.
            ImageLoader.loadBitmap(
                    path,
                    this@ImagePreviewCherryActivity
            ) { bitmap ->
                if (!isFinishing) {
                    ImageLoader.loadBitmapFromCache(
                        path, this@ImagePreviewCherryActivity
                    ) {
                        if (!isFinishing) {
                            // Ignore results that arrive after the view was reused for another page
                            val viewTag: Int = imageView.tag as Int
                            if (viewTag == position) {
                                if (it != null) {
                                    imageView.setImageBitmap(it)
                                } else {
                                    if (bitmap != null && !bitmap.isRecycled) {
                                        imageView.setImageBitmap(bitmap)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // obj is the PhotoView that instantiateItem returned for this position.
            container.removeView(obj as View)
        }
    }
}
