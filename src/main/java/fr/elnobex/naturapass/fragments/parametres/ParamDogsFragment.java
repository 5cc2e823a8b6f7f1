/*
 * Reuses the ParamWeaponFragment list screen for dogs by overriding its hooks: cache file, JSON
 * list key, item URL, changed flag and title. It builds the dog form and dog view fragments from
 * each item parsed with DataParseUtils.parseDog.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.support.v4.app.Fragment;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DataParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dogs of the profile, kept in the dogs cache that the dog form also writes; opening it
 * refreshes the breeds and types the form offers.
 */
public class ParamDogsFragment extends ParamWeaponFragment {

    @Override
    protected String cacheFile() {
        return "dog_cache";
    }

    @Override
    protected String listKey() {
        return "dogs";
    }

    @Override
    protected String itemUrl(int id) {
        // For id 12 this gives "v2/users/12/profile/dog".
        return "v2/users/" + id + "/profile/dog";
    }

    @Override
    protected String changedFlag() {
        return "param_dog_added";
    }

    @Override
    protected int title() {
        return R.string.param_vos_chiens;
    }

    @Override
    protected Fragment form(JSONObject item) throws JSONException {
        // A null item means a new dog, so the form is given no dog to edit.
        return ParamAddDogFragment.getInstance(item == null ? null : DataParseUtils.parseDog(item));
    }

    @Override
    protected Fragment view(JSONObject item) throws JSONException {
        return ParamViewDogFragment.getInstance(DataParseUtils.parseDog(item));
    }
}
