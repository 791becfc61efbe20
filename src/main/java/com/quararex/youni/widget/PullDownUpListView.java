/*
 * Wraps a ListView in a pull-to-refresh frame: a header bar above the list grows when the user
 * drags down, and a footer bar below it grows when the user drags up while the list is at its end.
 * Touches go through a GestureDetector whose onScroll feeds updateLayout, which resizes the bars
 * and moves an integer state through pulling (1), past threshold (2) and pulled back (3). On
 * release, settle picks the taller bar and posts a handler message; FlingScroller then animates
 * that bar to refresh height or to zero. Reaching refresh height fires the RefreshListener
 * callbacks, and stopRefreshDelayed later collapses both bars.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class PullDownUpListView extends FrameLayout implements
		GestureDetector.OnGestureListener {

	public static interface RefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Holds the view only weakly, so once the view has been collected a queued message is dropped
	 * instead of acting on it.
	 */
	static final class UpdateHandler extends Handler {

		private WeakReference<PullDownUpListView> viewRef;

		public UpdateHandler(PullDownUpListView obj) {
			viewRef = new WeakReference(obj);
		}

		@Override
		public void dispatchMessage(Message msg) {
			if (viewRef != null && viewRef.get() != null) {
				PullDownUpListView view = viewRef.get();
				switch (msg.what) {
				case MSG_CLOSE:
					view.animateClose();
					break;
				case MSG_OPEN:
					view.scrollToUpdate();
					break;
				case MSG_SETTLE:
					view.settle();
					break;
				case MSG_RESET:
					view.hideHeader();
					view.hideFooter();
				}
			}
		}
	}

	/**
	 * Shrinks a bar frame by frame from its current height toward targetDistance; a positive
	 * scroll distance drives the header and a negative one the footer.
	 */
	final class FlingScroller implements Runnable {

		/**
		 * Scroller Y seen on the previous frame, used to detect a frame with no movement.
		 */
		private int lastFlingY;
		private Scroller scroller;
		/**
		 * Height the bar stops at: refreshBarHeight keeps it open while work runs, 0 collapses it.
		 */
		private int targetDistance;

		@Override
		public void run() {
			boolean notFinish = scroller.computeScrollOffset();
			int currentY = scroller.getCurrY();
			int deltaY = currentY - lastFlingY;
			DebugLog.log();
			DebugLog.log();

			// Both bars are already at or below the stop height, so the animation ends here; in
			// state 5 the sign of the scroll picks refresh (header) or load-more (footer).
			if (footerLayout.getHeight() <= targetDistance
					&& headerLayout.getHeight() <= targetDistance) {
				if (state == 5) {
					if (currentY > 0) {
						onRefreshTriggered();
					} else {
						startLoadMore();
					}
				}
				scroller.forceFinished(true);
				removeCallbacks(this);
			} else {
				int newDeltaY;
				// Works out the height the scroller position calls for and turns the gap from the
				// real height into a delta. For the header with target 100 and final Y 150, the
				// start height is 250; at currentY 60 the wanted height is 190, so a header now at
				// 200 gives -100 + (60 - 150) + 200 = 10 to remove.
				if (scroller.getFinalY() < 0) {
					 newDeltaY = targetDistance + (currentY - scroller.getFinalY()) - footerLayout.getHeight();
				} else {
					 newDeltaY = -targetDistance + (currentY - scroller.getFinalY()) + headerLayout.getHeight();
				}
					
				DebugLog.log();
				updateLayout(newDeltaY, true);

				// Stops only when the scroller is done and the last frame moved nothing; otherwise
				// it posts itself again for the next frame.
				if ((!notFinish) && (deltaY == 0)) {
					if (state == 5) {
						if (currentY > 0) {
							onRefreshTriggered();
						} else {
							startLoadMore();
						}
					}
					removeCallbacks(this);
				} else {
					lastFlingY = currentY;
					post(this);
				}
			}
		}

		/**
		 * A zero distance starts nothing, so no frame runs and no callback fires.
		 */
		public final void startScroll(int distance, int duration, int targetDistance) {
			if (distance != 0) {
				lastFlingY = 0;
				this.targetDistance = targetDistance;
				scroller.startScroll(0, 0, 0, distance, duration);
				post(this);
			}
		}

		public FlingScroller() {
			scroller = new Scroller(getContext());
		}

		public int getTargetDistance() {
			return targetDistance;
		}

	}

	private static final int MSG_CLOSE = 1;
	private static final int MSG_OPEN = 2;
	private static final int MSG_SETTLE = 3;
	private static final int MSG_RESET = 4;
	/**
	 * Static, so every instance shares the value loaded by the latest init.
	 */
	public static int refreshBarHeight = 0;
	private int pullThreshold;
	private RelativeLayout headerLayout;
	private int headerOffset;
	private ViewGroup headerContent;
	public ViewGroup headerView;
	public ListView listView;
	private RefreshListener refreshListener;
	private boolean pullEnabled = true;
	private boolean loadEnabled = true;
	private boolean atBottom = true;
	private boolean scrollLocked = false;
	private boolean touchDisabled = false;
	Rect boundsRect = new Rect();
	private boolean showEmptyView = true;
	private GestureDetector gestureDetector;
	private FlingScroller scroller;
	/**
	 * 0 after a refresh or load-more fires, 1 while the finger is down, 2 past the refresh height,
	 * 3 dragged back below it, 4 settling without trigger, 5 settling into a trigger.
	 */
	private int state;
	String logTag = "PullDownUpListView";
	private float lastTouchY;
	/**
	 * Set when the list flings and cleared once it goes idle, at which point the bars are settled.
	 */
	boolean loadMorePending = false;
	private Handler handler = new UpdateHandler(this);
	View headerRefreshView;
	private TextView footerText;
	private TextView headerText;
	public View footerView;
	RelativeLayout footerLayout;
	private ImageView arrowView, refreshIcon;
	private long lastRefreshTime;

	private String hintPull, hintRelease, hintLoading;

	private ContactPhotoLoader scrollListener;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Damps the finger motion to 60 percent: dragging 10 px down gives distanceY -10 and a delta
	 * of -6, so the header grows by 6 px.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		float deltaY = (float) (distanceY * 0.6);
		boolean flag;
		if (listView.getCount() == 0) {
			flag = true;
		} else {
			View firstChild = listView.getChildAt(0);
			flag = listView.getFirstVisiblePosition() == 0
					&& firstChild != null && firstChild.getTop() == 0;
		}
		DebugLog.log();
		updateLayout(deltaY, false);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public PullDownUpListView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, this);
		scroller = new FlingScroller();
		init();
	}

	public PullDownUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.showEmptyView = attrs.getAttributeBooleanValue(null, "useempty",
				true);
		this.gestureDetector = new GestureDetector(this);
		scroller = new FlingScroller();
		init();
	}

	/**
	 * Needs a ListView child with id ziyanziyu_list; the header and footer bars are inflated and
	 * added to it here.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) findViewById(R.id.ziyanziyu_list);
		DebugLog.log();
		headerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
				R.layout.z_headerview, null, false);
		listView.addHeaderView(headerView);
		listView.setHeaderDividersEnabled(false);
		try {
			// Reflection is the fallback if the direct call throws NoSuchMethodError.
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			Method method_overscroll = null;
			try {
				method_overscroll = AbsListView.class.getMethod(
						"setOverScrollMode", Integer.TYPE);
				method_overscroll.invoke(listView, View.OVER_SCROLL_NEVER);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		DebugLog.log();
		DebugLog.log();

		headerRefreshView = headerView.findViewById(R.id.header_refresh);

		headerRefreshView.setVisibility(View.VISIBLE);
		ViewGroup localViewGroup2 = (ViewGroup) headerRefreshView;
		headerLayout = (RelativeLayout) localViewGroup2;
		// The header RelativeLayout is used as the bar whose layout height is changed by dragging
		// and animation.
		headerOffset = headerLayout.getTop();
		ViewGroup localViewGroup3 = (ViewGroup) headerRefreshView;
		headerContent = localViewGroup3;
		arrowView = (ImageView) headerRefreshView.findViewById(R.id.arrow);
		refreshIcon = (ImageView) headerView.findViewById(R.id.refresh_icon);
		refreshIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startRefreshing();
			}
		});

		headerText = (TextView) headerView.findViewById(R.id.refresh_tips);
		footerView = LayoutInflater.from(getContext()).inflate(
				R.layout.z_footerview, null);
		footerLayout = (RelativeLayout) footerView.findViewById(R.id.foot);
		footerText = (TextView) footerLayout.findViewById(R.id.ref);
		listView.addFooterView(footerView);
		listView.setFooterDividersEnabled(false);
		// setScrollListener must be called before the list scrolls, because the loader is used
		// here with no null check.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					scrollListener.pause();
					loadMorePending = true;
				} else {
					scrollListener.resume();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& loadMorePending) {
					loadMorePending = false;
					settle();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (pullEnabled) {
					// Counts the list as at its end when the last visible item is within one of
					// the total, e.g. 12 + 7 >= 20 - 1. It is only updated while pullEnabled is
					// true.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
						atBottom = true;
					} else {
						atBottom = false;
					}
				}

			}
		});

	}

	private void init() {
		refreshBarHeight = getResources().getDimensionPixelSize(
				R.dimen.z_refresh_bar_height);
		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		setClipChildren(false);
		this.gestureDetector.setIsLongpressEnabled(false);

		hintPull = "下拉";
		hintRelease = "松开刷新";
		hintLoading = "加载中";

		DisplayMetrics displayMetrics = new DisplayMetrics();
		displayMetrics.setToDefaults();
		DebugLog.log();
		// pullThreshold comes from default display metrics rather than this view's resources: 46
		// px times that density.
		pullThreshold = (int) (46f * displayMetrics.density);

	}

	/**
	 * Every event goes to the gesture detector first, so a move reaches updateLayout through
	 * onScroll before the children see it. When touchDisabled is set, all events are swallowed and
	 * false is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = false;
		if (!touchDisabled) {
			float y = ev.getY();
			int action = ev.getAction();
			gestureDetector.onTouchEvent(ev);
			switch (action) {
			// A new touch resets the state to pulling and snaps both arrows back at once (duration
			// 0), with the footer arrow turned 180 degrees from the header arrow.
			case MotionEvent.ACTION_DOWN:
				lastTouchY = y;
				state = 1;
				rotateArrow(arrowView, 0, 0f, 0);
				rotateArrow(footerLayout.findViewById(R.id.arrow), 0, 180f, 0);
				headerText.setText("下拉刷新");
				footerText.setText("上拉加载更多");
				return super.dispatchTouchEvent(ev);

			case MotionEvent.ACTION_MOVE:
				float deltaY = lastTouchY - y;
				lastTouchY = y;
				break;

			case MotionEvent.ACTION_UP:
				// Posting instead of calling directly runs settle after this event has been passed
				// on to the list.
				handler.sendEmptyMessageDelayed(MSG_SETTLE, 0);
				break;

			case MotionEvent.ACTION_CANCEL:
				handler.sendEmptyMessageDelayed(MSG_SETTLE, 0);
				return super.dispatchTouchEvent(ev);
			}
			flag = super.dispatchTouchEvent(ev);
		}
		return flag;
	}

	/**
	 * Rounds half away from zero, so 2.4 becomes 2 and -2.6 becomes -3. With auto true the change
	 * comes from FlingScroller and is clamped so the bar never drops below the target height.
	 * Otherwise it comes from a drag and grows the footer or the header, then updates the
	 * threshold state and texts.
	 */
	private boolean updateLayout(float deltaY, boolean auto) {
		int delta = (int) ((deltaY > 0) ? (deltaY + 0.5) : (deltaY < 0 ? (deltaY - 0.5) : 0));
		DebugLog.log();
		if (auto) {
			if (delta > 0) {
				// When less than 2 px would remain above the target, the delta is cut so the
				// header lands exactly on targetDistance.
				if (headerLayout.getHeight()-scroller.getTargetDistance()- delta >1) {
					
				}else{
					delta=headerLayout.getHeight()-scroller.getTargetDistance();
				}
				RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) headerLayout
						.getLayoutParams();
				localLayoutParams.height = headerLayout.getHeight() - delta;
				headerLayout.setLayoutParams(localLayoutParams);
			} else if (delta < 0) {
				if (footerLayout.getHeight()-scroller.getTargetDistance()+ delta >1) {
					
				}else{
					delta=-(footerLayout.getHeight()-scroller.getTargetDistance());
				}
				RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) footerLayout
						.getLayoutParams();
				localLayoutParams.height = delta + footerLayout.getHeight();
				footerLayout.setLayoutParams(localLayoutParams);
				DebugLog.log();
			}
		}else {

		// Dragging up at the end of the list grows the footer; dragging down grows the header only
		// in pulling state and while the header view sits at the top of the list.
		if (atBottom && delta > 0) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) footerLayout
					.getLayoutParams();
			localLayoutParams.height = delta + footerLayout.getHeight();
			footerLayout.setLayoutParams(localLayoutParams);
		} else if (state == 1 && delta < 0 && headerView.getTop() == 0) {
			RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) headerLayout
					.getLayoutParams();
			localLayoutParams.height = headerLayout.getHeight() - delta;
			headerLayout.setLayoutParams(localLayoutParams);
		}

		DebugLog.log();

		// Only state 1 can move to 2 and only state 2 can move to 3; the header is checked before
		// the footer.
		if (state == 1) {
			DebugLog.log();
			if (headerLayout.getHeight() >= refreshBarHeight) {
				state = 2;
				headerText.setText("释放刷新");
				rotateArrow(headerLayout.findViewById(R.id.arrow), 0f, 180f);
			} else {
				if (footerLayout.getHeight() >= refreshBarHeight) {
					state = 2;
					footerText.setText("释放加载更多");
					rotateArrow(footerLayout.findViewById(R.id.arrow), 180f,
							360f);
				}
			}
		} else if (state == 2) {
			DebugLog.log();

			if (headerLayout.getHeight() > 0
					&& headerLayout.getHeight() < refreshBarHeight) {
				state = 3;
				headerText.setText("下拉刷新");
				rotateArrow(headerLayout.findViewById(R.id.arrow), 180f, 0f);
			} else {
				if (footerLayout.getHeight() > 0
						&& footerLayout.getHeight() < refreshBarHeight) {
					state = 3;
					footerText.setText("上拉加载更多");
					rotateArrow(footerLayout.findViewById(R.id.arrow), 360f,
							180f);
				}
			}
		}
		}
		return true;
	}

	private void rotateArrow(View arrow, float a1, float a2) {
		rotateArrow(arrow, a1, a2, 200);
	}

	/**
	 * fillAfter keeps the arrow at the end angle after the animation, so the arrow's direction
	 * reflects the last transition.
	 */
	private static void rotateArrow(View view, float from, float to, int duration) {
		float x = view.getWidth() / 2.0F;
		float y = view.getHeight() / 2.0F;
		RotateAnimation mAnimation = new RotateAnimation(from, to, x, y);
		mAnimation.setDuration(duration);
		mAnimation.setFillAfter(true);
		view.setBackgroundResource(R.drawable.z_icon_pull_arrow);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(mAnimation);

	}

	private boolean settle() {
		// Still pulling with a bar already at refresh height means no drag moved it, so a
		// refresh or load-more is running and the bar stays as it is.
		if (state == 1 && (headerLayout.getHeight() >= refreshBarHeight
				|| footerLayout.getHeight() >= refreshBarHeight)) {
			return false;
		}
		// State 5 marks that a bar reached refresh height, which FlingScroller uses to fire the
		// callback once the bar has shrunk to that height.
		state = 4;
		if (headerLayout.getHeight() >= refreshBarHeight
				|| footerLayout.getHeight() >= refreshBarHeight) {
			state = 5;
		}

		// Only one bar animates at a time: the shorter one is set to zero at once and the taller
		// one is animated through the handler; on equal heights the footer path is taken.
		if (headerLayout.getHeight() > footerLayout.getHeight()) {
			if (footerLayout.getHeight() > 0) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footerLayout
						.getLayoutParams();
				layoutParams.height = 0;
				footerLayout.setLayoutParams(layoutParams);
			}

			DebugLog.log();
			handler.sendEmptyMessageDelayed(MSG_CLOSE, 0);
		} else {
			if (headerLayout.getHeight() > 0) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLayout
						.getLayoutParams();
				layoutParams.height = 0;
				headerLayout.setLayoutParams(layoutParams);
			}
			DebugLog.log();
			handler.sendEmptyMessageDelayed(MSG_OPEN, 0);
		}

		return false;
	}

	public final void scrollToClose() {
		handler.sendEmptyMessageDelayed(MSG_CLOSE, 0);
	}

	/**
	 * Animates only the height above refreshBarHeight, at 150 ms per refreshBarHeight of distance:
	 * a bar of 100 pulled to 250 moves 150 px in 225 ms and stays open at 100. A header at or
	 * below that height is collapsed instead.
	 */
	private void animateClose() {
		if (headerLayout.getHeight() > refreshBarHeight) {
			int width = headerLayout.getHeight() - refreshBarHeight;
			DebugLog.log();
			scroller.startScroll(width, (int) (150.01f / refreshBarHeight * width), refreshBarHeight);
		} else {
			hideHeader();
		}
	}

	/**
	 * Same as animateClose for the footer, with a negative distance so FlingScroller drives the
	 * footer; the duration is negated back to a positive value.
	 */
	public final void scrollToUpdate() {
		if (footerLayout.getHeight() > refreshBarHeight) {
			int width = -(footerLayout.getHeight() - refreshBarHeight);
			DebugLog.log();
			scroller.startScroll(width, -(int) (150.01f / refreshBarHeight * width), refreshBarHeight);
		} else {
			hideFooter();
		}
	}

	/**
	 * The arrow, text and animated icon change only when a listener is set, but the state is reset
	 * to 0 in every case.
	 */
	private void onRefreshTriggered() {
		DebugLog.log();
		if (refreshListener != null) {
			View localView1 = headerLayout.findViewById(R.id.arrow);
			localView1.setBackgroundResource(0);
			localView1.setVisibility(View.GONE);
			headerText.setText("正在刷新...");
			lastRefreshTime = System.currentTimeMillis();
			refreshListener.onRefresh();

			refreshIcon.setImageResource(R.drawable.z_anim_refresh);
			AnimationDrawable animationDrawable = (AnimationDrawable) refreshIcon
					.getDrawable();
			animationDrawable.start();
		}
		state = 0;
	}

	/**
	 * Animates the header all the way to zero height over 200 ms.
	 */
	public final void hideHeader() {
		if (headerLayout.getHeight() > 0) {
			scroller.startScroll(headerLayout.getHeight(), 200, 0);
		}
	}

	/**
	 * Sets the header straight to refresh height without animation, then runs the same path as a
	 * released pull.
	 */
	public final void startRefreshing() {
		arrowView.setVisibility(View.GONE);
		headerText.setText("正在刷新...");
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerLayout
				.getLayoutParams();
		layoutParams.height = refreshBarHeight;
		headerLayout.setLayoutParams(layoutParams);
		lastRefreshTime = System.currentTimeMillis();
		onRefreshTriggered();
	}

	/**
	 * Keeps the refreshing bar visible for at least one second from the trigger: after 300 ms the
	 * reset is posted with a 700 ms delay, after 1500 ms with none. The reset collapses both bars.
	 */
	public final void stopRefreshDelayed() {
		long d = System.currentTimeMillis() - this.lastRefreshTime;
		if (d > 1000L) {
			handler.sendEmptyMessageDelayed(MSG_RESET, 0);
		} else {
			handler.sendEmptyMessageDelayed(MSG_RESET, 1000L - d);
		}

	}

	/**
	 * Public, and also called by FlingScroller when the footer reaches refresh height in state 5.
	 */
	public final void startLoadMore() {
		DebugLog.log();
		if (refreshListener != null) {
			View localView1 = footerLayout.findViewById(R.id.arrow);
			Animation animation = localView1.getAnimation();
			DebugLog.log();
			localView1.setBackgroundResource(0);
			localView1.setVisibility(View.GONE);
			footerText.setText("加载中...");
			lastRefreshTime = System.currentTimeMillis();
			refreshListener.onLoadMore();
		}
		state = 0;
	}

	/**
	 * Negative distance tells FlingScroller to collapse the footer, over 200 ms down to zero.
	 */
	public final void hideFooter() {
		if (footerLayout.getHeight() > 0) {
			scroller.startScroll(-footerLayout.getHeight(), 200, 0);
		}
	}

	public final void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * The loader is paused while the list flings and resumed on any other scroll state.
	 */
	public final void setScrollListener(ContactPhotoLoader refreshListener) {
		this.scrollListener = refreshListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
