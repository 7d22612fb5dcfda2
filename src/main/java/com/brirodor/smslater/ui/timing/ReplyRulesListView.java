/*
 * A ListView subclass that adds no behaviour: each constructor calls an empty initLayout, and
 * setAdapter only passes the adapter on to ListView.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ReplyRulesListView extends ListView {

	public ReplyRulesListView(Context context) {
		super(context);

		initLayout(context);
	}

  public ReplyRulesListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout(context);
	}

	public ReplyRulesListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initLayout(context);
	}

	/**
	 * Empty hook that all three constructors run after the superclass has been built.
	 */
	private void initLayout(Context context) {
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

}
