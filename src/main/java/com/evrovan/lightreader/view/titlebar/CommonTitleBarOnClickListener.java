/*
 * Callbacks a CommonTitleBar makes for back, close, search, menu opening and menu item taps.
 */
package com.evrovan.lightreader.view.titlebar;

public interface CommonTitleBarOnClickListener {
	void onBack();
	void onClose();
	void onSearch();
	void onOpenMenu();
	void onMenuItemClick(CommonTitleBarBean.MenuType type);
}
