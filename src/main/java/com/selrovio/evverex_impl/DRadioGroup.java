/*
 * A LinearLayout that behaves as a radio group it manages itself. Each added child goes through a
 * ViewAdapter built around this group before it is attached. When a button becomes checked,
 * checkedListener unchecks the button for selectedId, checks the new one and calls
 * notifySelectionChanged. That method records the id and, if tabState is set, calls
 * SettingAct.showAvailDisk with the current tab. Hierarchy-change events always go through
 * hierarchyRelay, and an outside listener is stored inside it.
 */
package com.selrovio.evverex_impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.ViewAdapter;
import app.evverex.ui.HierarchyChangeRelay;
import app.evverex.ui.TabCheckParams;

public class DRadioGroup extends LinearLayout {

	public DRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// This uses super because this class's own override only stores the listener inside the
		// relay.
		super.setOnHierarchyChangeListener(hierarchyRelay);
	}

	/**
	 * -1 means no selection; if set before inflation ends, onFinishInflate applies it to the
	 * buttons.
	 */
	public int selectedId = -1;
    public TabCheckParams tabState;

    /**
     * While true, checked events are ignored, so programmatic checking skips the
     * uncheck-and-notify path.
     */
    public boolean suppressCallback = false;

    public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
    	@Override
    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		// Uncheck events, including the one from setChildChecked(selectedId, false) just
    		// below, return here, so the listener does not recurse.
    		if (!isChecked)
    			return;

    		int id = buttonView.getId();

    		if (suppressCallback)
            	return;

    		// The old button is unchecked first; when selectedId is -1, the lookup finds no view
    		// and nothing changes.
    		setChildChecked(selectedId, false);
    		setChildChecked(id, true);

    		notifySelectionChanged(id);
    	}
    };

    public void notifySelectionChanged(final int id) {
    	selectedId = id;

        // Without tabState, only selectedId is updated.
        if (tabState != null) {
            final int tabid = tabState.tabHost.getCurrentTab();
            SettingAct.showAvailDisk(tabState.activity, tabState.anchor, tabState.flag, tabState.rowId, tabid, id);
        }
    }

    public void setChildChecked(final int id, final boolean checked) {

    	final View v = findViewById(id);
    	// Ids that are missing or belong to a non-RadioButton view are ignored.
    	if (v == null || !(v instanceof RadioButton))
    		return;

		((RadioButton) v).setChecked(checked);
    }

    /** Checks or unchecks the radio button with this id, from outside the group. */
    public void setCheckedStateForView(final int id, final boolean checked) {
    	setChildChecked(id, checked);
    }

    /** Records id as the selection, as a click on that button does. */
    public void setCheckedId(final int id) {
    	// This does not change any button's checked state; it only records the id and notifies.
    	notifySelectionChanged(id);
    }

    public final HierarchyChangeRelay hierarchyRelay = new HierarchyChangeRelay(this);

    @Override
    public void setOnHierarchyChangeListener(final ViewGroup.OnHierarchyChangeListener hierChangeListener) {
    	// The relay keeps its registration, so outside listeners are chained rather than replacing
    	// it.
    	hierarchyRelay.listener = hierChangeListener;
    }

    /*
     * LayoutParams
     */
    @Override
    public LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

	public static class LayoutParams extends LinearLayout.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams() {
			super(WRAP_CONTENT, WRAP_CONTENT);
		}

        @Override
        public void setBaseAttributes(TypedArray a,
                final int widthAttr, final int heightAttr) {

            // Missing width or height attributes fall back to WRAP_CONTENT, so children may leave
            // out layout_width and layout_height.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
	}

    /*
     * アタッチ
     */
    @Override
    public void addView(final View child, final int index,
    		final ViewGroup.LayoutParams params) {
    	// The nested adapters get the codes 14 and 13, with this group innermost, and process the
    	// child before it is attached.
    	final ViewAdapter va = new ViewAdapter(14, new ViewAdapter(13, this));
    	va.applyToRadioButtons(child);
    	super.addView(child, index, params);
    }
    @Override
    public boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Params of any other class fail this check, and ViewGroup then converts them to this
        // LayoutParams.
        return p instanceof LayoutParams;
    }

    /*
     * 生成完了
     */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// 選択リスナ有効化でセット
		if (selectedId != -1) {
			// The check happens while suppressed, and then a single explicit notify records the
			// selection and updates tabState.
			suppressCallback = true;
			setChildChecked(selectedId, true);
			suppressCallback = false;
			notifySelectionChanged(selectedId);
		}
	}
}
