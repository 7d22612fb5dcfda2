/*
 * A LinearLayout that inflates item_rule_detail into itself and exposes its texts, buttons and
 * title image through getters, so other code can fill them in and attach handlers. State saving
 * skips the children: the dispatch overrides save and restore this view alone. onSaveInstanceState
 * instead copies the title image resource id and the five rule texts into a SavedState parcel, and
 * onRestoreInstanceState writes them back to the same views. The texts are stored as plain
 * strings, so any styling spans are lost on restore, and the button labels are not saved.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirodor.smslater.R;

public class TimingRuleDetailView extends LinearLayout{
	/**
	 * Stored because an ImageView cannot report which resource it shows; only setIvTitleImageResId
	 * updates it, so an image set directly on getIvTitleImage() is not saved.
	 */
	private int titleImageResId;
	private TextView tvRuleDesc;
	private TextView tvRuleImageText;
	private TextView tvRuleReplyContent;
	private TextView tvRuleOtherInfoContent;
	private TextView tvRuleNextContent;
	private TextView btnManage;
	private TextView btnDel;
	private TextView btnNow;
	private TextView btnCancelPendingContinuation;
	ImageView titleImage;
	public TimingRuleDetailView(Context context) {
		super(context);
		initViews(context);
	}
	public TimingRuleDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	public TimingRuleDetailView(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this layout, and the
		// findViewById calls below search within them.
		inflater.inflate(R.layout.item_rule_detail, this, true);
		tvRuleDesc = (TextView)findViewById(R.id.tvRuleDesc);
		tvRuleImageText = (TextView)findViewById(R.id.tvRuleImageText);
		tvRuleReplyContent = (TextView)findViewById(R.id.tvRuleReplyContent);
		tvRuleOtherInfoContent = (TextView)findViewById(R.id.tvRuleOtherInfoContent);
		tvRuleNextContent = (TextView)findViewById(R.id.tvRuleNextContent);
		btnManage = (TextView)findViewById(R.id.btnManage);
		btnDel = (TextView)findViewById(R.id.btnDel);
		btnNow = (TextView)findViewById(R.id.btnInstantSend);
		btnCancelPendingContinuation = (TextView)findViewById(R.id.btnCancelPendingContinuation);

		titleImage = (ImageView) findViewById(R.id.titleImage);
		initExtras();
	}
	private void initExtras() {
	}
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Restores this view's own state only, so child views with ids do not restore themselves
		// on top of the values put back from SavedState.
		dispatchThawSelfOnly(container);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// Saves this view only; the children's texts are collected in onSaveInstanceState instead.
		dispatchFreezeSelfOnly(container);
	}
	public TextView getBtnCancelPendingContinuation() {
		return btnCancelPendingContinuation;
	}

	public TextView getBtnDel() {
		return btnDel;
	}

	public TextView getBtnManage() {
		return btnManage;
	}

	public TextView getBtnNow() {
		return btnNow;
	}

	public ImageView getIvTitleImage() {
		return titleImage;
	}

	public TextView getTvRuleDesc() {
		return tvRuleDesc;
	}

	public TextView getTvRuleImageText() {
		return tvRuleImageText;
	}

	public TextView getTvRuleNextContent() {
		return tvRuleNextContent;
	}

	public TextView getTvRuleOtherInfoContent() {
		return tvRuleOtherInfoContent;
	}

	public TextView getTvRuleReplyContent() {
		return tvRuleReplyContent;
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state produced by onSaveInstanceState; the wrapped super state goes
		// to the superclass first, as View requires.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through the setter so that the stored id and the displayed image stay in step.
		setIvTitleImageResId(ss.getTitleImageResId());
		tvRuleDesc.setText(ss.getRuleDesc());
		tvRuleImageText.setText(ss.getRuleImageText());
		tvRuleReplyContent.setText(ss.getRuleReplyContent());
		tvRuleOtherInfoContent.setText(ss.ruleOtherInfo);
		tvRuleNextContent.setText(ss.ruleNextContent);
	}
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// getText().toString() flattens each text to a plain string, which is all that the parcel
		// carries.
		SavedState savedState = new SavedState(superState,
				titleImageResId,
				tvRuleDesc.getText().toString(),
				tvRuleImageText.getText().toString(),
				tvRuleReplyContent.getText().toString(),
				tvRuleOtherInfoContent.getText().toString(),
				tvRuleNextContent.getText().toString());
		return savedState;
	}

	public void setIvTitleImageResId(int titleImageResId) {
		this.titleImageResId = titleImageResId;
		titleImage.setImageResource(titleImageResId);
	}

	/**
	 * Only the reference changes: the given view is not added to this layout, but later saves and
	 * restores read from and write to it in place of the inflated one.
	 */
	public void setTvRuleNextContent(TextView tvRuleNextContent) {
		this.tvRuleNextContent = tvRuleNextContent;
	}

	public void setTvRuleOtherInfoContent(TextView tvRuleOtherInfoContent) {
		this.tvRuleOtherInfoContent = tvRuleOtherInfoContent;
	}

	public void setTvRuleReplyContent(TextView tvRuleReplyContent) {
		this.tvRuleReplyContent = tvRuleReplyContent;
	}




	/**
	 * Carries the title image id and five strings on top of View's own saved state; ruleOtherInfo
	 * and ruleNextContent have no getters and are read directly by the outer class.
	 */
	protected static class SavedState extends View.BaseSavedState {
		private final int titleImageResId;
		private final String ruleDesc;
		private final String ruleImageText;
		private final String ruleReplyContent;
		private final String ruleOtherInfo;
		private final String ruleNextContent;

		public int getTitleImageResId() {
			return titleImageResId;
		}

		public String getRuleDesc() {
			return ruleDesc;
		}

		public String getRuleImageText() {
			return ruleImageText;
		}

		public String getRuleReplyContent() {
			return ruleReplyContent;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The write order, an int followed by five strings, must match the read order in the
			// Parcel constructor exactly, or fields will come back shifted.
			out.writeInt(titleImageResId);
			out.writeString(ruleDesc);
			out.writeString(ruleImageText);
			out.writeString(ruleReplyContent);
			out.writeString(ruleOtherInfo);
			out.writeString(ruleNextContent);
		}

		private SavedState(Parcelable superState, int titleImageResId, String ruleDesc, String ruleImageText, String ruleReplyContent, String ruleOtherInfo, String ruleNextContent) {
			super(superState);
			this.titleImageResId = titleImageResId;
			this.ruleDesc = ruleDesc;
			this.ruleImageText = ruleImageText;
			this.ruleReplyContent = ruleReplyContent;
			this.ruleOtherInfo = ruleOtherInfo;
			this.ruleNextContent = ruleNextContent;
		}

		private SavedState(Parcel pin) {
			super(pin);
			this.titleImageResId = pin.readInt();
			this.ruleDesc = pin.readString();
			this.ruleImageText = pin.readString();
			this.ruleReplyContent = pin.readString();
			this.ruleOtherInfo = pin.readString();
			this.ruleNextContent = pin.readString();
		}

		/**
		 * Parcelable requires this CREATOR so the framework can rebuild a SavedState from a
		 * parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
