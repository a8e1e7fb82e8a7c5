/*
 * Main screen with a settings popup and two pages, cloud files and local browsing, held in a pager
 * kept in step with a row of tab buttons. onCreate stores the screen size in User for other
 * screens and starts the background service. The popup shows the user's name and used space and
 * leads to key management, log-off or quit.
 */
package com.ralvono.jmyp.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.fragment.BrowseFragment;
import com.ralvono.jmyp.fragment.CloudFragment;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.service.ThreadService;

/**
 * 主界面：“我的文件”与“浏览”两页，设置按钮打开菜单
 */
public class MainActivity extends FragmentActivity {
	private ViewPager pager;
	private RadioGroup tabMenu;
	private PopupWindow menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen height and width are kept in static fields; DownloadedActivity passes User.sh to
		// its list adapter.
		User.sh = dm.heightPixels;
		User.sw = dm.widthPixels;
		// 后台服务负责传输、删除、重命名、新建文件夹、导入密钥和通讯录
		startService(new Intent(this, ThreadService.class));

		// Built once, so the pager always gets the same two fragment instances.
		final Fragment[] pages = { CloudFragment.getInstance(this), BrowseFragment.getInstance(this) };
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		tabMenu = (RadioGroup) findViewById(R.id.tab_menu);
		tabMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking the Browse tab shows page 1 and any other tab shows page 0; the page
				// listener below checks the matching tab when the user swipes.
				pager.setCurrentItem(checkedId == R.id.Browse ? 1 : 0);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabMenu.check(position == 1 ? R.id.Browse : R.id.MyFile);
			}
		});

		findViewById(R.id.setbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings button toggles the popup: a second press closes it.
				if (menu != null && menu.isShowing()) {
					menu.dismiss();
				} else {
					showMenu(v);
				}
			}
		});
	}

	/**
	 * 菜单：用户名、已用空间、密钥管理、注销、退出
	 */
	private void showMenu(View anchor) {
		View view = getLayoutInflater().inflate(R.layout.leftmenu, null);
		((TextView) view.findViewById(R.id.txt_username)).setText(User.userName);
		ProgressBar space = (ProgressBar) view.findViewById(R.id.usingSpaceProgressBar);
		// Percentage of quota used, e.g. used 3 and size 10 give 30; a size of 0 gives 0 instead
		// of dividing by zero.
		space.setProgress(User.size > 0 ? (int) (User.used * 100 / User.size) : 0);
		((TextView) view.findViewById(R.id.usingSpaceTxt)).setText("已用空间：" + User.used + "G/" + User.size + "G");
		view.findViewById(R.id.manageKeysButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
				startActivity(new Intent(MainActivity.this, AllKeysActivity.class));
			}
		});
		view.findViewById(R.id.logoffButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
				// Log-off returns to the login screen but leaves the service running; only quit
				// stops it.
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
				finish();
			}
		});
		view.findViewById(R.id.quitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
				stopService(new Intent(MainActivity.this, ThreadService.class));
				finish();
			}
		});
		menu = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so the outside-touch setting takes effect and a tap
		// elsewhere closes the popup.
		menu.setBackgroundDrawable(new ColorDrawable());
		menu.setOutsideTouchable(true);
		menu.showAsDropDown(anchor);
	}
}
