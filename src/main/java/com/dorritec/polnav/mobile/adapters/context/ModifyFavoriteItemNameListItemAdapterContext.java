/*
 * Abstract list-item adapter context for editing a favorite's name through a PolnavInput. Its
 * click, count and clearState hooks do nothing. A name change recomputes the cursor position and
 * then asks the adapter to redraw. launchEditor opens the edit dialog only when the input is
 * active and reports an on-screen position.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;

public abstract class ModifyFavoriteItemNameListItemAdapterContext extends
		BaseListItemAdapterContext {
	PolnavInput nameInput = null;
	boolean editing = true;

	@Override
	public void clearState() {
	}

	public void onItemClick(View view) {
	}

	@Override
	public int handleItemClick(View answer, View handler, int buttonFlag,
			Bundle answerBundle) {
		return 0;
	}

	@Override
	public int getCount2() {
		return 0;
	}
	
	public void onNameChanged(String value) {
		updateCursorPosition();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Subclasses can override this to change the entries written into the edit dialog's arguments.
	 */
	protected void fillEditArguments(Bundle editArguments) {
		editArguments.putInt("TopActionBarId", R.string.edit_favorite);
		editArguments.putString("list_item_adapter_context_name", "Favorite");
		editArguments.putBoolean("is_editing", true);
	}
	
	public void launchEditor() {
		if (!nameInput.isActive()) {
			return;
		}
		Point onScreenPosition = nameInput.getOnScreenPosition();
		
		DialogManager editDialog = DialogManager.getInstance();
		Bundle editArguments = editDialog.getArguments();
		if (onScreenPosition != null) {
			// The entries go into the dialog manager's own arguments bundle before showDialog, so
			// the dialog finds them when it is shown.
			fillEditArguments(editArguments);
			editDialog.showDialog(DialogManager.EDIT_DIALOG);
		}
	}
	
	int cursorPosition = 0;
	public void updateCursorPosition() {
		// The position is read from nameInput only when not editing; while editing, or with no
		// input, it resets to 0.
		if (nameInput != null && !editing) {
			cursorPosition = nameInput.getCursorPosition();
		}
		else {
			cursorPosition = 0;
		}
	}
	
	public void setEditing(boolean isEditing) {
		editing = isEditing;
	}

}
