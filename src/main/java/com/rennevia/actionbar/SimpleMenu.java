/*
 * Collects menu items so that code can read them back by position. Every add overload ends in the
 * four-argument CharSequence add, which builds a SimpleMenuItem and appends it to one list; size
 * and getItem read that list in the order the items were added. The items are inner instances, so
 * they share the menu's context to turn title and icon resource ids into a string and a Drawable.
 * Calls that would show, check, group or route items return without effect or with a fixed answer.
 * The sub-menu, intent, remove and find calls throw UnsupportedOperationException.
 */
package com.rennevia.actionbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain list of menu items for reading a menu resource with MenuInflater: only titles, icons and
 * ids are kept. Nothing is shown, so other item settings are dropped, and sub-menus, lookups and
 * removals are not supported.
 */
public class SimpleMenu implements Menu {

	/**
	 * Used only for resource lookups: titles in add and setTitle, icons in setIcon.
	 */
	private final Context context;
	/**
	 * Insertion order is the only order. The order argument is stored on the item but never used
	 * for sorting, so getItem(0) is always the first item added.
	 */
	private final ArrayList<SimpleMenuItem> items = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context) {
		this.context = context;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Passes 0 for group, id and order, so items added by title alone all report id 0 and
		// cannot be told apart by getItemId.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The resource id is resolved here, once; the item keeps the string, not the id.
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		// The constructor takes the id first and the group second, the reverse of this method's
		// parameters. No duplicate check is made, so two adds with the same id give two items.
		SimpleMenuItem item = new SimpleMenuItem(itemId, groupId, order, title);
		items.add(item);
		return item;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeItem(int id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeGroup(int groupId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Empties the list, so size drops to 0 and indexes taken before no longer resolve.
		items.clear();
	}

	/**
	 * Group settings are accepted and ignored, since items keep no checkable, visible or enabled
	 * state.
	 */
	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public boolean hasVisibleItems() {
		// True as soon as any item exists, because every item reports itself visible.
		return !items.isEmpty();
	}

	@Override
	public MenuItem findItem(int id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size() - 1, as ArrayList.get
		// does.
		return items.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	/**
	 * Not static, so each item reaches the enclosing menu's context. Only title and icon can
	 * change; id, group and order are fixed at creation.
	 */
	private class SimpleMenuItem implements MenuItem {

		private final int id;
		private final int groupId;
		private final int order;
		private CharSequence title;
		private Drawable icon;

		SimpleMenuItem(int id, int groupId, int order, CharSequence title) {
			this.id = id;
			this.groupId = groupId;
			this.order = order;
			this.title = title;
		}

		@Override
		public int getItemId() {
			return id;
		}

		@Override
		public int getGroupId() {
			return groupId;
		}

		@Override
		public int getOrder() {
			return order;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		@Override
		public MenuItem setTitle(int title) {
			// The resource id becomes a string at once, so getTitle returns text.
			return setTitle(context.getString(title));
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			// The condensed title is discarded, and getTitleCondensed returns the full title
			// instead.
			return this;
		}

		@Override
		public CharSequence getTitleCondensed() {
			return title;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			// Resource id 0 clears the icon to null instead of being looked up. Any other id is
			// loaded with the context's theme.
			return setIcon(iconRes != 0 ? context.getResources().getDrawable(iconRes, context.getTheme()) : null);
		}

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			return this;
		}

		@Override
		public boolean isCheckable() {
			return false;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			return this;
		}

		@Override
		public boolean isChecked() {
			return false;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			return this;
		}

		@Override
		public boolean isVisible() {
			// Visible and enabled are fixed at true, whatever setVisible or setEnabled received.
			return true;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			return this;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return this;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return this;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}
	}
}
