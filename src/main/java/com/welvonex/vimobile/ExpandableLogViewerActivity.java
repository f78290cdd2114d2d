package com.welvonex.vimobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerLoader;
import com.welvonex.vimobile.data.SystemLogItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a server's system log, one day a page, each day's entries in 24 hourly groups. The last
 * page is today and the first MAX_DAYS - 1 days ago. The server ID comes in ENTERPRISE_ID.
 */
public class ExpandableLogViewerActivity extends Activity
{
	private static final int MAX_DAYS = 90;
	private static final String[] TEXTS = { "text", "subtext" };
	private static final int[] TEXT_IDS = { R.id.simple_expandable_list_item_2_text1, R.id.simple_expandable_list_item_2_text2 };

	private Server mServer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandable_log);
		Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

		mServer = App.getDataManager().getServer(getIntent().getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, App.INTENT_MISSING_OR_UNDEFINED));
		ViewPager pager = (ViewPager) findViewById(R.id.log_pager);
		pager.setAdapter(new DayPagerAdapter());
		pager.setCurrentItem(MAX_DAYS - 1);
	}

	/**
	 * The day a page shows. Example: page MAX_DAYS - 1 is today, page MAX_DAYS - 2 yesterday.
	 */
	private static Calendar getDay(int position)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, position - (MAX_DAYS - 1));
		return day;
	}

	/**
	 * One expandable list a day; each page loads its own day when it is built.
	 */
	private class DayPagerAdapter extends PagerAdapter
	{
		@Override
		public Object instantiateItem(View container, int position)
		{
			View page = getLayoutInflater().inflate(R.layout.expander, null);
			((ViewPager) container).addView(page);
			new LoadSystemLogTask((ExpandableListView) page.findViewById(R.id.elv1)).execute(getDay(position));
			return page;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return new SimpleDateFormat("EEEE, MMM dd").format(getDay(position).getTime());
		}

		@Override
		public void destroyItem(View container, int position, Object page)
		{
			((ViewPager) container).removeView((View) page);
		}

		@Override
		public boolean isViewFromObject(View view, Object page)
		{
			return view == page;
		}

		@Override
		public int getCount()
		{
			return MAX_DAYS;
		}
	}

	/**
	 * Loads a day's system log and groups it by the hour of each entry: a group reads e.g.
	 * "2pm (3 entries)", or just "2pm" when the hour has none; a child shows an entry's title and
	 * description.
	 */
	private class LoadSystemLogTask extends AsyncTask<Calendar, Void, SimpleExpandableListAdapter>
	{
		private final ExpandableListView mListView;

		LoadSystemLogTask(ExpandableListView listView)
		{
			mListView = listView;
		}

		@Override
		protected SimpleExpandableListAdapter doInBackground(Calendar... day)
		{
			List<Map<String, String>> hours = new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> entries = new ArrayList<List<Map<String, String>>>();
			for (int hour = 0; hour < 24; hour++)
				entries.add(new ArrayList<Map<String, String>>());

			Calendar time = Calendar.getInstance();
			for (SystemLogItem item : mServer == null ? new ArrayList<SystemLogItem>() : ServerLoader.getSystemLog(mServer, day[0]))
			{
				time.setTime(item.getDate());
				entries.get(time.get(Calendar.HOUR_OF_DAY)).add(row(item.getTitle(), item.getDescription()));
			}

			for (int hour = 0; hour < 24; hour++)
			{
				int count = entries.get(hour).size();
				String label = ExpandableAlarmLogViewerActivity.HOURS[hour];
				if (count > 0)
					label += " (" + count + " " + getResources().getQuantityString(R.plurals.numberOfEntries, count, count) + ")";
				hours.add(row(label, null));
			}
			return new SimpleExpandableListAdapter(ExpandableLogViewerActivity.this, hours, R.layout.twolinelistitem, TEXTS, TEXT_IDS,
					entries, R.layout.twolinelistitem, TEXTS, TEXT_IDS);
		}

		private Map<String, String> row(String text, String subtext)
		{
			Map<String, String> row = new HashMap<String, String>();
			row.put(TEXTS[0], text);
			row.put(TEXTS[1], subtext);
			return row;
		}

		@Override
		protected void onPostExecute(SimpleExpandableListAdapter adapter)
		{
			mListView.setAdapter(adapter);
		}
	}
}
