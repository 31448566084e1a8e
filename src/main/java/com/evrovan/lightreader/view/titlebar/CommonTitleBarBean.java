/*
 * Holds the title bar's settings (visibility, the four button flags, the title and, through the
 * base class, the menu item list) and carries them across a Parcel. writeToParcel and the Parcel
 * constructor use the same order: five booleans as ints 1 or 0, then the title, then the typed
 * menu list, written and read with CommonTitleBarMenuBean's own writeToParcel and CREATOR. Each
 * menu bean stores a display name, two drawable resource ids, an image URL and the MenuType
 * reported when it is tapped.
 */
package com.evrovan.lightreader.view.titlebar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CommonTitleBarBean extends TitleBarBean<CommonTitleBarBean.CommonTitleBarMenuBean> {
    /**
     * Rebuilds a bean through the Parcel constructor, so the field order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<CommonTitleBarBean> CREATOR = new Parcelable.Creator<CommonTitleBarBean>() {
        @Override
        public CommonTitleBarBean createFromParcel(Parcel source) {
            return new CommonTitleBarBean(source);
        }

        @Override
        public CommonTitleBarBean[] newArray(int size) {
            return null;
        }
    };
    /**
     * Whether the bar is shown; CommonTitleBar's hide and display keep it in step.
     */
    private boolean visiable;
    private boolean backable;
    private boolean closeable;
    private boolean searchable;
    private boolean searchableLeft;
    private String title;
    public static enum MenuType {me, homepage, refresh, shortcut, share, feedback, bookcloud}


    /**
     * Stores menuBeans as given, replacing the empty list the base class starts with.
     */
    public CommonTitleBarBean(boolean visiable, boolean backable, boolean closeable, boolean searchable, boolean searchableLeft, String title,List<CommonTitleBarMenuBean> menuBeans) {
        this.visiable = visiable;
        this.backable = backable;
        this.closeable = closeable;
        this.searchable = searchable;
        this.searchableLeft = searchableLeft;
        this.title = title;
        this.menuBeans = menuBeans;
    }

    /**
     * Reads fields in writeToParcel's order, and any int other than 1 reads as false. Menu items
     * are appended to the empty ArrayList from the base class field initializer, which has already
     * run before this body.
     */
    public CommonTitleBarBean(Parcel source) {
        visiable = source.readInt() == 1;
        backable = source.readInt() == 1;
        closeable = source.readInt() == 1;
        searchable = source.readInt() == 1;
        searchableLeft = source.readInt() == 1;
        title = source.readString();
        source.readTypedList(menuBeans,CommonTitleBarMenuBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(visiable ? 1 : 0);
        dest.writeInt(backable ? 1 : 0);
        dest.writeInt(closeable ? 1 : 0);
        dest.writeInt(searchable ? 1 : 0);
        dest.writeInt(searchableLeft ? 1 : 0);
        dest.writeString(title);
        dest.writeTypedList(menuBeans);
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public boolean isBackable() {
        return backable;
    }

    public void setBackable(boolean backable) {
        this.backable = backable;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSearchableLeft() {
        return searchableLeft;
    }

    public void setSearchableLeft(boolean searchableLeft) {
        this.searchableLeft = searchableLeft;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class CommonTitleBarMenuBean extends TitleBarMenuBean {
        private String name;
        private int imageId;
        private int imageIdDefault;
        private String imageUrl;
        private MenuType type;

        /**
         * For a plain resource icon: imageIdDefault is 0 and imageUrl is empty, so the menu's
         * refreshView falls through to imageId.
         */
        public CommonTitleBarMenuBean(String name, int imageId, MenuType type) {
            this(name, imageId, 0, "", type);
        }

        /**
         * For a remote icon: imageId is 0, and imageIdDefault serves as the placeholder while
         * imageUrl loads.
         */
        public CommonTitleBarMenuBean(String name, int imageIdDefault, String imageUrl, MenuType type) {
            this(name,0,imageIdDefault,imageUrl,type);
        }

        private CommonTitleBarMenuBean(String name, int imageId, int imageIdDefault, String imageUrl,MenuType type){
            this.name = name;
            this.imageId = imageId;
            this.imageIdDefault = imageIdDefault;
            this.imageUrl = imageUrl;
            this.type = type;
        }

        public CommonTitleBarMenuBean(Parcel source) {
            name = source.readString();
            imageId = source.readInt();
            imageIdDefault = source.readInt();
            imageUrl = source.readString();
            // The type travels as its enum constant name and is looked up with valueOf, so
            // renaming a constant breaks reading parcels written under the old name.
            type = MenuType.valueOf(source.readString());
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public int getImageIdDefault() {
            return imageIdDefault;
        }

        public void setImageIdDefault(int imageIdDefault) {
            this.imageIdDefault = imageIdDefault;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public MenuType getType() {
            return type;
        }

        public void setType(MenuType type) {
            this.type = type;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the Parcel constructor reads: name, imageId, imageIdDefault, imageUrl,
            // type name.
            dest.writeString(name);
            dest.writeInt(imageId);
            dest.writeInt(imageIdDefault);
            dest.writeString(imageUrl);
            dest.writeString(type.name());
        }

        public static final Parcelable.Creator<CommonTitleBarMenuBean> CREATOR = new Parcelable.Creator<CommonTitleBarMenuBean>() {
            @Override
            public CommonTitleBarMenuBean createFromParcel(Parcel source) {
                return new CommonTitleBarMenuBean(source);
            }

            @Override
            public CommonTitleBarMenuBean[] newArray(int size) {
                return null;
            }
        };
    }

}
