/*
 * Touch points are matched to a dot within a hit radius. New cells pass through addCell, which may
 * insert a skipped middle cell, and then appendCell, which records them in both the ordered list
 * and the selection grid and reports each addition. A finished pattern stays on screen after the
 * finger lifts and is removed by the next press, a cancel or clearPattern. Grid geometry is
 * recomputed from the current size on every call, so size changes need no extra state.
 */
package com.view.asim.lock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 的图案锁绘制区域。手指按下、划过圆点时依次选中格子，抬起时把选中的格子序列交给
 * {@link OnPatternListener#onPatternDetected}。两个选中格子之间正中还有未选的格子时(如 0,0 到 0,2)，
 * 中间的格子一并选中。
 */
public class PatternView extends View {

	private static final int SIZE = 3;

	private static final int COLOR_CELL = 0xFFBDBDBD; // 未选中的圆点
	private static final int COLOR_SELECTED = 0xFF43A047; // 选中的圆点和连线

	/** 图案中的一个格子，行列都在 0..2 之间；同一格子总是同一个对象。 */
	public static final class Cell {
		/**
		 * Because of() hands out these shared instances, equals without an override and list
		 * contains work correctly on cells.
		 */
		private static final Cell[][] CELLS = new Cell[SIZE][SIZE];
		static {
			for (int r = 0; r < SIZE; r++) {
				for (int c = 0; c < SIZE; c++) {
					CELLS[r][c] = new Cell(r, c);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
				throw new IllegalArgumentException("cell out of range: " + row + "," + column);
			}
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	/** 绘制过程的回调 */
	public interface OnPatternListener {
		/** 开始绘制(选中第一个格子) */
		void onPatternStart();

		/** 绘制被清除(重新按下或触摸被取消) */
		void onPatternCleared();

		/** 新选中了格子，pattern 为目前的全部格子 */
		void onPatternCellAdded(List<Cell> pattern);

		/** 手指抬起，图案绘制完成 */
		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Cells in drawing order; mSelected mirrors them as a 3x3 grid, so membership checks need no
	 * list scan.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(SIZE * SIZE);
	private final boolean[][] mSelected = new boolean[SIZE][SIZE];
	private OnPatternListener mListener;
	private boolean mInProgress = false;
	/**
	 * A value of -1 means no touch position is known yet, and onDraw checks this before drawing
	 * the line to the finger.
	 */
	private float mTouchX = -1;
	private float mTouchY = -1;

	private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public PatternView(Context context) {
		this(context, null);
	}

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPathPaint.setColor(COLOR_SELECTED);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		// Alpha is set after the color because setColor also replaces the alpha.
		mPathPaint.setAlpha(160);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	/** 清空已绘制的图案 */
	public void clearPattern() {
		mPattern.clear();
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				mSelected[r][c] = false;
			}
		}
		mInProgress = false;
		invalidate();
	}

	// 格子边长：取宽高中较小者三等分，九宫格在 View 中居中
	private float cellSize() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.min(w, h) / (float) SIZE;
	}

	private float centerX(int column) {
		float size = cellSize();
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * SIZE) / 2;
		return left + size * column + size / 2;
	}

	private float centerY(int row) {
		float size = cellSize();
		// For example, a 300x450 view without padding gives 100 per cell, and the grid shifts down
		// by (450 - 300) / 2 = 75, so row 0 is centered at 125.
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * SIZE) / 2;
		return top + size * row + size / 2;
	}

	// 触点落在某个圆点的命中半径(格子边长的 35%)内时返回该格子
	private Cell hitCell(float x, float y) {
		// At 35% of a cell, the hit circles of neighbouring dots (one cell apart) cannot overlap,
		// so at most one cell matches.
		float radius = cellSize() * 0.35f;
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				float dx = x - centerX(c);
				float dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(r, c);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!mPattern.isEmpty()) {
			// 跳过的中间格子(两格行列差都为偶数)一并选中
			Cell last = mPattern.get(mPattern.size() - 1);
			int dr = cell.getRow() - last.getRow();
			int dc = cell.getColumn() - last.getColumn();
			// (0,0) to (0,2) gives dr 0, dc 2 and middle (0,1). (2,2) to (0,0) gives -2, -2 and
			// middle (1,1). (0,0) to (2,1) has an odd column step and adds nothing.
			if (dr % 2 == 0 && dc % 2 == 0) {
				int mr = last.getRow() + dr / 2;
				int mc = last.getColumn() + dc / 2;
				if (!mSelected[mr][mc]) {
					// The middle cell is appended before the target, so the list keeps drawing
					// order and the listener hears about each cell separately.
					appendCell(Cell.of(mr, mc));
				}
			}
		}
		appendCell(cell);
	}

	private void appendCell(Cell cell) {
		mSelected[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mListener != null) {
			// The listener gets a copy, so it cannot change the view's list, and later additions
			// do not alter what it was given.
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	private void detectAndAdd(float x, float y) {
		Cell cell = hitCell(x, y);
		// Touches between dots or on already chosen dots are ignored, so each cell appears at most
		// once in a pattern.
		if (cell == null || mSelected[cell.getRow()][cell.getColumn()]) {
			return;
		}
		if (!mInProgress) {
			mInProgress = true;
			if (mListener != null) {
				mListener.onPatternStart();
			}
		}
		addCell(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A previous finished pattern is still shown; pressing again clears it and tells the
			// listener before a new one begins.
			if (!mPattern.isEmpty()) {
				clearPattern();
				if (mListener != null) {
					mListener.onPatternCleared();
				}
			}
			detectAndAdd(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// 合并的历史触点也要检测，快速划过时不漏格子
			for (int i = 0; i < event.getHistorySize(); i++) {
				detectAndAdd(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			detectAndAdd(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (!mPattern.isEmpty()) {
				// The pattern is kept for display; clearing mInProgress only stops the line from
				// following the finger.
				mInProgress = false;
				if (mListener != null) {
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!mPattern.isEmpty()) {
				clearPattern();
				if (mListener != null) {
					mListener.onPatternCleared();
				}
			}
			break;
		// Any other action is not handled and returns false without storing the position or
		// redrawing.
		default:
			return false;
		}
		mTouchX = x;
		mTouchY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		if (size <= 0) {
			return;
		}
		float dotRadius = size * 0.12f;
		float ringRadius = size * 0.3f;

		// 连线：依次连接选中的格子，绘制中再连到手指位置
		if (!mPattern.isEmpty()) {
			mPathPaint.setStrokeWidth(dotRadius);
			mPath.rewind();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				float cx = centerX(cell.getColumn());
				float cy = centerY(cell.getRow());
				if (i == 0) {
					mPath.moveTo(cx, cy);
				} else {
					mPath.lineTo(cx, cy);
				}
			}
			if (mInProgress && mTouchX >= 0) {
				mPath.lineTo(mTouchX, mTouchY);
			}
			canvas.drawPath(mPath, mPathPaint);
		}

		// The dots are drawn after the path, so they sit on top of the connecting line.
		for (int r = 0; r < SIZE; r++) {
			for (int c = 0; c < SIZE; c++) {
				float cx = centerX(c);
				float cy = centerY(r);
				boolean selected = mSelected[r][c];
				mCellPaint.setColor(selected ? COLOR_SELECTED : COLOR_CELL);
				mCellPaint.setStyle(Paint.Style.STROKE);
				mCellPaint.setStrokeWidth(size * 0.03f);
				canvas.drawCircle(cx, cy, ringRadius, mCellPaint);
				mCellPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(cx, cy, dotRadius, mCellPaint);
			}
		}
	}
}
