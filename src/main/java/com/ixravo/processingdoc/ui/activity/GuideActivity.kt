/*
 * Runs a three-page onboarding pager backed by an inline RecyclerView adapter over a fixed
 * drawable array. Each bound page loads its image with Glide and sets up the bottom button by
 * position. Earlier pages advance the pager by one. The last page opens HomeActivity and finishes
 * this activity so back does not return here, and its button pulses.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixravo.processingdoc.R
import com.telnolin.myutils.base.BaseViewHolder

import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : AppCompatActivity(R.layout.activity_guide) {
    // Page order and page count both come from this array; getItemCount and the last-page check
    // read its size.
    private val guideGif by lazy {
        arrayOf(
            R.drawable.ic_start_splash1,
            R.drawable.ic_start_splash2,
            R.drawable.ic_start_splash3
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        guideImage.adapter = object : RecyclerView.Adapter<BaseViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                return BaseViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_guide, parent, false)
                )
            }

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                val guideImage = holder.getView<ImageView>(R.id.guideImage)
                Glide.with(guideImage).load(guideGif[position]).into(guideImage)

                val next = holder.getView<TextView>(R.id.nextPage)
                // With three entries, positions 0 and 1 take this branch and position 2 takes the
                // last-page one.
                if (position != guideGif.size - 1) {
                    next.text = "下一步"
                    next.setOnClickListener {
                        this@GuideActivity.guideImage.currentItem = position + 1
                    }
                } else {
                    next.setOnClickListener {
                        startActivity(Intent(this@GuideActivity, HomeActivity::class.java))
                        finish()
                    }
                    // Posting waits until the button is laid out, so width and height are measured
                    // before the pivot is taken; the scale runs from 0.9 to 1.1 about the centre
                    // and, reversing forever at 500 ms per pass, pulses once a second.
                    next.post {
                        next.startAnimation(
                            ScaleAnimation(
                                0.9f,
                                1.1f,
                                0.9f,
                                1.1f,
                                next.width / 2f,
                                next.height / 2f
                            ).apply {
                                repeatMode = Animation.REVERSE
                                repeatCount = Animation.INFINITE
                                duration = 500
                            }
                        )
                    }
                    next.text = "立即开启"
                }
            }

            override fun getItemCount() = guideGif.size

        }
    }
}
