/*
 * A ListView that lets the user reorder StringListAdapter entries by dragging. A long press finds
 * the row under the last ACTION_DOWN copy, draws that row into a bitmap and shows it in a
 * FloatingImageView added to the window manager. ACTION_MOVE shifts the adapter's items, rows and
 * keys so the dragged entry follows the row under the finger, moves the floating image, and
 * scrolls when the finger is in the top or bottom quarter. UP, CANCEL and OUTSIDE clear the
 * selection and remove the image. setAdapter accepts only a StringListAdapter.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.evverex.ui.FloatingImageView;
import app.evverex.ui.StringListAdapter;

public class DragListView extends ListView implements AdapterView.OnItemLongClickListener {

	/**
	 * items, rows and keys are kept index-aligned; selectedPosition is the dragged entry's index,
	 * or -1 after a drop.
	 */
	public StringListAdapter adapter;
	public boolean dragging = false;
	/**
	 * A private copy from MotionEvent.obtain, recycled when the next ACTION_DOWN replaces it.
	 */
	public MotionEvent lastTouchEvent;

	public final FloatingImageView dragView;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragView = new FloatingImageView(context);
		this.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
		dragging = false;

		MotionEvent e = lastTouchEvent;

		int x = (int)e.getX();
		int y = (int)e.getY();

		final int position = pointToPosition((int)e.getX(), (int)e.getY());
        // Row 0 cannot be dragged; returning false leaves the long press unhandled.
        if (position < 0 || position == 0) {
        	return false;
        }
        adapter.selectedPosition = position;

		// Subtracting the first visible position turns the adapter position into a child index.
		v = getChildAt(position - getFirstVisiblePosition());

		// 行の画像を浮かせて表示する
		if (dragView.dragging) {
			dragView.windowManager.removeView(dragView);
			dragView.dragging = false;
		}
		dragView.offsetX = x;
		dragView.offsetY = y;
		v.getLocationOnScreen(dragView.location);
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), FloatingImageView.DEFAULT_CONFIG);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		v.draw(canvas);
		dragView.setImageBitmap(bitmap);
		dragView.setBackgroundColor(FloatingImageView.OVERLAY_COLOR);
		dragView.updatePosition(x, y);
		dragView.windowManager.addView(dragView, dragView.layoutParams);
		dragView.dragging = true;

		invalidateViews();
        dragging = true;

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean b1 = false;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (lastTouchEvent != null) {
				lastTouchEvent.recycle();
			}
			// ロングクリック時の位置取得用に保持する
			lastTouchEvent = MotionEvent.obtain(e);
	        break;

		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
	        	break;
	        }
			b1 = true;

			int x = (int) e.getX();
		    int y = (int) e.getY();

		    int pos = pointToPosition(x, y);
		    // Row 0 is never a drop target either.
		    if (pos == 0) {
		    	break;
		    }
		    if (pos != AdapterView.INVALID_POSITION) {
		        int itemnum = adapter.selectedPosition;
		        // The dragged entry is saved before the shifting below overwrites its slot.
		        String item = adapter.items[itemnum];
		        String[] row = (String[]) adapter.rows.get(itemnum);
		        Integer skey = (Integer) adapter.keys.get(itemnum);

		    	// For example, moving from 2 to 5 shifts entries 3, 4 and 5 down to 2, 3 and 4,
		    	// and the saved entry lands at 5. Moving from 5 to 2 shifts 4, 3 and 2 up to 5, 4
		    	// and 3.
		    	if (adapter.selectedPosition < pos) {
		        	for (int i = adapter.selectedPosition; i < pos; i++) {
		        		adapter.items[i] = adapter.items[i + 1];
		        		adapter.rows.set(i, adapter.rows.get(i + 1));
		        		adapter.keys.set(i, adapter.keys.get(i + 1));
		        	}
		        } else if (adapter.selectedPosition > pos) {
		        	for (int i = adapter.selectedPosition; i > pos; i--) {
		        		adapter.items[i] = adapter.items[i - 1];
		        		adapter.rows.set(i, adapter.rows.get(i - 1));
		        		adapter.keys.set(i, adapter.keys.get(i - 1));
		        	}
		        }

		        adapter.items[pos] = item;
		        adapter.rows.set(pos, row);
		        adapter.keys.set(pos, skey);
		        adapter.selectedPosition = pos;
		    }

			if (dragView.dragging) {
				dragView.updatePosition(x, y);
				final WindowManager.LayoutParams windoeParams = dragView.layoutParams;
				dragView.windowManager.updateViewLayout(dragView, windoeParams);

			}

			invalidateViews();

		    final int y2 = (int) e.getY();
		    final int middleHeight = getHeight();
		    final int middleY = (int) middleHeight / 2;
		    int smoothSpeed = middleHeight / 9;
		    int speed = 8;

		    //リスト項目を辿るようなドラッグ開始から指を上下に動かしてリストのスクロールを阻害するまでのミリ秒、ここでは500msに指定
		    final long dragScrollStartGraceTime = 500;

	        // During the first 500 ms after the down event, speed is 0, so the list is
	        // repositioned without moving.
	        if (e.getEventTime() - e.getDownTime() < dragScrollStartGraceTime) {
	            //Grace
	        	speed = 0;
	        	b1 = true;
	        } else if (y2 < middleHeight / 4) {
	            if (y2 < smoothSpeed) {
	                speed = 25;
	            }
	            speed *= -1;
	        } else if (y2 > middleHeight - (middleHeight / 4)) {
	            if (y2 > middleHeight - smoothSpeed) {
	                speed = 25;
	            }
	        } else {
	            b1 = true;
	            break;
	        }

	        // The row at the centre is used as the anchor; if the centre falls on a divider, the
	        // point one divider height lower is tried.
	        int itemnum4 = pointToPosition(getWidth() / 2, middleY);
	        if (itemnum4 == -1) {
	        	itemnum4 = pointToPosition(getWidth() / 2, getDividerHeight() + middleY);
	        }

	        View v5 = getChildAt(itemnum4 - getFirstVisiblePosition());
	        if (v5 != null) {
	        	// Placing the anchor row speed pixels above its current top scrolls the list by
	        	// that amount.
	        	setSelectionFromTop(itemnum4, v5.getTop() - speed);
	        }

	        b1 = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
	        if (!dragging) {
	        	break;
	        }
	        b1 = true;
	        adapter.selectedPosition = -1;

	        if (dragView.dragging) {
	        	dragView.windowManager.removeView(dragView);
	        	dragView.dragging = false;
	        }

	        invalidateViews();
	        dragging = false;
			break;
		}

		// Consumed events are not passed on, so ListView's own scrolling and click handling don't
		// compete with the drag.
		if (!b1) {
			return super.onTouchEvent(e);
		} else {
			return b1;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!(adapter instanceof StringListAdapter)) {
			throw new IllegalArgumentException("Not DragListAdapter");
		}
		super.setAdapter(adapter);
		this.adapter = (StringListAdapter)adapter;
	}
}
