/*
 * Draws a square grid of pattern dots, follows a finger across them and reports the ordered list
 * of dots it touched. onSizeChanged builds the cell drawables and sets the cell size and hit
 * radius that onTouchEvent and onDraw depend on, so it has to run before any touch or draw. Touch
 * events fill pattern and selectedPoints and switch those cells to the pressed state. onDraw reads
 * the same list to join the chosen cell centres with lines, plus a trailing line to the finger. On
 * release the listener gets the list, then clearPattern resets the cells and both collections.
 */
package com.quararex.qp.v3.widget.lockPattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LockPatternView extends View {

	public static final class NoOpFeedback implements PatternFeedback {
	}

	public interface PatternFeedback {
	}

	/**
	 * 触摸监听器
	 */
	public static interface PatternListener {

		public void onPatternDetected(List<Point> pattern);
	}

	/**
	 * 迭代器，迭代绘制实线
	 * 
	 */
	private final class PointCellIterator implements Iterator {

		private Iterator<Point> points;

		public PointCellIterator(Iterator<Point> points) {
			this.points = points;
		}

		public final boolean hasNext() {
			return points.hasNext();
		}

		/**
		 * Returns the same value as nextCell, so code that uses the raw Iterator also gets pixel
		 * centres rather than grid coordinates.
		 */
		public final Object next() {
			return nextCell();
		}

		/**
		 * Turns a grid coordinate from the pattern into its cell's pixel centre. The Point
		 * returned is the cell's own centre object, so callers must not change it.
		 */
		public final Point nextCell() {
			Point point = points.next();
			return cells[point.x][point.y].getCenter();
		}

		public final void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/** 组件占用的区域大小 */
	protected int viewSize;

	/** 每行每列格子的数目，默认3 */
	protected int gridSize;

	/** 格子大小 */
	protected int cellSize;

	/** 圆点占用区域大小 */
	protected int hitRadius;

	/** 每个格子 */
	protected PatternCellDrawable[][] cells;

	/** The styled feedback for the pattern */
	protected PatternFeedback feedback;

	/** 触摸点 */
	protected Point touchPoint;

	/** 哪一个格子 */
	protected Point cellPoint;

	/** 是否处于触摸状态 */
	protected boolean touchDown;

	/** pattern选择是否完成 */
	protected boolean patternComplete;

	/** 主线程 */
	protected Handler handler;

	/** 画笔 */
	protected Paint paint;

	/** pattern序列. */
	protected List<Point> pattern;

	/** 被选择过的方格 */
	protected Set<Point> selectedPoints;

	private PatternListener patternListener;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewSize = 100;
		gridSize = 3;

		// Stays empty until onSizeChanged knows the view size and allocates a gridSize by gridSize
		// array.
		cells = new PatternCellDrawable[0][0];

		feedback = new NoOpFeedback();

		// -1 means no touch yet. touchPoint holds pixel coordinates; cellPoint holds the grid
		// column and row derived from them.
		touchPoint = new Point(-1, -1);
		cellPoint = new Point(-1, -1);
		touchDown = false;
		patternComplete = false;
		handler = new Handler();
		paint = new Paint();
		paint.setColor(0x85a3b5be);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		pattern = new ArrayList<Point>();
		selectedPoints = new HashSet<Point>();
	}

	/**
	 * 清除选择，每次选择完成后调用
	 */
	private void clearPattern() {
		// Only cells in pattern are reset, because the touch handler sets STATE_DOWN only on cells
		// it adds to pattern.
		for (Point point : pattern) {
			cells[point.x][point.y].setState(PatternCellDrawable.STATE_UP);
		}
		pattern.clear();
		selectedPoints.clear();
		patternComplete = false;
	}

	public final void setOnPatternListener(PatternListener patternListener) {
		this.patternListener = patternListener;
	}

	/**
	 * Draw the view. 绘制所有点
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw pattern.
		List<Point> pattern = this.pattern;
		PointCellIterator iterator = new PointCellIterator(pattern.iterator());

		// Draw the cells.
		for (int j = 0; j < gridSize; j++) {
			for (int i = 0; i < gridSize; i++) {
				cells[i][j].draw(canvas);
			}
		}

		// Draw lines.
		if (iterator.hasNext()) {
			// The first centre starts the polyline. Each loop pass draws a segment from the
			// previous centre and then a dot on that previous centre.
			Point lastCell = iterator.nextCell(); // assume not null.
			while (iterator.hasNext()) {
				Point curCell = iterator.nextCell();
				canvas.drawLine(lastCell.x, lastCell.y, curCell.x, curCell.y,
						paint);
				drawCellDot(canvas, lastCell);
				lastCell = curCell;
			}

			// Draw touch feedback line (dynamic).
			if (touchDown) {
				// While the finger is down, a rubber-band line runs from the last chosen centre to
				// the current touch position.
				canvas.drawLine(lastCell.x, lastCell.y, touchPoint.x,
						touchPoint.y, paint);
				drawCellDot(canvas, lastCell);
			}
		}
		
		//点亮的小点重新绘制到上层
		iterator = new PointCellIterator(pattern.iterator());
		if (iterator.hasNext()) {
			drawCellDot(canvas, iterator.nextCell());
		}
	}

	/**
	 * 画小亮点
	 * 
	 * @param canvas
	 * @param point
	 */
	private void drawCellDot(Canvas canvas, Point point) {
		ShapeDrawable layer = new ShapeDrawable(new OvalShape());
		Paint paint = layer.getPaint();
		paint.setColor(PatternCellDrawable.stateColors[PatternCellDrawable.STATE_DOWN][PatternCellDrawable.LAYER_DOT]);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);

		// Every cell is built with the same size in onSizeChanged, so cell 0,0 stands for all of
		// them. For example, size 75 gives 75 * 0.28 / 2 = 10.5, which truncates to radius 10.
		float maxSize = cells[0][0].size;
		int radius = (int) (maxSize * PatternCellDrawable.radiusRatios[PatternCellDrawable.LAYER_DOT] / 2);

		layer.setBounds(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
		layer.draw(canvas);
	}

	/**
	 * 触摸时间监听，按下、抬起、移动
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 按下
			if (patternComplete) {
				clearPattern(); // 清除
			}
			// No break here, so ACTION_DOWN falls through to the move handling and the press point
			// itself can select a cell.
			touchDown = true;
			// drop through.
		case MotionEvent.ACTION_MOVE: // 移动

			//实时更新触摸位置
			float eventX = event.getX();
			float eventY = event.getY();
			touchPoint.x = (int) eventX;
			touchPoint.y = (int) eventY;
			// Integer division maps pixels to a column and row. With cellSize 100, touch (160,140)
			// maps to cell (1,1). The cast truncates toward zero, so a slightly negative
			// coordinate maps to 0 and only the distance test rejects it.
			cellPoint.x = (int) eventX / cellSize;
			cellPoint.y = (int) eventY / cellSize;

			//每次触摸移动以后要判断触点是否落在某点上
			// Check for new cells being touched with the new motion event.
			if (cellPoint.x >= 0 && cellPoint.x < gridSize && cellPoint.y >= 0
					&& cellPoint.y < gridSize) {
				PatternCellDrawable cell = cells[cellPoint.x][cellPoint.y];
				Point cellCenter = cell.getCenter();

				// Example: centre (150,150) and touch (160,140) give sqrt(100+100) ≈ 14.1, which
				// truncates to 14 and is under hitRadius 37, so the cell is selected. A touch at
				// (105,105) is about 63 away and selects nothing.
				double distance = Math.sqrt(Math.pow(eventX - cellCenter.x, 2)
						+ Math.pow(eventY - cellCenter.y, 2));
				//检测触摸点是否在所布局的点上
				if ((int) distance < hitRadius) {
					//该点没有被选中
					if (!selectedPoints.contains(cellPoint)) {
						// cellPoint is reused on every event, so a copy is stored; storing
						// cellPoint itself would make every stored entry follow the finger.
						Point newCell = new Point(cellPoint);
						List<Point> pattern = this.pattern;
						PatternCellDrawable cellDrawable = cells[newCell.x][newCell.y];
						//设置此点状况为激活状态，背景发生变化
						cellDrawable.setState(PatternCellDrawable.STATE_DOWN);
						//添加到线路数组
						pattern.add(newCell);
						//添加到每组选中点中
						selectedPoints.add(newCell);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:	//抬起
			touchDown = false;
			patternComplete = true;

			List<Point> pattern = this.pattern;
			final PatternFeedback feedback = this.feedback;

			for (int k = 0; k < pattern.size(); k++) {
				Point point = pattern.get(k);
				PatternCellDrawable cellDrawable = cells[point.x][point.y];
				final int fk = k;
				final int fMax = pattern.size();
				final int x = point.x;
				final int y = point.y;
				final int fMaxSize = gridSize;

				cellDrawable.setState(PatternCellDrawable.STATE_DOWN);
			}

			// The listener receives the view's own list, and clearPattern empties it as soon as
			// the call returns. A listener that wants to keep the pattern must copy it.
			if (patternListener != null) {
				patternListener.onPatternDetected(this.pattern);
			}
			clearPattern();
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL: //取消
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		default:
			// Other actions are left to View and return early, skipping the invalidate below.
			return super.onTouchEvent(event);
		}

		// Down and move events are consumed and trigger a redraw, so the rubber-band line follows
		// the finger.
		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int width, int height) {
		int defaultSize = 100; //默认大小
		int availWidth = MeasureSpec.getSize(width);
		int measuredWidthMode = MeasureSpec.getMode(width);
		int availHeight = MeasureSpec.getSize(height);
		int measuredHeightMode = MeasureSpec.getMode(height);
		// The view is always square. Exact width 400 with at-most height 600 gives 400x400; both
		// dimensions UNSPECIFIED gives 100x100.
		int measuredSize = defaultSize;

		//根据模式，设置控件大小
		if (measuredWidthMode == MeasureSpec.UNSPECIFIED
				&& measuredHeightMode == MeasureSpec.UNSPECIFIED) {
			// Allow the view to determine its own size. This is usually used
			// when a parent container can scroll the view.
			setMeasuredDimension(defaultSize, defaultSize);
		} else if (measuredWidthMode == MeasureSpec.UNSPECIFIED) {
			// Parent is scrollable vertically but not horizontally.
			measuredSize = availHeight;
		} else if (measuredHeightMode == MeasureSpec.UNSPECIFIED) {
			// Parent is scrollable horizontally but not vertically.
			measuredSize = availWidth;
		} else {
			// Parent has provided defined or exact size. Determine the most
			// restrictive size for the view and use that.
			measuredSize = Math.min(availWidth, availHeight);
		}
		setMeasuredDimension(measuredSize, measuredSize);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {

		//缩放比例，根据实际屏幕大小确定
		this.viewSize = Math.min(width, height);
		// Example: viewSize 300 gives cellSize 100, margin 75, stroke 7.5, hitRadius 37 and
		// centres at 50, 150 and 250. cells is indexed [column][row], matching the x,y of the
		// pattern points. A rebuild creates fresh cells in STATE_UP.
		cells = new PatternCellDrawable[gridSize][gridSize];
		cellSize = viewSize / gridSize;

		//图像大小
		float margin = cellSize * 0.75f;
		paint.setStrokeWidth(margin * 0.1f);
		hitRadius = (int) (margin / 2f);
		
		//原图像点到左和上的距离
		int halfCellSize = cellSize / 2;

		long time = System.currentTimeMillis();
		//构造图像
		for (int y = 0; y < gridSize; y++) {
			for (int x = 0; x < gridSize; x++) {
				Point point = new Point(cellSize * x + halfCellSize, cellSize
						* y + halfCellSize);
				cells[x][y] = new PatternCellDrawable(margin, point);
			}
		}
	}
}
