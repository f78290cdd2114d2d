/*
 * Shows alarm log entries for one server, one day per ViewPager page across MAX_DAYS days that end
 * today. Each page that the pager instantiates starts a LoadAlarmLogTask, which fetches that day's
 * entries in the background and installs an AlarmLogAdapter on the page's list. A shared counter
 * tracks pages still loading, so one spinner dialog opens with the first load and closes when the
 * count drops back to zero. The server ID comes from the intent and is resolved through App's
 * DataManager.
 */
package com.welvonex.vimobile;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.welvonex.vimobile.data.AlarmLogItem;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmLogViewerActivity extends FragmentActivity {
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * Number of page loads in flight: raised when a page is instantiated, lowered when its task
     * posts.
     */
    private AtomicInteger mLoadCounter = new AtomicInteger(0);
    public static final int MAX_DAYS = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        mContext = this;

        Intent intent = getIntent();
        // Missing extra yields 0, which is passed on as the server ID for every page.
        int enterpriseID = intent.getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 0);

        // header
        ActionBar actionBar = getActionBar();
        Drawable background = getResources().getDrawable(R.drawable.header_background);
        String title = getResources().getString(R.string.oem_app_name);
        Utils.initActionBar(actionBar, background, title);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new LogPagerAdapter(enterpriseID, mContext));
        // Keeps two pages on each side alive, so nearby days stay loaded while swiping.
        pager.setOffscreenPageLimit(2);
        // ViewPager clamps 90 to the last index, 89, so the screen opens on today's page.
        pager.setCurrentItem(MAX_DAYS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page still loading would otherwise leave its dialog on the destroyed window
        if (mProgress != null)
            mProgress.dismiss();
    }

    class LogPagerAdapter extends PagerAdapter {
        private Context mContext;
        private int mServerID;

        private class LoadAlarmLogTask extends AsyncTask<Integer, Void, AlarmLogAdapter> {
            private ListView mListView;
            private final int mPosition;

            public LoadAlarmLogTask(ListView view, int position) {
                mListView = view;
                mPosition = position;
            }

            @Override
            protected AlarmLogAdapter doInBackground(Integer... args) {
                int serverEntID = args[0];
                Calendar date = Calendar.getInstance();
                // Page 89 gives 0 days (today) and page 0 gives -89, so the 90 pages span today
                // and the 89 days before it.
                int days = mPosition - (MAX_DAYS - 1);
                date.add(Calendar.DATE, days);
                Server server = App.getDataManager().getServer(serverEntID);
                // No server ID given, or the server no longer exists: a day without entries
                ArrayList<AlarmLogItem> items = server == null ? new ArrayList<AlarmLogItem>() : ServerLoader.getAlarmLog(server, date);
                int tag = (Integer)mListView.getTag();
                AlarmLogAdapter adapter = null;
                // An adapter is only built when the list's tag still names this task's page
                // position; otherwise null is returned and the list is left untouched.
                if (mPosition == tag)
                    adapter = new AlarmLogAdapter(mContext, items);

                return adapter;
            }

            @Override
            protected void onPostExecute(AlarmLogAdapter adapter) {
                // The dialog closes only when this was the last outstanding load; several loads
                // may finish while others are still running.
                int remaining = mLoadCounter.decrementAndGet();
                if (mProgress != null && remaining <= 0)
                    mProgress.dismiss();

                if (adapter != null)
                    mListView.setAdapter(adapter);
            }
        }

        LogPagerAdapter(int serverID, Context context) {
            mServerID = serverID;
            mContext = context;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.fragment_log, null);
            ListView list = (ListView)view.findViewById(R.id.listViewLog);
            // The tag records the page position that LoadAlarmLogTask checks before building its
            // adapter.
            list.setTag(position);

            ((ViewPager) container).addView(view, 0);

            // Only the load that starts from zero creates and shows the dialog; for example,
            // opening on today instantiates pages 87 to 89, showing one dialog that closes after
            // the third load finishes.
            if (mLoadCounter.getAndIncrement() <= 0) {
                mProgress = new ProgressDialog(mContext);
                mProgress.setMessage(getResources().getString(R.string.dlg_loading));
                mProgress.setCancelable(false);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.show();
            }

            LoadAlarmLogTask task = new LoadAlarmLogTask(list, position);
            task.execute(mServerID);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar date = Calendar.getInstance();
            // Same offset as in LoadAlarmLogTask, so each page title names the day that its list
            // shows.
            int days = position - (MAX_DAYS - 1);
            date.add(Calendar.DATE, days);
            // Gives the full weekday name, short month name and two-digit day in the default
            // locale.
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd");
            format.setCalendar(date);
            return format.format(date.getTime());
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == ((View)obj);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public int getCount() {
            // The page count is fixed, so page positions always run from 0 to 89.
            return MAX_DAYS;
        }
    }
}
