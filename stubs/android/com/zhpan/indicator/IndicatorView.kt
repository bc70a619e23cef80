// Stand-in for the page indicator library's IndicatorView (not served here): the members the
// intro calls. It draws one dot a page, the current one in the checked colour.
package com.zhpan.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var normalColor = 0xFFB0BEC5.toInt()
    private var checkedColor = 0xFF000000.toInt()
    private var sliderWidth = 20f
    private var sliderHeight = 10f
    private var pager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setSliderColor(normalColor: Int, checkedColor: Int) {
        this.normalColor = normalColor
        this.checkedColor = checkedColor
    }

    fun setSliderWidth(width: Float) {
        sliderWidth = width
    }

    fun setSliderHeight(height: Float) {
        sliderHeight = height
    }

    /**
     * Both ignored: the dots stay round bars that jump between pages, where the library's mode and
     * style set their motion and shape.
     */
    fun setSlideMode(mode: Int) {}

    fun setIndicatorStyle(style: Int) {}

    fun setupWithViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pager?.adapter?.count ?: 0
        setMeasuredDimension((count * sliderWidth * 1.5f).toInt(), sliderHeight.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val pager = pager ?: return
        for (i in 0 until (pager.adapter?.count ?: 0)) {
            paint.color = if (i == pager.currentItem) checkedColor else normalColor
            val left = i * sliderWidth * 1.5f
            canvas.drawRoundRect(left, 0f, left + sliderWidth, sliderHeight, sliderHeight / 2, sliderHeight / 2, paint)
        }
    }
}
