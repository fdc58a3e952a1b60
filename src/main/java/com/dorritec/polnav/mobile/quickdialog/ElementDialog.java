/*
 * A settings element whose row, when tapped, opens an AlertDialog. If cb_message is set, the
 * dialog shows a checkbox; otherwise, if item is set, it shows a multi-choice list. Title,
 * message, checkbox text and item labels are all string resource names looked up at run time.
 * Either button passes the button id, the checked item indices and the checkbox state to
 * polnavApp.onElementResult. The listeners share itemSelected, checkBox and the saved context with
 * showDialog.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListAdapter;
import com.dorritec.polnav.mobile.constants.ElementConstants;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ElementDialog extends Element {
	@Attribute
	protected String title;
	@Attribute
	protected String message;
	@Attribute(required = false)
	protected String cb_message;
	@Attribute(required = false)
	protected String item;

	protected Context context;

	protected ArrayList<Integer> itemSelected = new ArrayList<Integer>();

	protected CheckBox checkBox = null;

	/**
	 * Keeps itemSelected as the set of checked indices; Integer.valueOf makes remove drop the
	 * value and not the element at that index.
	 */
	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

		public void onClick(DialogInterface dialog, int which, boolean check) {
			if (check)
				itemSelected.add(which);
			else if (itemSelected.contains(which))
				itemSelected.remove(Integer.valueOf(which));
		}
	};

	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		// which is the dialog button that was pressed, passed on unchanged for positive and
		// negative alike.
		public void onClick(DialogInterface dialog, int which) {
			// checkBox stays null until a checkbox dialog has been shown, and in that case false
			// is reported.
			if (checkBox == null)
				polnavApp.onElementResult(context, ElementDialog.this, which,
						itemSelected, false);
			else {
				polnavApp.onElementResult(context, ElementDialog.this, which,
						itemSelected, checkBox.isChecked());
			}
		}
	};

	@Override
	public String getLayoutName() {
		return ElementConstants.LIST_ITEM_LAYOUT;
	}

	@Override
	public void bindView(View view) {
		TextTextItemView itemView = (TextTextItemView) view;
		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		itemView.setAccessoryTextLabelString("");
		itemView.setAccessoryTextLabelImageName("list_item_indicator_selector");

	}

	protected void showDialog(Context context) {

		AlertDialog.Builder build = new AlertDialog.Builder(context);
		// A checkbox message takes precedence, so when it is set any item list is ignored.
		if (cb_message == null || cb_message.equals("")) {

			if (item != null && !item.equals("")) {
				// E.g. item "a,b" gives two labels, looked up as the string resources named a and
				// b; a name with no matching resource gives id 0.
				String[] strArray = item.split(",");
				CharSequence[] strArrayEx = new CharSequence[strArray.length];
				for (int i = 0; i < strArray.length; i++) {
					strArrayEx[i] = context
							.getText(context.getResources().getIdentifier(
									strArray[i], "string",
									context.getPackageName()));

				}

				// A null checked-state array starts every item unchecked, and clearing
				// itemSelected keeps it in step with that.
				build.setMultiChoiceItems(strArrayEx, null, multiChoiceListener);

				itemSelected.clear();

			}
		} else {
			checkBox = new CheckBox(context);
			checkBox.setText(context.getResources().getIdentifier(cb_message,
					"string", context.getPackageName()));
			LinearLayout layout = new LinearLayout(context);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(checkBox);
			build.setView(layout);
		}
		build.setTitle(context.getResources().getIdentifier(title, "string",
				context.getPackageName()));
		// The message is set only when there is no item list.
		if (item == null || (item != null && item.equals(""))) {
			build.setMessage(context.getResources().getIdentifier(message,
					"string", context.getPackageName()));
		}
		build.setPositiveButton(context.getString(R.string.confirm),
				dialogListener);
		build.setNegativeButton(context.getString(R.string.cancel),
				dialogListener);
		// Saved for dialogListener, which reports the result with this context.
		this.context = context;
		AlertDialog dialog = build.create();
		dialog.show();

	}

	@Override
	public int onItemClick(ListAdapter adapter, View selectedView, View view,
			int position, Bundle extra) {
		showDialog(adapter.getContext());
		return 3;
	}

	@Override
	public int getType() {

		return 2;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCheckboxMessage(String message) {
		this.cb_message = message;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getTitle() {
		return this.title;
	}

	public String getMessage() {
		return this.message;
	}

	public String getCheckboxMessage() {
		return this.cb_message;
	}

	public String getItem() {
		return this.item;
	}
}
