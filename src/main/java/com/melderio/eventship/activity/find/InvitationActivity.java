package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.javabean.Invitation;
import com.melderio.eventship.service.database.InvitationDao;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.QuickActionAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class InvitationActivity extends MyBaseActivity implements
        View.OnClickListener {

    private static final String TAG = InvitationActivity.class.getSimpleName();

    /**
     * Page indices are also positions in pageViews and pageTitles, so PAGE_COUNT must match both.
     */
    private static final int BEFORE_MONTH_PAGE = 0;
    private static final int AFTER_MONTH_PAGE = 1;
    private static final int PAGE_COUNT = 2;

    /**
     * These are positions in the title dropdown menu; selectMenuItem turns each one into a status
     * filter.
     */
    private static final int MENU_ALL = 0;
    private static final int MENU_PENDING = 1;
    private static final int MENU_APPLY = 2;
    private static final int MENU_ATTEND = 3;

    // Resources
    private ArrayList<Invitation> beforeInvitations;
    private ArrayList<Invitation> afterInvitations;
    private String[] titles;

    private InvitationDao invitationService;
    private String userId;

    private Calendar currentMonthStart;
    private Calendar currentMonthEnd;
    private Calendar nextMonthStart;
    private Calendar nextMonthEnd;
    private Calendar prevMonthStart;
    private Calendar prevMonthEnd;
    private Calendar prevPrevMonthStart;
    private Calendar prevPrevMonthEnd;

    // Views
    private ImageView backImageView;
    private int screenWidth;
    private int dropdownWidth;
    private TextView titleTextView;
    private View titleLayout;
    private PopupWindow dropdownWindow;
    private ViewGroup dropdownView;
    private ListView dropdownListView;
    private QuickActionAdapter dropdownAdapter;

    private ViewPager viewPager;
    private PagerTabStrip tabStrip;
    private List<View> pageViews;
    private String[] pageTitles;
    private DragListView beforeListView;
    private DragListView afterListView;
    private Button beforeRetryButton;
    private Button afterRetryButton;
    private InvitationListAdapter beforeAdapter;
    private InvitationListAdapter afterAdapter;

    /**
     * null means no status filter. Otherwise it holds the status values, as strings, passed to
     * findByDate.
     */
    private String[] statusFilter = null;

    private int selectedMenuIndex = 0;
    /**
     * Index into the current page's invitation list, set on long press; -1 until the first long
     * press.
     */
    private int selectedPosition = -1;
    /**
     * This is also the first page shown, set in initData.
     */
    private int currentPage = AFTER_MONTH_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_invitation_view);
        initViews();
        // initData fills the list views and pager looked up in initViews, so it must run second.
        initData();
        // Only the after page is refreshed from the server on open. The before page shows stored
        // data until it is pulled or retried.
        afterListView.startRefresh();
    }

    @Override
    public void onStart() {
        LogUtils.logInfo(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogUtils.logInfo(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onRestart() {
        LogUtils.logInfo(TAG, "onRestart");
        // Both pages are reloaded from the local store so that status changes made while this
        // activity was stopped are shown.
        refreshPage(BEFORE_MONTH_PAGE);
        refreshPage(AFTER_MONTH_PAGE);
        super.onRestart();
    }

    @Override
    protected void onPause() {
        LogUtils.logInfo(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtils.logInfo(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.find_invitation_view_back_imageview);
        backImageView.setOnClickListener(this);
        titleLayout = findViewById(R.id.find_invitation_view_title_layout);
        // Dropdown
        dropdownView = (ViewGroup) View.inflate(this,
                R.layout.quick_action_view, null);
        dropdownListView = (ListView) dropdownView
                .findViewById(R.id.quick_action_view_listview);
        // titles is indexed by selectedMenuIndex, so it needs an entry for every dropdown menu
        // item.
        titles = getResources().getStringArray(
                R.array.invitation_event_title_text_array);
        dropdownAdapter = new QuickActionAdapter(
                this,
                getResources().getStringArray(
                        R.array.invitation_event_title_menu_text_array),
                MENU_ALL);
        dropdownListView.setAdapter(dropdownAdapter);
        dropdownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                selectMenuItem(position);
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        dropdownWidth = (int) getResources().getDimension(
                R.dimen.title_dropdown_width);

        dropdownWindow = new PopupWindow(dropdownView, dropdownWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background, even a transparent one, lets the focusable popup close on outside touches
        // and on the back key on older platform versions.
        dropdownWindow.setBackgroundDrawable(new ColorDrawable(0));
        dropdownWindow.setOutsideTouchable(true);

        titleTextView = (TextView) findViewById(R.id.find_invitation_view_title_textview);
        titleTextView.setText(titles[selectedMenuIndex]);
        titleTextView.setOnClickListener(this);

        View beforeView = View.inflate(this,
                R.layout.find_invitation_view_viewpager_before_month, null);
        View afterView = View.inflate(this,
                R.layout.find_invitation_view_viewpager_after_month, null);

        beforeListView = (DragListView) beforeView
                .findViewById(R.id.find_invitation_view_viewpager_before_month_draglistview);
        afterListView = (DragListView) afterView
                .findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);

        beforeRetryButton = (Button) beforeView
                .findViewById(R.id.find_invitation_view_viewpager_before_month_retry_button);
        beforeRetryButton.setOnClickListener(this);
        // Retry buttons stay hidden unless a page has nothing to show.
        beforeRetryButton.setVisibility(View.GONE);
        afterRetryButton = (Button) afterView
                .findViewById(R.id.find_invitation_view_viewpager_after_month_retry_button);
        afterRetryButton.setOnClickListener(this);
        afterRetryButton.setVisibility(View.GONE);

        // The order must follow BEFORE_MONTH_PAGE and AFTER_MONTH_PAGE.
        pageViews = new ArrayList<View>();
        pageViews.add(beforeView);
        pageViews.add(afterView);

        viewPager = (ViewPager) findViewById(R.id.find_invitation_view_viewpager);
        tabStrip = (PagerTabStrip) findViewById(R.id.find_invitation_view_tabstrip);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.blue));
        tabStrip.setTextColor(getResources().getColor(R.color.dark));
    }

    private void initData() {
        invitationService = InvitationDao.getInstance(this);
        userId = AuthStore.getUserId(this);

        // Each range keeps the current time of day. Each end date is its start plus (days in month
        // - 1) days: a 30-day month gives day 1 + 29 = day 30, and a leap-year February gives day
        // 1 + 28 = day 29.
        currentMonthStart = Calendar.getInstance();
        currentMonthStart.set(Calendar.DAY_OF_MONTH, 1);
        // Every boundary is built on a clone, so moving one cursor never shifts another.
        nextMonthStart = (Calendar) currentMonthStart.clone();
        nextMonthStart.add(Calendar.MONTH, 1);
        currentMonthEnd = (Calendar) currentMonthStart.clone();
        currentMonthEnd.add(Calendar.DAY_OF_MONTH,
                currentMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
        nextMonthEnd = (Calendar) nextMonthStart.clone();
        nextMonthEnd.add(Calendar.DAY_OF_MONTH,
                nextMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

        prevMonthStart = (Calendar) currentMonthStart.clone();
        prevMonthStart.add(Calendar.MONTH, -1);
        prevPrevMonthStart = (Calendar) prevMonthStart.clone();
        prevPrevMonthStart.add(Calendar.MONTH, -1);
        prevMonthEnd = (Calendar) prevMonthStart.clone();
        prevMonthEnd.add(Calendar.DAY_OF_MONTH,
                prevMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
        prevPrevMonthEnd = (Calendar) prevPrevMonthStart.clone();
        prevPrevMonthEnd.add(Calendar.DAY_OF_MONTH,
                prevPrevMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

        // Titles start as year-month. refreshPage later replaces them with the exact date range
        // shown.
        pageTitles = new String[PAGE_COUNT];
        pageTitles[BEFORE_MONTH_PAGE] = DateUtil
                .formatMonth(prevMonthStart);
        pageTitles[AFTER_MONTH_PAGE] = DateUtil
                .formatMonth(currentMonthStart);
        // Before Month
        beforeInvitations = invitationService.findByDate(
                DateUtil.formatDate(prevMonthStart),
                DateUtil.formatDate(prevMonthEnd), statusFilter, true);
        beforeAdapter = new InvitationListAdapter(this, beforeInvitations);
        // The footer names the month a load-more will fetch, prevPrevMonthStart, which is the
        // range beforeRefreshListener.onLoadMore requests.
        beforeListView
                .setBottomCharSequence(Html.fromHtml("查看 <b>"
                        + DateUtil.formatMonth(prevPrevMonthStart)
                        + "</b> 的邀请"));
        beforeListView.setAdapter(beforeAdapter);
        beforeListView.setOnRefreshLoadingMoreListener(beforeRefreshListener);
        beforeListView.setOnItemClickListener(itemOpenListener);
        beforeListView.setOnItemLongClickListener(itemLongClickListener);
        // With no stored invitations for the previous month, the list is swapped for the retry
        // button. The after page gets no such check because onCreate starts its refresh straight
        // away.
        if (beforeInvitations == null || beforeInvitations.isEmpty()) {
            beforeListView.setVisibility(View.GONE);
            beforeRetryButton.setVisibility(View.VISIBLE);
        }
        // After Month
        afterInvitations = invitationService.findByDate(
                DateUtil.formatDate(currentMonthStart),
                DateUtil.formatDate(currentMonthEnd), statusFilter, false);
        afterAdapter = new InvitationListAdapter(this, afterInvitations);
        afterListView.setAdapter(afterAdapter);
        afterListView.setOnRefreshLoadingMoreListener(afterRefreshListener);
        afterListView.setOnItemClickListener(itemOpenListener);
        afterListView.setOnItemLongClickListener(itemLongClickListener);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(currentPage);
        viewPager.setPageMargin(20);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.find_invitation_view_back_imageview:
            finish();
            break;
        case R.id.find_invitation_view_title_textview:
            // The x offset is measured from titleLayout's left edge. For example, a 1080-pixel
            // screen and a 300-pixel dropdown give 390, which centres the popup when titleLayout
            // starts at the screen edge.
            dropdownWindow.showAsDropDown(titleLayout,
                    (screenWidth - dropdownWidth) / 2, 0);
            break;
        case R.id.find_invitation_view_viewpager_after_month_retry_button:
            // The list is shown again before refreshing. If the refresh fails and the page is
            // still empty, onFailure brings the button back.
            afterListView.setVisibility(View.VISIBLE);
            afterListView.startRefresh();
            afterRetryButton.setVisibility(View.GONE);
            break;
        case R.id.find_invitation_view_viewpager_before_month_retry_button:
            beforeListView.setVisibility(View.VISIBLE);
            beforeListView.startRefresh();
            beforeRetryButton.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * The two page views are built once, and instantiateItem adds the same instance each time, so
     * isViewFromObject can compare by identity.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // currentPage decides which list selectedPosition indexes and which page reloads after a
        // status change.
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

    };

    /**
     * Reloads one page from the local store, not the server. The before page spans the day after
     * prevPrevMonthEnd through prevMonthEnd, so it grows as load-more moves prevPrevMonthEnd back.
     * With March as the current month it starts as Feb 1 to Feb end, and once January is loaded it
     * becomes Jan 1 to Feb end. The after page spans currentMonthStart to the day before
     * nextMonthStart and grows the same way as nextMonthStart advances.
     */
    private void refreshPage(final int page) {
        switch (page) {
        case BEFORE_MONTH_PAGE:
            Calendar startDate = (Calendar) prevPrevMonthEnd.clone();
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            beforeInvitations = invitationService.findByDate(
                    DateUtil.formatDate(startDate),
                    DateUtil.formatDate(prevMonthEnd), statusFilter, true);
            beforeAdapter.replaceAll(beforeInvitations);
            pageTitles[BEFORE_MONTH_PAGE] = DateUtil.formatDateRange(startDate,
                    prevMonthEnd);
            break;
        case AFTER_MONTH_PAGE:
            Calendar endDate = (Calendar) nextMonthStart.clone();
            endDate.add(Calendar.DAY_OF_MONTH, -1);
            afterInvitations = invitationService.findByDate(
                    DateUtil.formatDate(currentMonthStart),
                    DateUtil.formatDate(endDate), statusFilter, false);
            afterAdapter.replaceAll(afterInvitations);
            pageTitles[AFTER_MONTH_PAGE] = DateUtil.formatDateRange(
                    currentMonthStart, endDate);
            break;
        default:
            break;
        }
        // The tab strip reads titles through getPageTitle, so the new date-range titles written to
        // pageTitles only show after this call.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses the operation menu by invitation status; statuses not listed get no menu at all. The
     * item order in each array must match what itemClickListener does for that status. For
     * statuses 0 and 1, position 0 accepts and any other position asks to reject.
     */
    private void showOperationMenu(int invitationStatus) {
        String[] menuItems;
        int selectedIndex = 1;
        switch (invitationStatus) {
        case 0:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_pending_status_operate);
            break;
        case 1:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_pending_status_operate);
            break;
        case 6:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_accept_status_operate);
            selectedIndex = -1;
            break;
        case 2:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_attend_status_operate);
            selectedIndex = -1;
            break;
        case 4:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_free_status_operate);
            selectedIndex = -1;
            break;
        case 5:
            menuItems = getResources().getStringArray(
                    R.array.invitate_event_apply_status_operate);
            selectedIndex = -1;
            break;
        default:
            return;
        }
        MenuDialog.showMenu(this, R.string.choose_operation, menuItems,
                itemClickListener, selectedIndex);
    }

    /**
     * The popup always closes. Picking the item already selected keeps the filter and skips the
     * reload.
     */
    private void selectMenuItem(int position) {
        dropdownWindow.dismiss();
        if (selectedMenuIndex != position) {
            selectedMenuIndex = position;
            dropdownAdapter.setSelectedIndex(selectedMenuIndex);
            titleTextView.setText(titles[selectedMenuIndex]);
            // Filters are status values given as strings. Attend covers 2 and 6, the two statuses
            // getStatusDrawable shows with the same icon.
            switch (selectedMenuIndex) {
            case MENU_ALL:
                statusFilter = null;
                break;
            case MENU_PENDING:
                statusFilter = new String[] { String.valueOf(0) };
                break;
            case MENU_APPLY:
                statusFilter = new String[] { String.valueOf(5) };
                break;
            case MENU_ATTEND:
                statusFilter = new String[] { String.valueOf(2),
                        String.valueOf(6) };
                break;
            default:
                break;
            }
            // The filter applies to both pages, so both are reloaded.
            refreshPage(BEFORE_MONTH_PAGE);
            refreshPage(AFTER_MONTH_PAGE);
        }
    }

    private void changeInvitationStatus(String eventId, String userId,
            final int status) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("user_id", this.userId);
        values.put("status", status);
        EventService.updateInvitationStatus(this, values,
                new ResultCallback() {
                    @Override
                    public void onFailure(String msg) {
                        ToastUtil.showToast(InvitationActivity.this, msg,
                                Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        ToastUtil.showToast(InvitationActivity.this, result
                                .toString(), Toast.LENGTH_SHORT);
                        // Only the current page is reloaded. The toast shows the server result as
                        // text.
                        refreshPage(currentPage);
                    }
                });
    }

    private void updateInvitationStatus(String eventId, String userId,
            String action) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("user_id", userId);
        values.put("action", action);
        EventService.updateAttendStatus(this, values, new ResultCallback() {
            @Override
            public void onFailure(String msg) {
                ToastUtil.showToast(InvitationActivity.this, msg,
                        Toast.LENGTH_SHORT);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                HashMap<String, Integer> maps = (HashMap<String, Integer>) result;
                // Both -3 and 0 report a cancel. Any other value shows no toast, but the page
                // still reloads.
                switch (maps.get("new_status")) {
                case -3:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_cancel_success),
                            Toast.LENGTH_SHORT);
                    break;
                case -1:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_deny_success),
                            Toast.LENGTH_SHORT);
                    break;
                case 0:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_cancel_success),
                            Toast.LENGTH_SHORT);
                    break;
                case 2:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_attend_success),
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
                }
                refreshPage(currentPage);
            }
        });
    }

    private void joinEvent(String eventId, String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("event_id", eventId);
        EventService.joinEvent(this, values, new ResultCallback() {
            @Override
            public void onFailure(String msg) {
                ToastUtil.showToast(InvitationActivity.this, msg,
                        Toast.LENGTH_SHORT);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                HashMap<String, Integer> maps = (HashMap<String, Integer>) result;
                // Status 5 reports an application and 6 an acceptance. Other values only reload
                // the page.
                switch (maps.get("new_status")) {
                case 5:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_apply_success),
                            Toast.LENGTH_SHORT);
                    break;
                case 6:
                    ToastUtil.showToast(
                            InvitationActivity.this,
                            getString(R.string.invite_event_accept_success),
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
                }
                refreshPage(currentPage);
            }
        });
    }

    /**
     * Returns null for any index other than the two pages.
     */
    private ArrayList<Invitation> getInvitationList(int index) {
        ArrayList<Invitation> invitationList = null;
        switch (index) {
        case AFTER_MONTH_PAGE:
            invitationList = afterInvitations;
            break;
        case BEFORE_MONTH_PAGE:
            invitationList = beforeInvitations;
            break;
        default:
            break;
        }
        return invitationList;
    }

    private class InvitationListAdapter extends
            BaseItemAdapter<Invitation> {

        public InvitationListAdapter(Context context,
                List<Invitation> mDatas) {
            super(context, R.layout.listview_item_find_invitation_event,
                    mDatas);
        }

        @Override
        public void convert(ViewHolder helper, Invitation invitation, int position) {
            // Creator Logo
            ImageView creatorLogoImageView = (ImageView) helper
                    .findView(R.id.listview_item_find_invitation_event_creator_logo_imageview);
            String logoUrl = StringUtil
                    .toUserLogoUrl(invitation.getCreator_logo());
            ImageLoaderUtil.displayImage(this.context, creatorLogoImageView,
                    logoUrl, R.drawable.icon_person_logo_default);
            // Creator Name
            helper.setText(
                    R.id.listview_item_find_invitation_event_creator_name_textview,
                    invitation.getCreator_name());
            // Event Title
            helper.setText(
                    R.id.listview_item_find_invitation_event_title_textview,
                    invitation.getEvent());
            // Start Time
            helper.setText(
                    R.id.listview_item_find_invitation_event_time_textview,
                    DateUtil2.formatEventTime(invitation.getStartdate() + " "
                            + invitation.getBegintime()));
            // Event Location
            helper.setText(
                    R.id.listview_item_find_invitation_event_location_textview,
                    invitation.getLocation());

            // Both status views and the card background are set on every path, because row views
            // are reused and would otherwise keep the previous invitation's state.
            ImageView statusImageView = (ImageView) helper
                    .findView(R.id.listview_item_find_invitation_event_status_imageview);
            TextView promptTextView = (TextView) helper
                    .findView(R.id.listview_item_find_invitation_event_status_prompt_textview);

            // Status 5 shows a text prompt in place of the icon. INVISIBLE keeps the space of both
            // views so rows line up.
            if (invitation.getStatus() == 5) {
                statusImageView.setVisibility(View.INVISIBLE);
                promptTextView.setVisibility(View.VISIBLE);
                promptTextView.setText(getString(R.string.already_apply));
            } else {
                statusImageView.setVisibility(View.VISIBLE);
                promptTextView.setVisibility(View.INVISIBLE);

                statusImageView.setImageDrawable(getStatusDrawable(invitation
                        .getStatus()));
            }

            if (DateUtil2.isPastTime(invitation.getStartdate(),
                    invitation.getBegintime())) {
                helper.setBackgroundRes(
                        R.id.listview_item_find_invitation_event_rl,
                        R.drawable.listview_card_click_background_passtime);
            } else {
                helper.setBackgroundRes(
                        R.id.listview_item_find_invitation_event_rl,
                        R.drawable.listview_card_click_background);
            }
        }

    }

    /**
     * Statuses 2 and 6 keep the default join icon, and -1 and 0 have their own icons. Every other
     * status falls back to the arrow; status 5 never reaches here from convert.
     */
    private Drawable getStatusDrawable(int status) {
        int resId = R.drawable.friend_status_join;
        switch (status) {
        case -1:
            resId = R.drawable.friend_status_refuse;
            break;
        case 0:
            resId = R.drawable.friend_status_nothing;
            break;
        case 2:
        case 6:
            break;
        default:
            resId = R.drawable.icon_more_arrow;
            break;
        }
        return getResources().getDrawable(resId);
    }

    private void showCancelConfirmDialog(String title, String msg) {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The invitation is looked up when confirm is pressed, from selectedPosition on
                // the page current at that moment. Status 0 is denied through the attend-status
                // call, status 1 is set to -1 directly, and other statuses only close the dialog.
                Invitation invitation = getInvitationList(currentPage).get(
                        selectedPosition);
                String eventId = String.valueOf(invitation.getEvent_id());
                switch (invitation.getStatus()) {
                case 0:
                    updateInvitationStatus(eventId, userId, "invite_deny");
                    break;
                case 1:
                    changeInvitationStatus(eventId, userId, -1);
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }
        };
        ConfirmDialog.showConfirm(this, title, msg, R.string.cancel,
                cancelListener, R.string.sure, confirmListener);
    }

    /**
     * Loads the invitations between the two dates from the server.
     * loadMode 1 is a pull-to-refresh, 2 is a load of further months.
     */
    private void loadInvitationRange(final Calendar startCal,
            final Calendar endCal, final int pageIndex, final int loadMode) {
        // The list is never filled from result. On success, refreshPage redraws the page from the
        // local store.
        final String start = DateUtil.formatDate(startCal);
        final String end = DateUtil.formatDate(endCal);
        ContentValues values = new ContentValues();
        values.put("user_id", AuthStore.getUserId(this));
        values.put("start", start);
        values.put("end", end);
        EventService.getInvitations(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // A pull resets the load-more cursor to the month next to the refreshed one, so a
                // load-more after a pull starts again one month out.
                switch (loadMode) {
                case 1:
                    Calendar currentTime = Calendar.getInstance();
                    SettingsPrefs.putString(InvitationActivity.this,
                            "invitation_list_refresh_time",
                            DateUtil2.formatDateTime(currentTime.getTimeInMillis()));
                    if (pageIndex == BEFORE_MONTH_PAGE) {
                        beforeListView.onRefreshComplete();
                        beforeListView.setLastUpdateTime(DateUtil2.formatDateTime(currentTime.getTimeInMillis()));
                        prevPrevMonthStart = (Calendar) prevMonthStart.clone();
                        prevPrevMonthStart.add(Calendar.MONTH, -1);
                        prevPrevMonthEnd = (Calendar) prevPrevMonthStart.clone();
                        prevPrevMonthEnd.add(Calendar.DAY_OF_MONTH,
                                prevPrevMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                        beforeListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(prevPrevMonthStart)
                                        + "</b> 的邀请"));
                    } else {
                        afterListView.onRefreshComplete();
                        afterListView.setLastUpdateTime(DateUtil2.formatDateTime(currentTime.getTimeInMillis()));
                        nextMonthStart = (Calendar) currentMonthStart.clone();
                        nextMonthStart.add(Calendar.MONTH, 1);
                        nextMonthEnd = (Calendar) nextMonthStart.clone();
                        nextMonthEnd.add(Calendar.DAY_OF_MONTH,
                                nextMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                        afterListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(nextMonthStart)
                                        + "</b> 的邀请"));
                    }
                    break;
                // A load-more moves the cursor one range further only after the load succeeds. The
                // next load-more then asks for the following range, and refreshPage's range now
                // takes in the range just loaded.
                case 2:
                    if (pageIndex == BEFORE_MONTH_PAGE) {
                        beforeListView.onLoadMoreComplete(false);
                        // For example, after January loads, prevPrevMonthStart becomes December
                        // and the footer names December.
                        prevPrevMonthStart.add(Calendar.MONTH, -1);
                        prevPrevMonthEnd = (Calendar) prevPrevMonthStart
                                .clone();
                        prevPrevMonthEnd.add(Calendar.DAY_OF_MONTH,
                                prevPrevMonthEnd
                                        .getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                        beforeListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(prevPrevMonthStart)
                                        + "</b> 的邀请"));
                    } else {
                        afterListView.onLoadMoreComplete(false);
                        // nextMonthStart moves to the day after the range just loaded.
                        nextMonthStart = (Calendar) nextMonthEnd.clone();
                        nextMonthStart.add(Calendar.DAY_OF_MONTH, 1);
                        nextMonthEnd = (Calendar) nextMonthStart.clone();
                        nextMonthEnd.add(Calendar.MONTH, 2);
                        nextMonthEnd
                                .add(Calendar.DAY_OF_MONTH,
                                        nextMonthEnd
                                                .getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                        afterListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(nextMonthStart)
                                        + "</b> 的邀请"));
                    }
                    break;
                default:
                    break;
                }

                refreshPage(pageIndex);
            }

            @Override
            public void onFailure(String msg) {
                // On failure the cursors stay where they are, so the next load-more asks for the
                // same range again.
                switch (loadMode) {
                case 1:
                    // A failed pull keeps any items already shown. The retry button replaces the
                    // list only when the page is empty.
                    if (pageIndex == BEFORE_MONTH_PAGE) {
                        beforeListView.onRefreshComplete();
                        if (beforeInvitations == null
                                || beforeInvitations.isEmpty()) {
                            beforeListView.setVisibility(View.GONE);
                            beforeRetryButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        afterListView.onRefreshComplete();
                        if (afterInvitations == null
                                || afterInvitations.isEmpty()) {
                            afterListView.setVisibility(View.GONE);
                            afterRetryButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 2:
                    if (pageIndex == BEFORE_MONTH_PAGE) {
                        beforeListView.onLoadMoreComplete(false);
                        beforeListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(prevPrevMonthStart)
                                        + "</b> 的邀请"));
                    } else {
                        afterListView.onLoadMoreComplete(false);
                        afterListView.setBottomCharSequence(Html
                                .fromHtml("查看 <b>"
                                        + DateUtil
                                                .formatMonth(nextMonthStart)
                                        + "</b> 的邀请"));
                    }
                    break;
                default:
                    break;
                }
                ToastUtil.showToast(getApplicationContext(), msg,
                        Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * A pull reloads the previous month, and load-more fetches the range at the prevPrev cursor.
     */
    private DragListView.OnRefreshListener beforeRefreshListener = new DragListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadInvitationRange(prevMonthStart, prevMonthEnd,
                    BEFORE_MONTH_PAGE, 1);
        }

        @Override
        public void onLoadMore() {
            loadInvitationRange(prevPrevMonthStart, prevPrevMonthEnd,
                    BEFORE_MONTH_PAGE, 2);
        }

    };

    /**
     * A pull reloads the current month, and load-more fetches the range at the next-month cursor.
     */
    private DragListView.OnRefreshListener afterRefreshListener = new DragListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadInvitationRange(currentMonthStart, currentMonthEnd,
                    AFTER_MONTH_PAGE, 1);
        }

        @Override
        public void onLoadMore() {
            loadInvitationRange(nextMonthStart, nextMonthEnd,
                    AFTER_MONTH_PAGE, 2);
        }

    };

    /**
     * Handles a pick in the operation menu. Here position is the menu item, and the invitation
     * comes from selectedPosition, set by the preceding long press.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Invitation invitation = getInvitationList(currentPage).get(
                    selectedPosition);
            String eventId = String.valueOf(invitation.getEvent_id());
            String actionType = "";
            switch (invitation.getStatus()) {
            // For status 0, item 0 accepts through the attend-status call; any other item asks for
            // confirmation first.
            case 0:
                if (position == 0) {
                    actionType = "invite_accept";
                } else {
                    showCancelConfirmDialog(
                            getString(R.string.prompt),
                            getString(R.string.is_sure_reject_invite_event));
                    return;
                }
                break;
            // Status 1 is changed directly and returns on both paths, so updateInvitationStatus is
            // not reached.
            case 1:
                if (position == 0) {
                    changeInvitationStatus(eventId, userId, 2);
                } else {
                    showCancelConfirmDialog(
                            getString(R.string.prompt),
                            getString(R.string.is_sure_reject_invite_event));
                }
                return;
            // Status 2 quits the event it attends.
            case 2:
                actionType = "invite_deny";
                break;
            // Status 4 sends a join request instead of a status action.
            case 4:
                joinEvent(eventId, userId);
                return;
            case 5:
            // Statuses 5 and 6 are both cancelled with the same action.
            case 6:
                actionType = "join_cancel";
                break;
            default:
                break;
            }
            updateInvitationStatus(eventId, userId, actionType);
        }
    };

    private AdapterView.OnItemClickListener itemOpenListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // getItem takes the raw view position here, unlike selectedPosition.
            Invitation invitation = (Invitation) parent.getAdapter().getItem(
                    position);
            Intent intent = new Intent(InvitationActivity.this,
                    ReadEventActivity.class);
            intent.putExtra("event_id",
                    String.valueOf(invitation.getEvent_id()));
            startActivity(intent);
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The view position is one higher than the index in the page's invitation list, so
            // selectedPosition is stored one lower for getInvitationList(currentPage).get(), while
            // getItem() here takes the raw position. Returning true consumes the long press, so a
            // tap that would open the event does not follow it.
            selectedPosition = position - 1;
            Invitation invitation = (Invitation) parent.getAdapter().getItem(
                    position);
            // Show menu
            showOperationMenu(invitation.getStatus());
            return true;
        }
    };
}
