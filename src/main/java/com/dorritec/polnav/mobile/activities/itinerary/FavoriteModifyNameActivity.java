package com.dorritec.polnav.mobile.activities.itinerary;

import android.app.Activity;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

import java.util.Date;

/**
 * Renames a stored favorite, found by the "primary_key" extra. Before saving, any favorite with
 * the new name at the same type, rank and coordinates is deleted.
 */
public class FavoriteModifyNameActivity extends ModifyNameActivity {
    private FavoriteDao favoriteDao = null;
    private PoiItem favorite = null;

    /**
     * Gets the hint string to display in the EditText when it has no value.
     * @return The message ID.
     */
    @Override
    protected int getHintResource() {
        return R.string.hint_input_name;
    }

    /**
     * Gets the the value to pre-set the EditText to, if any.
     * @return The preset value.
     */
    @Override
    protected String getInputValue() {
        // favorite is null until loadArguments has run and found a row; no preset is given then.
        return favorite != null ? favorite.getName() : "";
    }

    /**
     * Loads those arguments we require from the passed in Bundle.
     */
    @Override
    protected void loadArguments() {
        // Bundle.getLong returns 0 when "primary_key" is absent, so a missing extra queries for
        // key 0.
        Long primaryKeyValue = arguments.getLong("primary_key");
        // open the favorites dao, and from it retrieve the requested favorite
        favoriteDao = navEngine.getFavoriteDao();
        favorite = (PoiItem) favoriteDao.queryBuilder().where(FavoriteDao.Properties.primaryKey.eq(primaryKeyValue)).limit(1).unique();
    }

    /**
     * The derived-from class has called back to notify us that the user has submitted their input.
     * However, it's up to us to do any sub-classed validation/handling, etc.
     */
    @Override
    protected void onSubmit() {
        String newName = inputView.getInputText();

        if (newName.equals("")) {
            ToastManager.getInstance().showResToastWithDuration(this.getApplicationContext(),
                    R.string.empty_name, Toast.LENGTH_SHORT);
        } else if (favorite == null) {
            // No row was found for the given key: there is nothing to rename.
            finish();
        } else {
            // before we modify this favorite we need to check that it doesn't conflict with another one
            PoiItem conflictFavorite;

            // The match uses the type, sub category and coordinates as they
            // stand before the type is reset below.
            if((conflictFavorite = (PoiItem) favoriteDao.queryBuilder().where(
                        FavoriteDao.Properties.name.eq(newName),
                        FavoriteDao.Properties.type.eq(favorite.getIndex()),
                        FavoriteDao.Properties.subCategoryEnum.eq(favorite.getDuration()),
                        FavoriteDao.Properties.latitude.eq(favorite.getLevel()),
                        FavoriteDao.Properties.longitude.eq(favorite.getFlag())).limit(1).unique()) != null) {
                // delete the replaced favorite
                favoriteDao.delete(conflictFavorite);
            }

            // A submitted rename stores type 0. Leaving through back stores -1 instead.
            favorite.setType(0);
            favorite.setDate(new Date());
            favorite.setName(inputView.getInputText());
            favoriteDao.insertOrReplace(favorite);
            AwsBackupManager.getInstance().markBackupComplete("Favorite");
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // mark the favorite with -1 and store it before leaving
        if(favorite != null && favoriteDao != null) {
            // The null checks cover a failed lookup and arguments never being loaded.
            favorite.setType(-1);
            favoriteDao.insertOrReplace(favorite);
        }
        super.onBackPressed();
    }
}
