/*
 * Specializes the maps' tree row for the hunt form: the holder adds nothing to its parent, and the
 * item fixes the source constant.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;

import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.IconTreeItemHolder;

/**
 * Row of the categories tree on the hunt form: the tri-state checkbox row of the maps, in the
 * hunts' colours (107).
 */
public class ChasseIconTreeItemHolder extends IconTreeItemHolder {

	public ChasseIconTreeItemHolder(Context context) {
		super(context);
	}

	public static class IconTreeItem extends IconTreeItemHolder.IconTreeItem {

		public IconTreeItem(int id, String text) {
			// Every item built here carries FROM_CHASSE_MAP, so callers give only the id and the
			// text.
			super(id, text, NPConstants.FROM_CHASSE_MAP);
		}
	}
}
