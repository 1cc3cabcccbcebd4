/*
 * Hosts the home screen, which has a drawer layout whose content slides along with the drawer, a
 * tab strip and pager of category article lists, and a sidebar list filled by updateDrawerData.
 * onCreate wires the click handlers, builds the pager from cached categories through initCategory
 * and sets up the drawer list, then asks the view model to sync categories. onResume re-reads the
 * avatar, name and paging flag from the local settings database. fragmentList is shared by the
 * pager adapter, the tab reselect handler and the FAB, so its order must match the tab order. Back
 * presses close the drawer first and otherwise need a second press within two seconds to leave.
 */
package com.mivabex.reimu.ui.home

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.GravityCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import com.akashic.theme.utils.ThemeUtils
import com.mivabex.reimu.R
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivabex.reimu.Constants
import com.mivabex.reimu.base.view.BaseActivity
import com.mivabex.reimu.ext.*
import com.mivabex.reimu.repo.ArticleRepo
import com.mivabex.reimu.repo.bean.SlideBarData
import com.mivabex.reimu.repo.local.RoomClient
import com.mivabex.reimu.ui.common.fragment.ArticleFragment
import com.mivabex.reimu.ui.home.entity.DrawerDoorList
import com.mivabex.reimu.ui.home.entity.DrawerListItem
import com.mivabex.reimu.ui.home.entity.DrawerTextItem
import com.mivabex.reimu.ui.home.viewholder.DrawerDoorItemDelegate
import com.mivabex.reimu.ui.home.viewholder.DrawerFriendViewHolder
import com.mivabex.reimu.ui.home.viewholder.DrawerTextViewHolder
import com.mivabex.reimu.utils.AppHolder
import com.mivabex.reimu.utils.AppTheme
import com.mivabex.reimu.utils.ImageUtil
import com.mivabex.reimu.utils.UiUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.home_activity.*
import kotlinx.coroutines.launch

@Route(path = Constants.RouterPath.HOME)
class HomeActivity: BaseActivity(R.layout.home_activity) {
    private val model:HomeViewModel by viewModels()
    private val drawerListAdapter = MultiTypeAdapter()
    /**
     * This same list instance is handed to the adapter as its items, so updateDrawerData changes
     * it in place and notifies the adapter; assigning a new list here would detach it from the
     * adapter.
     */
    private val drawerListData = mutableListOf<Any>()

    /**
     * True only during the two-second window after a first back press.
     */
    private var isExit = false
    val fragmentList = mutableListOf<ArticleFragment>()
    private lateinit var fragmentStateAdapter: FragmentStatePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The scrim stays transparent because the content is moved aside instead of dimmed.
        home_drawerLayout.setScrimColor(Color.TRANSPARENT)
        home_drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener{
            override fun onDrawerStateChanged(newState: Int) {}
            // slideOffset runs from 0 to 1, so on a 1080 px wide screen an offset of 0.5 shifts
            // the content 540 px; the zero duration makes it follow the drawer without lag.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                home_content.animate()
                    .translationX(slideOffset*resources.displayMetrics.widthPixels)
                    .setDuration(0)
                    .start()
            }
            // Once closed, dark status bar icons are restored only in the day theme; while open
            // they stay light.
            override fun onDrawerClosed(drawerView: View) {
                useStatusBarDarkFont(!AppTheme.isNightTheme())
            }
            override fun onDrawerOpened(drawerView: View) {
                useStatusBarDarkFont(false)
            }
        })

        home_avatar.singleClick(time = 800) {
            home_drawerLayout.openDrawer(GravityCompat.START)
        }

        home_search_box.singleClick(time = 800) {
            go("/search/", Bundle().apply { putBoolean("disableSearch", false) })
        }

        home_fab.singleClick(time = 800) {
            // Relies on fragmentList matching the pager order one to one, which initCategory
            // builds by adding fragments and tabs in the same loop; without categories it is empty.
            fragmentList.getOrNull(home_viewpager.currentItem)?.showPagingDialog()
        }

        home_drawerLayout.setDrawerElevation(0f)

        initCategory()
        initDrawerList()

        // initCategory has already read the cached list, so categories fetched by this call do not
        // rebuild the pager within this method.
        model.syncCategory()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the avatar, name and FAB visibility are re-read from the
        // settings table each time the screen returns to the front.
        updateUserInfo()
    }

    @SuppressLint("SetTextI18n")
    private fun updateUserInfo() {
        lifecycleScope.launch {
            val settingInfo = RoomClient.dataBase.settingDao.getSettingInfo()
            // A missing settings row leaves both name and email null.
            val name = settingInfo?.name
            val email = settingInfo?.email

            GlideApp.with(this@HomeActivity)
                .load(email?.toAvatarUrl)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        img: Drawable,
                        transition: Transition<in Drawable>?,
                    ) {
                        // Palette generation is asynchronous, so a name-based avatar set in
                        // onGenerated replaces the drawable assigned just below, which runs first.
                        if(!name.isNullOrEmpty()) {
                            Palette.Builder(img.toBitmap())
                                .generate(object: Palette.PaletteAsyncListener {
                                    override fun onGenerated(palette: Palette?) {
                                        // A plain grey avatar is replaced by one generated from the name
                                        if(palette?.lightMutedSwatch?.rgb == 0xFFC0C0C0.toInt()) {
                                            home_avatar.setImageBitmap(name.generateAvatarBitmap)
                                            home_drawer_avatar.setImageBitmap(name.generateAvatarBitmap)
                                        }
                                    }
                                })

                        }
                        home_avatar.setImageDrawable(img)
                        home_drawer_avatar.setImageDrawable(img)
                    }

                })
            // An empty or missing name falls back to the unknown-name string.
            home_drawer_name.text = if(settingInfo?.name.isNullOrEmpty()) getStr(R.string.unknown_name) else name
            // The FAB is shown only when paging is enabled, since its click opens the paging
            // dialog of the current page.
            if(settingInfo?.usePaging.toBool()) {
                home_fab.visible()
            }else {
                home_fab.invisible()
            }
        }
    }

    private fun initDrawerList() {
        // The switch mirrors the theme that is active when the drawer is set up.
        drawer_theme_switch.isChecked = AppTheme.isNightTheme()
        drawer_setting_theme.singleClick(time = 800) {
            // The switch is synced after the theme changes, so the reveal animation starts from
            // its new state before the UI is refreshed.
            AppTheme.changeTheme(this)
            drawer_theme_switch.isChecked = AppTheme.isNightTheme()
            UiUtil.startRevealAnim(this, drawer_theme_switch)
            ThemeUtils.refreshUI(this)
        }

        drawer_go_mark.singleClick(time = 800) {
            go("/mark/")
        }

        drawer_go_profile.singleClick(time = 800) {
            go("/profile/")
        }

        // The drawer toolbar is grown by the status bar height so its contents sit below the bar;
        // this runs once from onCreate, so the height is added only once.
        home_drawer_toolbar.updateLayoutParams<ViewGroup.LayoutParams> {
            height += ImmersionBar.getStatusBarHeight(this@HomeActivity)
        }

        home_drawer_list.layoutManager = LinearLayoutManager(this)
        home_drawer_list.adapter = drawerListAdapter
        // One delegate is registered per item kind that updateDrawerData puts in the list.
        drawerListAdapter.register(DrawerTextViewHolder())
        drawerListAdapter.register(DrawerDoorItemDelegate())
        drawerListAdapter.register(DrawerFriendViewHolder())
        drawerListAdapter.items = drawerListData
    }

    private fun initCategory() {
        val list = model.getCategory()
        // With no cached categories the pager, tabs and adapter stay unset, so fragmentList is
        // empty and the FAB finds no page.
        if(list.isNullOrEmpty()) return
        // Keeps every category page alive; with 5 categories the limit is 5, so switching tabs
        // never destroys a page.
        home_viewpager.offscreenPageLimit = list.size

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting the current tab scrolls that page's list to the top, using the tab
                // index as the fragmentList index.
                fragmentList[tab?.position!!].scroll2Top()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {}
        })

        for(cate in list) {
            fragmentList.add(
                ArticleFragment.newInstance(cate.slug, ArticleRepo.PageType.CATEGORY)
            )
            tabLayout.addTab(tabLayout.newTab().setText(cate.name))
        }

        // With this behavior only the visible page reaches the resumed state; the other pages stay
        // started.
        fragmentStateAdapter = object: FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragmentList.size
            override fun getItem(position: Int): ArticleFragment = fragmentList[position]
            // Titles come from the same list in the same order that fragmentList was built from.
            override fun getPageTitle(position: Int): String? = list[position].name
        }

        // Once the adapter is set, TabLayout rebuilds its tabs from getPageTitle, which gives the
        // same names in the same order as the tabs added in the loop.
        tabLayout.setupWithViewPager(home_viewpager)
        home_viewpager.adapter = fragmentStateAdapter
    }

    override fun getStatusBar(): View = findViewById(R.id.statusBar)

    /**
     * Always rebuilds the four sections in a fixed order; a null slideBarData still yields four
     * items, each with null content.
     */
    fun updateDrawerData(slideBarData: SlideBarData?) {
        drawerListData.clear()
        drawerListData.add(DrawerTextItem("公告", slideBarData?.notice))
        drawerListData.add(DrawerDoorList("传送阵", slideBarData?.doorList))
        drawerListData.add(DrawerListItem("友链阵", slideBarData?.friendships))
        drawerListData.add(DrawerTextItem("编号解释", slideBarData?.explain))

        // The whole list is replaced, so a full refresh is used.
        drawerListAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // An open drawer takes the back press and only closes.
        if(home_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            home_drawerLayout.closeDrawers()
            return
        }

        if(!isExit) {
            isExit = true
            toast(getString(R.string.double_click_exit_tip))
            // Resets the flag after 2000 ms, so a second press inside that window falls through to
            // the default back handling and leaves.
            home_drawerLayout.postDelayed({
                isExit = false
            }, 2000)
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets shared state held in ImageUtil and AppHolder when this activity is destroyed.
        ImageUtil.clearReimuPlaceholder()
        AppHolder.recordPaging = false
    }
}
