/*
 * Lets the user pick how many buttons to show by swiping between four tabbed pages. Each page
 * selection is written straight to SpeakButtonSettings as a button count, and on start the pager
 * is positioned from the stored count. The page index and the count therefore describe one
 * preference: count = (page + 1) * 2. MyPagerAdapter supplies each page's fragment, and
 * TabLayoutMediator labels the tabs.
 */
package app.selralia.speakingbuttons

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // code for ViewPager + TabLayout
        val pager: ViewPager2 = findViewById(R.id.pager)
        val pagerAdapter = MyPagerAdapter(supportFragmentManager, lifecycle)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Pages 0..3 store 2, 4, 6 or 8, so the last page, labelled with the many string,
                // stores 8.
                val numOfButtons = (position + 1) * 2
                SpeakButtonSettings.setNumberOfButtons(this@SettingsActivity, numOfButtons)
            }
        })
        pager.adapter = pagerAdapter
        // tab layout
        val tabLayout: TabLayout? = findViewById(R.id.tab_layout)
        tabLayout?.let {
            TabLayoutMediator(tabLayout, pager) { tab: TabLayout.Tab, pos: Int ->
                val text: String
                // Tabs 0..2 show their button count as a number.
                if (pos < 3) text = ((pos + 1) * 2).toString()
                else text = getString(R.string.many)
                tab.setText(text)
            }.attach()
        }
        // This inverts the mapping above: the default count of 4 opens page 1, and a stored 8
        // opens the last page.
        pager.setCurrentItem(SpeakButtonSettings.getNumberOfButtons(this) / 2 - 1)
    }

    // respond to menu item click
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow enabled in onCreate acts exactly like the system back action.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item);
    }

    class MyPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fragmentManager, lifecycle) {

        override fun getItemCount(): Int {
            return NUM_ITEMS
        }

        /**
         * Pages 0..2 are ButtonsFragment instances whose first argument matches the page's button
         * count; any other position gets a MultiButtonFragment.
         */
        override fun createFragment(position: Int): Fragment {
            val fragment: Fragment
            when (position) {
                0 -> fragment = ButtonsFragment().newInstance(2, 0)
                1 -> fragment = ButtonsFragment().newInstance(4, 0)
                2 -> fragment = ButtonsFragment().newInstance(6, 0)
                else -> fragment = MultiButtonFragment().newInstance(0)
            }
            return fragment
        }
        companion object {
            private const val NUM_ITEMS = 4
        }
    }
}
