/*
 * Shows the wallet home tab with the user's photo, level and balance, plus buttons that open the
 * deposit, withdraw, send-money, face-to-face, rewards and settings screens once a mobile number
 * is stored. Each time the tab is shown, onTabShown clears earlier resources and then registers a
 * profile-update receiver, starts shake detection, loads a sound and requests a location.
 * releaseResources tears these down on hide, pause, view destruction and destroy. A shake plays
 * the sound and runs the falling-coin animation. When the animation finishes, onFinished starts a
 * LocationTask with the measured shake duration, at most once per second. The withdraw button
 * fetches the bound bank cards, and doResponse sends the user to either the withdraw screen or the
 * card-binding screen.
 */
package com.quararex.qp.modules.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.facepay.ui.FacePayActivity;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.sendmoney.CashImageLoader;
import com.quararex.qp.modules.sendmoney.QpSendMoneyActivity;
import com.quararex.qp.modules.withdraw.WithdrawActivity;
import com.quararex.qp.modules.withdraw.WithdrawBankListActivity;
import com.quararex.youni.R;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.main.MainActivityState;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.topbackground.ui.RelativeLayoutWithTopBackground;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ShakeDetector;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.publish.data.LocationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QpHomeFragment extends BaseFragment implements View.OnClickListener,
		QpRequest.JsonResponseCallback, FallCoinView.OnFinishListener,
		MainActivityState.LifecycleListener, ShakeDetector.ShakeListener {

	/* 上次刷新时间 */
	private long lastRefreshTime;

	/* 音效池 */
	private SoundPool soundPool;

	/* 摇一摇检测器 */
	private ShakeDetector shakeDetector;

	/* 开始摇的时间 */
	private long coinStartTime = -1;

	/* 声音ID */
	private int soundId;

	/* 头像 */
	private ImageView photoView;

	/* 等级 */
	private TextView rankView;

	/* 新余额 */
	private TextView balanceView;

	/* 金币雨 */
	private FallCoinView fallCoinView;

	/* 广播接收器 */
	private BroadcastReceiver balanceReceiver;

	/* 后台任务 */
	private LocationTask balanceTask;

	/* 是否正在定位 */
	boolean locating;

	/* 位置信息 */
	Location location;

	/* 定位帮助类 */
	private LocationHelper locationHelper;

	/* 标题栏 */
	private RelativeLayoutWithTopBackground titleBar;

	/* View是否创建 */
	private boolean viewCreated;

	/**
	 * 入口函数
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.trace();
	}

	/**
	 * 创建view
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.qp_fragment_home, container, false);
		// 消费空白处的点击
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
			}
		});

		this.photoView = (ImageView) v.findViewById(R.id.photo_iv);

		this.rankView = (TextView) v.findViewById(R.id.rankIv);
		this.balanceView = (TextView) v.findViewById(R.id.home_balance_value);
		this.titleBar = (RelativeLayoutWithTopBackground) v
				.findViewById(R.id.qphome_title_bar);

		// All six buttons share this fragment as their click listener, and onClick dispatches on
		// the view id.
		v.findViewById(R.id.btn_chongzhi_layout).setOnClickListener(
				QpHomeFragment.this);
		v.findViewById(R.id.btn_zhuancun_layout).setOnClickListener(
				QpHomeFragment.this);
		v.findViewById(R.id.btn_sendmoney_layout).setOnClickListener(
				QpHomeFragment.this);
		v.findViewById(R.id.btn_face_to_face_layout).setOnClickListener(
				QpHomeFragment.this);
		v.findViewById(R.id.btn_rewards_layout).setOnClickListener(
				QpHomeFragment.this);
		v.findViewById(R.id.btn_setting_qp).setOnClickListener(
				QpHomeFragment.this);

		// 初始化金币下落
		this.fallCoinView = (FallCoinView) v.findViewById(R.id.qp_fall_coin_view);
		this.fallCoinView.setListener(this);

		// The level text starts invisible; showLevel sets its text but never changes its
		// visibility.
		this.rankView.setVisibility(View.INVISIBLE);

		setTitleText(v, "");
		showLevel();
		showPhoto();
		checkAccountState();

		// onTabShown checks this flag before refreshing the level, photo and title bar, because
		// those view fields are null until this method has run.
		viewCreated = true;

		return v;
	}

	/**
	 * Activity创建完成
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 显示用户等级
	 */
	final void showLevel() {
		String nickStr = PersonInfoManager.getNickName(true);
		if (TextUtils.isEmpty(nickStr) || nickStr.trim().length() == 0) {
			SendMoneyHelper.getSelfMobileNumber();
		}
		int rank = PersonInfoManager.getRank(true);
		// A stored rank of 0 is shown as level 1. For example, 0 gives "LV.1" and 3 gives "LV.3".
		rank = (rank == 0 ? 1 : rank);
		rankView.setText("LV." + rank);
	}

	/**
	 * 显示用户头像
	 */
	final void showPhoto() {
		// Falls back to the bundled default circle image when no photo is available.
		Bitmap bm = PersonInfoManager.loadPhoto(true);
		if (bm != null) {
			photoView.setImageBitmap(bm);
		} else {
			photoView.setImageResource(R.drawable.default_photo_circle);
		}
	}

	/**
	 * View点击事件
	 */
	@Override
	public void onClick(View v) {
		// Every button needs a stored self mobile number; if it is blank, the auth-failure prompt
		// is shown and no action runs.
		if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())) {
			showAuthFailed();
			return;
		}
		int id = v.getId();
		// Withdraw needs a network connection. It shows a loading dialog and asks for the bound
		// bank list asynchronously, and the reply arrives in doResponse, which hides the dialog.
		if (id == R.id.btn_zhuancun_layout) {
			if (!NetworkUtils.isNetworkConnected(getActivity())) {
				NetworkUtils.showNetworkErrorDialog(getActivity());
				return;
			}
			QpEventReporter.report(getActivity(), "qp_home_withdraw_btnclicked",
					null);
			showLoading(getString(R.string.qp_loading), true);
			QpHttpClient httpClient = new QpHttpClient(getActivity());
			// 查询银行卡
			httpClient.requestAsync(ApiEndpoints.withdrawGetBindBankListPath,
					null, null, this);
		} else if (id == R.id.btn_chongzhi_layout) {
			if (!NetworkUtils.isNetworkConnected(getActivity())) {
				NetworkUtils.showNetworkErrorDialog(getActivity());
				return;
			}
			QpEventReporter.report(getActivity(), "qp_home_deposit_btnclicked",
					null);
			// DepositLauncher loads the cards and carries on by itself; this fragment gets no
			// callback from it.
			DepositLauncher launcher = new DepositLauncher(getActivity());
			launcher.loadCards();
		} else if (id == R.id.btn_setting_qp) {
			startActivity(new Intent(getActivity(), QpSettingActivity.class));
		}
		// This chain runs after the first one, but the ids are all distinct, so a click opens at
		// most one screen.
		if (id == R.id.rankIv) {
			startActivity(new Intent(getActivity(), QpLevelInfoActivity.class));
		} else if (id == R.id.btn_sendmoney_layout) {
			getActivity().startActivity(new Intent(getActivity(), QpSendMoneyActivity.class));
		} else if (id == R.id.btn_face_to_face_layout) {
			startActivity(new Intent(getActivity(), FacePayActivity.class));
		}
        else if (id == R.id.btn_rewards_layout) {
            // The rewards screen receives its page address through the "url" extra.
            Intent task_intent = new Intent();
            task_intent.setClass(getActivity(), QpTaskActivity.class);
            Bundle data = new Bundle();
            data.putString("url", buildTaskUrl());
            task_intent.putExtras(data);
            getActivity().startActivity(task_intent);
        }
	}
    /**
     * Builds the rewards page address from a base address and query parameters. The phone number
     * and IMEI are passed through HttpUtils.buildSignature, and the cached token, a fixed v=1.0.0
     * and the app version code are added as well. Location fields are appended when a location is
     * known. If anything throws, the text built so far is returned, so the page may get only the
     * base address or no location fields.
     */
    private String buildTaskUrl() {
        StringBuilder sb = new StringBuilder();
        String url = "https://task.wallet.example/task";
        sb.append(url);
        try {
        	String phone = SendMoneyHelper.getSelfMobileNumber();
            String token = SecurityManager.getInstance().getCachedToken();
            sb.append("?phone=" + HttpUtils.buildSignature(phone)
                    + "&token=" + token
                    + "&v=1.0.0"
                    + "&imei=" + HttpUtils.buildSignature(DeviceInfo.getImei())
                    + "&versionCode=" + SendMoneyHelper.getAppVersionCode());
            // location stays null until the LocationHelper callback started in onTabShown has
            // fired.
            if (location != null) {
                sb.append("&" + new LocationData(location, 0).toQueryString());
            }

        } catch (Exception e) {

        }
        return sb.toString();
    }
	/**
	 * 查询银行卡返回结果处理
	 */
	@Override
	public void doResponse(JSONObject result) {
		// The loading dialog is hidden first so it goes away even when the fragment has detached
		// meanwhile.
		hideLoading();
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		try {
			// Expects the bank list at result.bankAccounts. A missing key throws JSONException,
			// which is handled below with a generic error toast.
			JSONArray bindedBankListJsonArr = result.getJSONObject("result")
					.getJSONArray("bankAccounts");
			if (bindedBankListJsonArr.length() > 0) {
				// The full response is cached under the withdraw screen's key, replacing any
				// earlier copy, so that screen can skip its own fetch.
				QpSdk.getInstance().getCache().remove(
						"widthdrawactivity_json_param");
				QpSdk.getInstance().getCache()
						.put("widthdrawactivity_json_param", result);

				if (getActivity() != null && !getActivity().isFinishing()) {
					Intent intent = new Intent(getActivity(),
							WithdrawActivity.class);
					// 已经直接拉取了银行卡列表，避免重复拉取
					intent.putExtra("needRefetchBindedBankList", false);
					startActivity(intent);
				}
			} else {
				// With no bound card, the user is told to add one and the bank list screen opens;
				// FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back stack.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "您尚未添加转存银行卡，请先添加",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getActivity(),
							WithdrawBankListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (getActivity() != null)
				Toast.makeText(getActivity(), R.string.err_1003,
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 摇
	 */
	@Override
	public final void onShake() {
		// Shakes are ignored while the loading dialog is showing on a visible fragment.
		if (loadingDialog != null && loadingDialog.isShowing() && isVisible()) {
			return;
		}

		// Only the first shake of a run sets the start time. onFinished resets it to -1 after
		// starting the balance task, so a burst of shakes counts as one duration.
		if (this.coinStartTime == -1) {
			this.coinStartTime = System.currentTimeMillis();
		}

		// Plays at full volume on both channels, priority 1, with no loop and at normal rate.
		this.soundPool.play(this.soundId, 1, 1, 1, 0, 1);
		if (this.fallCoinView.getVisibility() != View.VISIBLE) {
			this.fallCoinView.setVisibility(View.VISIBLE);
		}
		this.fallCoinView.startFalling();
	}

	/**
	 * 动画结束
	 */
	@Override
	public final void onFinished() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// Posting to the balance view runs the hide-and-refresh work on the UI thread.
		this.balanceView.post(new Runnable() {
			@Override
			public final void run() {
				fallCoinView.setVisibility(View.GONE);

				long now = System.currentTimeMillis();
				// Refresh is throttled to once per 1000 ms. A finish within a second of the last
				// refresh only hides the coin view and leaves coinStartTime set.
				if (now - lastRefreshTime >= 1000) {
					// An unfinished earlier task is cancelled so that only one runs at a time.
					if (balanceTask != null
							&& balanceTask.getStatus() != AsyncTask.Status.FINISHED) {
						balanceTask.cancel(true);
					}
					
					// The value is the shake duration minus 2000 ms, and anything above 60000
					// becomes 30000. For example, 5000 ms gives 3000, 70000 gives 68000 and then
					// 30000, and 1500 gives -500, which is passed on as it is.
					long cd = System.currentTimeMillis() - coinStartTime;
					long value = cd - 2000;
					if (value > 60000) {
						value = 30000;
					}
					
					// Passes the current location, which may still be null.
					balanceTask = new LocationTask(QpHomeFragment.this, location);
					balanceTask.execute(value);
					coinStartTime = -1;
					lastRefreshTime = now;
				}
			}
		});
	}

	/**
	 * 保存并显示余额
	 */
	@Override
	protected final void onPasswordEntered(final String balance) {
		// The balance is saved to the UI preferences with a synchronous commit and then shown; any
		// exception leaves the display unchanged.
		final Activity parent = getActivity();
		if (parent != null && !parent.isFinishing()) {
			try {
				SharedPreferences pref = ActivityStack.getUiPreferences(QpSdk.getContext());
				pref.edit().putString("PREF_KEY_DAY_QP_BALANCE", balance).commit();
				this.balanceView.setText("" + balance);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tab被切换到后会调用此函数
	 */
	@Override
	public final void onTabShown() {
		DebugLog.trace();
		if (getActivity() != null) {
			checkAccountState();
			// Clears earlier registrations first, so that calls from both onResume and a tab
			// switch do not register the receiver, shake detector or sound pool twice.
			releaseResources();
			try {
				// Refreshes the level or photo when the matching profile broadcast arrives. It is
				// registered on the app context, so it stays active until releaseResources
				// unregisters it.
				this.balanceReceiver = new BroadcastReceiver() {
					@Override
					public final void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if ("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION"
								.equals(action)) {
							showLevel();
						} else if ("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION"
								.equals(action)) {
							showPhoto();
						}
					}
				};
				IntentFilter ifilter = new IntentFilter();
				ifilter.addAction("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION");
				ifilter.addAction("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION");
				ifilter.addAction("cash_info_changed");

				AppContextHolder.getContext().registerReceiver(balanceReceiver,
						ifilter);

				this.shakeDetector = new ShakeDetector(
						AppContextHolder.getContext());
				this.shakeDetector.start(this);

				// Allows up to 10 simultaneous streams on the music stream. soundId is the handle
				// that onShake plays.
				this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				this.soundId = this.soundPool.load(
						AppContextHolder.getContext(), R.raw.qp_home, 1);

				// The locating flag stops a second request while one is pending. The helper is
				// created once and reused, and its callback clears the flag and stores the
				// location for buildTaskUrl and onFinished.
				if (!locating) {
					locating = true;
					if (locationHelper == null) {
						locationHelper = new LocationHelper(
								AppContextHolder.getContext(),
								new LocationHelper.LocationListener2() {
		
									@Override
									public void onLocation(Location location) {
										locating = false;
										QpHomeFragment.this.location = location;
									}
								});
					}
					locationHelper.startLocating();
				}
			} catch (Exception ignore) {
			}
		}

		// The password prompt appears only once a token is stored; onPatternLockDone
		// prompts as well.
		if (DeviceInfo.getToken()) {
			promptPassword();
		}

		// The views only exist after onCreateView, so the refresh is skipped before then.
		if (viewCreated) {
			showLevel();
			showPhoto();
			titleBar.requestLayout();
		}
	}

	/**
	 * 隐藏Tab
	 */
	@Override
	public final void onTabHidden() {
		DebugLog.trace();
		releaseResources();
	}

	@Override
	protected final void onPatternLockDone() {
		super.onPatternLockDone();
		promptPassword();
	}

	/**
	 * 当Fragment从Activity中移除
	 */
	@Override
	public void onDetach() {
		DebugLog.trace();
		super.onDetach();
	}

	/**
	 * 当Fragment关联到Activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Fragment可见
	 */
	@Override
	public void onResume() {
		DebugLog.trace();
		super.onResume();

		FragmentActivity parent = getActivity();
		// Repeats the tab setup only when the fragment is visible and attached; a hidden tab waits
		// for onTabShown.
		if (isVisible() && parent != null) {
			onTabShown();
		}
	}

	/**
	 * Activity进入暂停状态
	 */
	@Override
	public void onPause() {
		DebugLog.trace();
		super.onPause();
		DebugLog.trace();
		releaseResources();
	}

	/**
	 * Fragment视图不可见
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 释放资源
	 */
	private void releaseResources() {
		// Each release step has its own try block, so one failure does not skip the rest.
		// Unregistering a receiver that is not registered throws and is ignored, which lets this
		// run repeatedly from pause, hide and destroy.
		try {
			AppContextHolder.getContext().unregisterReceiver(balanceReceiver);
		} catch (Exception ignore) {
		}

		try {
			if (balanceTask != null) {
				// cancel(true) also allows the task's thread to be interrupted.
				balanceTask.cancel(true);
				balanceTask = null;
			}
		} catch (Exception ignore) {
		}

		try {
			if (shakeDetector != null) {
				shakeDetector.stop();
			}
		} catch (Exception ignore) {
		}

		try {
			soundPool.release();
		} catch (Exception ignore) {
		}

		try {
			// Also releases the shared CashImageLoader instance and clears FallCoinView's static
			// coin pool.
			CashImageLoader.getInstance().release();
		} catch (Exception ignore) {
		}

		try {
			FallCoinView.Coin.clearPool();
		} catch (Exception ignore) {
		}
	}

	/**
	 * View销毁
	 */
	@Override
	public void onDestroyView() {
		DebugLog.trace();
		super.onDestroyView();
		releaseResources();
	}

	/**
	 * Fragment被销毁
	 */
	@Override
	public void onDestroy() {
		DebugLog.trace();
		super.onDestroy();
		releaseResources();
	}
}
