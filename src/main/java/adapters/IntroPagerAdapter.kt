/*
 * Builds intro pages on demand for a ViewPager, one page per entry in intro_titles, each paired
 * with the matching entry of intro_texts.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.ralvenix.R
import com.ralvenix.databinding.ItemIntroBinding

/** The intro's three pages: a title and a text each, from the string resources. */
class IntroPagerAdapter(context: Context) : PagerAdapter() {

    private val titles = context.resources.getStringArray(R.array.intro_titles)
    private val texts = context.resources.getStringArray(R.array.intro_texts)

    override fun getCount() = titles.size

    /**
     * instantiateItem returns the page's root view as its key, so a page matches its key only when
     * they are the same view.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = ItemIntroBinding.inflate(LayoutInflater.from(container.context), container, false)
        page.tvTitle.text = titles[position]
        page.tvText.text = texts[position]
        container.addView(page.root)
        return page.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes the view that instantiateItem added.
        container.removeView(item as View)
    }
}
