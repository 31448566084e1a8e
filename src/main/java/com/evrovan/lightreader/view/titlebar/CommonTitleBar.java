/*
 * Builds a title bar whose back, close, search, left-search and menu buttons are shown or hidden
 * from a CommonTitleBarBean, and forwards their taps to a CommonTitleBarOnClickListener. The
 * constructor passes type, listener and parent as params; initParams copies them into fields,
 * initView inflates the layout and wires the buttons, and refreshView applies the whole bean. Each
 * public setter changes one setting, writing it to mData when present and to the view at once.
 * Menu items live in a lazily created CommonTitleBarMenu, a popup list under the bar that reports
 * the chosen MenuType through the same listener.
 */
package com.evrovan.lightreader.view.titlebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.utils.ViewUtils;
import com.evrovan.lightreader.view.SogouPopupWindow;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.util.DeviceUtil;

import java.util.List;

@SuppressLint("InflateParams")
public class CommonTitleBar extends TitleBar<CommonTitleBarBean, Object> {
    /**
     * Every value other than defaulted reaches the default branch of initView and gets the same
     * layout; type also decides in btnMenuGone whether the search button moves to the right edge.
     */
    public enum Type {defaulted, lbshome, novelhome, noveldetail, download, skincenter, cartoon, myorder}

    private ImageView btnBack;
    private ImageView btnClose;
    private TextView title;
    private TextView gotoNovelReader;
    private ImageView btnSearch;
    private ImageView btnSearchLeft;
    private ImageView btnMenu;

    /**
     * Created on the first non-empty menu list and reused after that; it stays null until then,
     * which the menu button's click handler checks.
     */
    private CommonTitleBarMenu menu;

    private CommonTitleBarOnClickListener listener;
    private ViewGroup parent;
    private Type type;

    public CommonTitleBar(Context context, Type type, CommonTitleBarOnClickListener listener, ViewGroup parent) {
        super(context, type, listener, parent);
    }

    /**
     * The null checks let this run before initView or without bound data; storing the title in the
     * bean lets a later refreshView show it again.
     */
    public void setTitle(String title) {
        if (mData != null)
            mData.setTitle(title);
        if (this.title != null)
            this.title.setText(title);
    }

    /**
     * INVISIBLE keeps the title's space in the layout, so neighbouring views do not shift; unlike
     * setTitle, this needs initView to have run.
     */
    public void hideTitle() {
        title.setVisibility(View.INVISIBLE);
    }

    /**
     * Like the other single-flag setters, it records the flag in mData so a later refreshView
     * keeps it, and it uses btnBack without a check, so initView must have run first.
     */
    public void setBackable(boolean backAble) {
        if (mData != null)
            mData.setBackable(backAble);
        btnBack.setVisibility(backAble ? View.VISIBLE : View.GONE);
    }

    public void setCloseable(boolean closeable) {
        if (mData != null)
            mData.setCloseable(closeable);
        btnClose.setVisibility(closeable ? View.VISIBLE : View.GONE);
    }

    public void setSearchable(boolean searchAble) {
        if (mData != null)
            mData.setSearchable(searchAble);
        btnSearch.setVisibility(searchAble ? View.VISIBLE : View.GONE);
    }

    public void setSearchableLeft(boolean searchAble) {
        if (mData != null)
            mData.setSearchableLeft(searchAble);
        btnSearchLeft.setVisibility(searchAble ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty list hides the menu button; otherwise the list goes to the menu through
     * setData and the button is shown, the same branch refreshView takes for mData's menus.
     */
    public void setMenus(List<CommonTitleBarBean.CommonTitleBarMenuBean> titleBarMenuBeans) {
        if (mData != null)
            mData.setMenus(titleBarMenuBeans);
        if (titleBarMenuBeans != null && titleBarMenuBeans.size() > 0) {
            if (menu == null)
                menu = new CommonTitleBarMenu();
            menu.setData(titleBarMenuBeans);
            btnMenuVisible();
        } else {
            btnMenuGone();
        }
    }


    private void btnMenuGone() {
        btnMenu.setVisibility(View.GONE);

        // Only the defaulted type moves search to the right edge; for other types the search
        // button keeps its position when the menu button is hidden.
        if (type == Type.defaulted) {
            ViewGroup.LayoutParams layoutParams = btnSearch.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
    }

    /**
     * Undoes btnMenuGone's rule, so the search button sits left of the shown menu button again.
     */
    private void btnMenuVisible() {
        btnMenu.setVisibility(View.VISIBLE);

        // The rule is cleared for every type, not only defaulted; addRule with 0 removes it.
        ViewGroup.LayoutParams layoutParams = btnSearch.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
    }

    /**
     * hide and display record the state in mData before delegating, so the bean's visiable flag
     * matches the view.
     */
    @Override
    public void hide() {
        if (mData != null)
            mData.setVisiable(false);
        super.hide();
    }

    @Override
    public void display() {
        if (mData != null)
            mData.setVisiable(true);
        super.display();
    }

    @Override
    protected void initParams() {
        // Casts follow the constructor's argument order (type, listener, parent); another order or
        // fewer params fails here with ClassCastException or ArrayIndexOutOfBoundsException.
        type = (Type) params[0];
        listener = (CommonTitleBarOnClickListener) params[1];
        parent = (ViewGroup) params[2];
    }

    @Override
    protected View initView() {
        // type comes from initParams, which must run first; a null type throws
        // NullPointerException at this switch.
        switch (type) {
            case defaulted:
            default:
                // With a non-null parent, inflate attaches the layout and returns the parent
                // itself, so mContentView, hide, display and the popup anchor all refer to the
                // parent; with a null parent it returns the layout's root.
                mContentView = LayoutInflater.from(mContext).inflate(R.layout.common_titlebar_default, parent);
                btnBack = (ImageView) mContentView.findViewById(R.id.iv_btn_back);
                btnBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each handler reads listener at click time, so with a null listener taps
                        // do nothing.
                        if (listener != null) {
                            listener.onBack();
                        }
                    }
                });
                btnClose = (ImageView) mContentView.findViewById(R.id.iv_btn_close);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClose();
                        }
                    }
                });
                title = (TextView) mContentView.findViewById(R.id.tv_title);
                btnSearch = (ImageView) mContentView.findViewById(R.id.tv_btn_search);
                btnSearch.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSearch();
                        }
                    }
                });

                // Both search buttons report the same onSearch, so the listener cannot tell them
                // apart.
                btnSearchLeft = (ImageView) mContentView.findViewById(R.id.tv_btn_search_left);
                btnSearchLeft.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSearch();
                        }
                    }
                });

                btnMenu = (ImageView) mContentView.findViewById(R.id.iv_btn_menu);
                btnMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (menu != null)
                            menu.show();

                        if (listener != null) {
                            listener.onOpenMenu();
                        }
                    }
                });
                break;
        }

        return mContentView;
    }

    @Override
    protected void refreshView() {
        // mData is used without a null check, so data must be bound before this runs.
        if (title != null)
            title.setText(mData.getTitle());
        btnBack.setVisibility(mData.isBackable() ? View.VISIBLE : View.GONE);
        btnClose.setVisibility(mData.isCloseable() ? View.VISIBLE : View.GONE);
        btnSearch.setVisibility(mData.isSearchable() ? View.VISIBLE : View.GONE);
        btnSearchLeft.setVisibility(mData.isSearchableLeft() ? View.VISIBLE : View.GONE);

        if (mData.getMenus() != null && mData.getMenus().size() > 0) {
            if (menu == null)
                menu = new CommonTitleBarMenu();
            menu.setData(mData.getMenus());
            btnMenuVisible();
        } else {
            btnMenuGone();
        }
    }

    public TextView getGotoNovelReaderButton() {
        return gotoNovelReader;
    }

    public class CommonTitleBarMenu extends TitleBarMenu<List<CommonTitleBarBean.CommonTitleBarMenuBean>, Object> {
        private PopupWindow mPopupWindow;
        private LinearLayout menuContainer;
        private ImageView readPopRaw;

        @Override
        protected View initView() {
            mContentView = LayoutInflater.from(mContext).inflate(R.layout.popup_titlebar_menu, null);
            menuContainer = (LinearLayout) mContentView.findViewById(R.id.ll_menu_container);
            readPopRaw = (ImageView) mContentView.findViewById(R.id.read_pop_raw);
            initPopup();
            return mContentView;
        }

        @Override
        protected void refreshView() {
            // Clearing first lets each refresh rebuild the list without duplicating items.
            menuContainer.removeAllViews();
            boolean isFirst = true;
            for (final CommonTitleBarBean.CommonTitleBarMenuBean menuBean : mData) {
                // Null entries are skipped and do not count as the first item.
                if (menuBean == null)
                    continue;
                LinearLayout menuItem = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_titlebar_menu, null);
                TextView menuText = (TextView) menuItem.findViewById(R.id.tv_menu);
                menuText.setText(menuBean.getName());
                RecyclingImageView menuImage = (RecyclingImageView) menuItem.findViewById(R.id.iv_menu);
                // Image choice: if imageIdDefault names a resource, imageUrl loads with it as
                // placeholder; otherwise a non-empty imageUrl loads alone; otherwise imageId is
                // set if it names a resource; else no image. A bean from the three-argument
                // constructor has imageIdDefault 0, which getDrawable rejects, and an empty
                // imageUrl, so its icon comes from imageId.
                try {
                    // throws NotFoundException when no default image resource is set
                    mContext.getResources().getDrawable(menuBean.getImageIdDefault());
                    ImageLoader.load(menuBean.getImageUrl())
                            .placeholder(menuBean.getImageIdDefault())
                            .into(menuImage);
                } catch (Resources.NotFoundException e) {
                    if (!TextUtils.isEmpty(menuBean.getImageUrl())) {
                        ImageLoader.load(menuBean.getImageUrl())
                                .into(menuImage);
                    } else {
                        try {
                            mContext.getResources().getDrawable(menuBean.getImageId());
                            menuImage.setImageResource(menuBean.getImageId());
                        } catch (Resources.NotFoundException ee) {
                            // no image for this item
                        }
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) mContext.getResources().getDimension(R.dimen.titlebar_menu_item_height)
                );

                menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonTitleBar.this.listener != null) {
                            CommonTitleBar.this.listener.onMenuItemClick(menuBean.getType());
                        }
                        // Every item tap closes the popup after the callback; mPopupWindow already
                        // exists because initView creates it before any refresh.
                        mPopupWindow.dismiss();
                    }
                });
                // Only the first item is bound together with readPopRaw; each later item gets a
                // 0.6dp divider added before it, so three items give item, divider, item, divider,
                // item.
                if (isFirst == true) {
                    ViewUtils.bindClickState(menuItem, new View[]{menuItem, readPopRaw});
                    isFirst = false;
                } else {
                    View divider = new View(mContext);
                    divider.setBackgroundResource(R.drawable.home_menu_divider);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.dip2px(0.6f));
                    divider.setLayoutParams(dividerParams);
                    menuContainer.addView(divider, dividerParams);
                }
                menuContainer.addView(menuItem, params);
            }
        }

        public void show() {
            // The x offset right-aligns the popup with the bar: a 1080 px wide bar and a 400 px
            // wide menu give an offset of 680.
            mPopupWindow.showAsDropDown(CommonTitleBar.this.mContentView, CommonTitleBar.this.mContentView.getWidth() - mContentView.getMeasuredWidth(), 0);
        }

        private void initPopup() {
            if (mPopupWindow == null) {
                mPopupWindow = new SogouPopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // A non-null background together with outside touchable lets a touch outside the
                // popup dismiss it.
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(false);
                mPopupWindow.setOutsideTouchable(true);
            }
        }
    }
}
