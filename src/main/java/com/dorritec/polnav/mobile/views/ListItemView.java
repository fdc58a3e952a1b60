/*
 * Builds the general list row: an optional check box, a logo image, a main label with detail text
 * and, on the right, accessory texts and images. Most setters show their widget when given content
 * and hide it on null, so one row layout serves many kinds of list. The head check box reports
 * user toggles to the adapter through onCheckedChanged, while setHeadCheckedBoxState changes its
 * state without reporting. Background and layout changes are applied to the root layout rather
 * than to this view.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

/**
 * 列表项视图
 * 
 */
public class ListItemView extends BaseItemView implements CompoundButton.OnCheckedChangeListener {

	private ImageView textLogo;
	private TextView textLabel;
	private TextView detailTextLabel;
	private TextView accessoryTextLabel;
	private TextView accessoryDetailText0;
	private TextView accessoryDetailText1;
	private TextView accessoryDetailText;
	private ImageView accessoryDetailImage;
	private CheckBox headCheckBox;
	private ImageView accessoryImage;
	/**
	 * Becomes true the first time setHeadCheckedBoxState shows the box from GONE, and is never
	 * cleared; only then is this row attached as the box's listener.
	 */
	private boolean headCheckListenerAttached = false;

	/**
	 * Set by setTextLabelImage when a non-null drawable is shown, and never set back to false.
	 */
	private boolean hasLogoImage = false;

	public ListItemView(Context context) {
		super(context);
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private boolean isAccessoryDetailVisible() {
		return accessoryDetailText.getVisibility() == View.VISIBLE;
	}

	/**
	 * Draws d as the background of textLogo, not on the label itself; null hides the logo.
	 */
	private void setTextLabelImage(Drawable d) {
		if (d == null) {
			textLogo.setBackground(null);
			textLogo.setVisibility(View.GONE);
		} else {
			textLogo.setBackground(d);
			textLogo.setVisibility(View.VISIBLE);
			hasLogoImage = true;
		}
	}

	@Override
	protected void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.list_item_view, this, true);

		// Assigned here as well so the padding check below can use it; the base constructor looks
		// it up again after this method returns.
		rootLayout = (LinearLayout) findViewById(R.id.item_view_root_layout);
		headCheckBox = (CheckBox) findViewById(R.id.list_item_view_checked_text);
		textLogo = (ImageView) findViewById(R.id.list_item_view_text_logo);
		textLabel = (TextView) findViewById(R.id.list_item_view_text_label);
		detailTextLabel = (TextView) findViewById(R.id.list_item_view_detail_text_label);
		accessoryTextLabel = (TextView) findViewById(R.id.list_item_view_accessory_text_label);
		accessoryDetailText = (TextView) findViewById(R.id.list_item_view_accessory_detail_text_label);
		accessoryDetailImage = (ImageView) findViewById(R.id.list_item_view_accessory_detail_text_label_image);
		accessoryDetailText1 = (TextView) findViewById(R.id.list_item_view_accessory_detail_text_label_1);
		accessoryDetailText0 = (TextView) findViewById(R.id.list_item_view_accessory_detail_text_label_0);
		accessoryImage = (ImageView) findViewById(R.id.list_item_view_accessory_image_view);

		// Runs during construction, when hasLogoImage is still false, so the result depends only
		// on whether the inflated layout starts with the accessory detail text visible. The 12 is
		// raw pixels, and a later reset sets the left padding back to 0 through setIndented.
		if (!hasLogoImage && !isAccessoryDetailVisible()) {
			this.rootLayout.setPadding(12, 0, 0, 0);
		}
	}

	public void setTextLabelDisabledColor() {
		textLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.disable_list_item_text_color));
	}

	public void setTextLabelDefaultColor() {
		textLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.list_text_background));
	}

	public void setAccessoryDetailTextAndVisibility(String text, int visibility) {
		accessoryDetailText.setText(text);
		accessoryDetailText.setVisibility(visibility);
	}

	public void setAccessoryImageResourceWithVisibility(int resId, int visibility) {
		accessoryImage.setBackground(ResourceHelper.getInstance().getDrawable(resId));
		accessoryImage.setVisibility(visibility);
	}

	public void setAccessoryImageNameWithVisibility(String name, int visibility) {
		accessoryImage.setBackground(ResourceHelper.getInstance().getDrawableByName(name));
		accessoryImage.setVisibility(visibility);
	}

	/**
	 * Once the listener is attached, setChecked here also fires onCheckedChanged, so the toggle is
	 * reported to the adapter; the method returns the new state.
	 */
	public boolean toggleHeadChecked() {
		if (headCheckBox.isChecked()) {
			headCheckBox.setChecked(false);
		} else {
			headCheckBox.setChecked(true);
		}
		return headCheckBox.isChecked();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// listItemAdapter must be set before the box can change, because it is used here without
		// the null check that onClick makes; the Bundle carries the new state under
		// checkbox_checked.
		Bundle extraData = new Bundle();
		extraData.putBoolean("checkbox_checked", isChecked);
		listItemAdapter.dispatchItemAction(null, this, buttonView, position, extraData);
	}

	public void setAccessoryDetailTextLabelColor(int color) {
		accessoryDetailText.setTextColor(color);
	}

	public void setAccessoryDetailTextLabelImage(Drawable d) {
		if (d == null) {
			accessoryDetailImage.setBackground(null);
			accessoryDetailImage.setVisibility(View.GONE);
		} else {
			accessoryDetailImage.setBackground(d);
			accessoryDetailImage.setVisibility(View.VISIBLE);
		}

	}

	public void setAccessoryDetailTextLabelImageName(String imageName) {
		// A null name hides the image but keeps the old background.
		if (imageName != null) {
			accessoryDetailImage.setBackground(ResourceHelper.getInstance().getDrawableByName(imageName));
			accessoryDetailImage.setVisibility(View.VISIBLE);
		}
		else {
			accessoryDetailImage.setVisibility(View.GONE);
		}
		
	}

	public void setAccessoryDetailTextLabelString(String text) {
		// A null value hides the text but keeps the old string; an empty string still shows the
		// view. setDetailTextLabelString follows the same rule.
		if (text != null) {
			accessoryDetailText.setText(text);
			accessoryDetailText.setVisibility(View.VISIBLE);
		} else {
			accessoryDetailText.setVisibility(View.GONE);
		}
	}

	public void setAccessoryDetailTextLabelVisiable(int visibility) {
		accessoryDetailText.setVisibility(visibility);
	}

	public void setAccessoryDetailTextLabel_0Color(int color) {
		accessoryDetailText0.setTextColor(color);
	}

	public void setAccessoryDetailTextLabel_0String(String text) {
		accessoryDetailText0.setText(text);
		accessoryDetailText0.setVisibility(View.VISIBLE);
	}

	public void setAccessoryDetailTextLabel_1Color(int color) {
		accessoryDetailText1.setTextColor(color);
	}

	public void setAccessoryDetailTextLabel_1String(String text) {
		accessoryDetailText1.setText(text);
		accessoryDetailText1.setVisibility(View.VISIBLE);
	}

	public void setAccessoryImage(int resId) {
		accessoryImage.setBackground(ResourceHelper.getInstance().getDrawable(resId));
		accessoryImage.setVisibility(View.VISIBLE);
	}

	public void setAccessoryTextLabelString(String text) {
		if (text != null) {
			accessoryTextLabel.setText(text);
			accessoryTextLabel.setVisibility(View.VISIBLE);
		} else {
			accessoryTextLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Overloads View.setBackground rather than overriding it, and like setBackgroundColor below it
	 * applies to the root layout, not to this view.
	 */
	public void setBackground(int resId) {
		rootLayout.setBackgroundResource(resId);
	}

	@Override
	public void setBackgroundColor(int color) {
		rootLayout.setBackgroundColor(color);
	}

	public void setDetailTextLabelColor(int color) {
		detailTextLabel.setTextColor(color);
	}

	public void setDetailTextLabelString(String text) {
		if (text != null) {
			detailTextLabel.setText(text);
			detailTextLabel.setVisibility(View.VISIBLE);
		} else {
			detailTextLabel.setVisibility(View.GONE);
		}
	}

	public void setDetailTextLabelVisiable(int visibility) {
		detailTextLabel.setVisibility(visibility);
	}

	public void setDetailTextLabelVisiable_0Visiable(int visibility) {
		accessoryDetailText0.setVisibility(visibility);
	}

	public void setDetailTextLabelVisiable_1Visiable(int visibility) {
		accessoryDetailText1.setVisibility(visibility);
	}

	public void setEllipsize(TextUtils.TruncateAt where) {
		textLabel.setEllipsize(where);
	}

	public void setHeadCheckedBoxState(boolean isChecked) {
		// Cleared first so the setChecked below cannot report to the adapter.
		headCheckBox.setOnCheckedChangeListener(null);
		headCheckBox.setChecked(isChecked);
		// The listener is attached when the box is first shown from GONE, and only after
		// setChecked, so state set here does not dispatch. Later user toggles do dispatch.
		if (headCheckBox.getVisibility() == View.GONE) {
			headCheckBox.setVisibility(View.VISIBLE);
			headCheckListenerAttached = true;
		}
		// If the box was first shown through setHeadCheckedBoxVisibility instead, the flag stays
		// false and user toggles are never reported.
		if (headCheckListenerAttached) {
			headCheckBox.setOnCheckedChangeListener(this);
		}
	}

	public void setHeadCheckedBoxVisibility(int visibility) {
		headCheckBox.setVisibility(visibility);
	}

	public void setTextLabel(int resId) {
		textLabel.setText(resId);
	}

	public void setTextLabelColor(int color) {
		textLabel.setTextColor(color);
	}

	public void setTextLabelImageName(String imageName) {
		setTextLabelImage(ResourceHelper.getInstance().getDrawableByName(imageName));
	}

	public void setTextLabelSpannableString(SpannableString charSequence) {
		textLabel.setText(charSequence);
	}

	public void setTextLabelString(String text) {
		textLabel.setText(text);
	}

	public void setTextLabelTypeface(Typeface tf) {
		textLabel.setTypeface(tf);
	}

	public void setTextLableMultiline(boolean isMultiline) {
		if (isMultiline) {
			// Multiline mode lifts the line limit and removes the ellipsis and the single-line
			// transformation. It then gives the root MATCH_PARENT width and WRAP_CONTENT height so
			// the row can grow; the single-line branch leaves those root layout params in place.
			textLabel.setMaxLines(Integer.MAX_VALUE);
			textLabel.setHorizontallyScrolling(false);
			textLabel.setEllipsize(null);
			textLabel.setTransformationMethod(null);
			LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(layoutParams);
		} else {
			textLabel.setLines(1);
			textLabel.setHorizontallyScrolling(true);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			textLabel.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		}
	}

	public void setTextLogoImage(Bitmap bitmap) {
		if (bitmap == null) {
			textLogo.setBackground(null);
			textLogo.setVisibility(View.GONE);
		} else {
			BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);

			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			textLogo.setBackground(d);
			// 5dp of padding converted to pixels and truncated; at density 2.0 this is 10 px on
			// each side. The Drawable overload sets the padding back to 0.
			int pad = (int) (getContext().getResources().getDisplayMetrics().density * 5);
			textLogo.setPadding(pad,pad,pad,pad);
			textLogo.setVisibility(View.VISIBLE);
		}
	}

	public void setTextLogoImageName(String imageName) {
		setTextLogoImage(ResourceHelper.getInstance().getDrawableByName(imageName));
	}

	public void setTripAdvTextLogoImage(int resId) {
		Drawable drawable = ResourceHelper.getInstance().getDrawable(resId);
		// Needs a non-null drawable. The bounds are 39dp square, for example 117 px at density
		// 3.0, with the same 5dp padding as the bitmap logo.
		drawable.setBounds(0, 0, (int) (getContext().getResources().getDisplayMetrics().density * 39), (int) (getContext().getResources().getDisplayMetrics().density * 39));
		textLogo.setBackground(drawable);
		int pad = (int) (getContext().getResources().getDisplayMetrics().density * 5);
		textLogo.setPadding(pad,pad,pad,pad);
		textLogo.setVisibility(View.VISIBLE);		
	}

	public void setTextLabel(String name) {
		// Resolves the name to a string resource id through ResourceHelper, unlike
		// setTextLabelString, which shows the text as given.
		textLabel.setText(ResourceHelper.getInstance().getStringId(name));
	}

	public void setTextLabelImage(int resId) {
		setTextLabelImage(ResourceHelper.getInstance().getDrawable(resId));
	}

	public void setTextLogoImage(Drawable d) {
		if (d == null) {
			textLogo.setBackground(null);
			textLogo.setVisibility(View.GONE);
		} else {
			textLogo.setBackground(d);
			textLogo.setPadding(0, 0, 0, 0);
			textLogo.setVisibility(View.VISIBLE);
		}
	}

	public void setTextLogoImage(int resId) {
		setTextLogoImage(ResourceHelper.getInstance().getDrawable(resId));
	}

}
