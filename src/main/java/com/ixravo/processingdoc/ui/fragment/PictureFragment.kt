/*
 * Shows one image in a zoomable PhotoView through Glide, with the path held in the imagePath
 * LiveData. The path comes from the constructor or, after recreation, from arguments in onCreate.
 * Each later notifyImage call reloads the view through the observer. useCacheNotifyImage and
 * setBitmap draw straight into the view and bypass imagePath. A click listener may be set before
 * or after the view exists.
 */
package com.ixravo.processingdoc.ui.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixravo.processingdoc.R
import com.telnolin.myutils.photoview.PhotoView

class PictureFragment() : Fragment(R.layout.fragment_picture) {
    /**
     * The path is also put in arguments so that a fragment recreated through the empty constructor
     * can get it back in onCreate.
     */
    constructor(img: String) : this() {
        val bundle = Bundle()
        bundle.putString("img", img)
        arguments = bundle
        imagePath.value = img
    }

    private var onClickListener: View.OnClickListener? = null
    val imagePath: MutableLiveData<String> = MutableLiveData()

    /**
     * A recreated fragment gets its arguments after construction, so they are read here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("img")?.let {
            // Only an empty value is filled, so a path already set by this instance's constructor
            // or by notifyImage is not overwritten.
            if (imagePath.value == null) {
                imagePath.value = it
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imagePath.observe(viewLifecycleOwner) {
            // Memory and disk caches are skipped, so each new path value is loaded from its source
            // rather than from Glide's cache.
            Glide.with(requireView().findViewById<PhotoView>(R.id.imageView))
                .load(it)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(requireView().findViewById<PhotoView>(R.id.imageView))
        }

        requireView().findViewById<PhotoView>(R.id.imageView).setOnClickListener(onClickListener)
    }

    fun notifyImage(path: String) {
        imagePath.value = path
    }

    fun useCacheNotifyImage(path: String) {
        // Returns without loading when the fragment is not attached. This loader keeps Glide's
        // default caching, so an unchanged path may be served from cache.
        if (!isAdded) return
        Glide.with(requireView().findViewById<PhotoView>(R.id.imageView))
            .load(path)
            .into(requireView().findViewById<PhotoView>(R.id.imageView))
    }

    fun setBitmap(bitmap: Bitmap) {
        Glide.with(requireView().findViewById<PhotoView>(R.id.imageView))
            .load(bitmap)
            .into(requireView().findViewById<PhotoView>(R.id.imageView))
    }

    fun setOnClickListener(o: View.OnClickListener) {
        onClickListener = o
        // Before the view exists the stored listener is applied in onViewCreated
        view?.findViewById<PhotoView>(R.id.imageView)?.setOnClickListener(o)
    }
}
