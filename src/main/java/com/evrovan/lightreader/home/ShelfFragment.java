/*
 * Shows the books stored in ShelfTable as a three-column grid under an attached header, with a
 * book count and an edit toggle. When the fragment resumes or becomes visible again, after each
 * toggle, and after each successful deletion, updateShelfStatus re-reads the list from ShelfTable
 * into mDatas and tells the adapter to redraw. mDatas is the shared snapshot that the adapter
 * reads for its count and its cells. In edit mode each cell shows a delete icon and taps on the
 * cell itself do nothing. Outside edit mode a tap opens a search for suggested books or the reader
 * for the others, and analytics events are logged along the way.
 */
package com.evrovan.lightreader.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.base.BaseFragment;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.NovelTranslateActivity;
import com.evrovan.lightreader.reader.SettingActivity;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.lightreader.reader.TranslateOnlineHelper;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.evrovan.lightreader.utils.UmengUtils;
import com.taltevel.common.imagecache.ErrorType;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.LoadResultCallback;
import com.taltevel.common.imagecache.target.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class ShelfFragment extends BaseFragment {

    /**
     * Snapshot of the shelf list. Every refresh replaces it with a new list from ShelfTable rather
     * than editing it, and the adapter reads it for both its size and its rows.
     */
    private ArrayList<TransNovelBean> mDatas;
    private ShelfAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * When true, cells show the delete icon and ignore taps. Only the edit label toggles it.
     */
    private boolean isEditMode;
    private TextView mTvTotalNum;
    private TextView mTvEdit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_shelf, container, false);
        initView(layoutView);
        return layoutView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the shelf on each resume so books added elsewhere appear. The views used by
        // updateShelfStatus are set in onCreateView, which runs before onResume.
        updateShelfStatus();
    }

    private void initView(View layoutView) {
        initHeader(layoutView);
        initRecyclerView(layoutView);
    }

    private void initHeader(View layoutView) {
        ImageView imBack = (ImageView) layoutView.findViewById(R.id.im_title_left);
        // INVISIBLE rather than GONE, so the hidden back icon still keeps its space in the title
        // bar.
        imBack.setVisibility(View.INVISIBLE);
        TextView tvTitle = (TextView) layoutView.findViewById(R.id.tv_title_middle);
        ImageView imSetting = (ImageView) layoutView.findViewById(R.id.im_title_right);
        tvTitle.setText(R.string.shelf);
        imSetting.setImageResource(R.drawable.icon_setting);
        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BQLogAgent.onEvent("js_3_4_0");
                SettingActivity.goActivity(getActivity());
            }
        });
    }

    private void initRecyclerView(View layoutView) {
        // mDatas must be set before the adapter is attached, because getItemCount reads its size.
        mDatas =ShelfTable.getInstance().getBookList();
        mRecyclerView = (RecyclerView) layoutView.findViewById(R.id.rv_home_shelf);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ShelfAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // The header view is attached to the list so it scrolls with the grid.
        RecyclerViewHeader header = (RecyclerViewHeader) layoutView.findViewById(R.id.header);
        header.attachTo(mRecyclerView);
        mTvTotalNum = (TextView) layoutView.findViewById(R.id.tv_shelf_total_num);
        mTvEdit = (TextView) layoutView.findViewById(R.id.tv_shelf_edit);
        mTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the mode, and only entering edit mode logs an event. The label,
                // the list and the count are then redrawn.
                isEditMode = !isEditMode;
                if(isEditMode){
                    BQLogAgent.onEvent("js_3_3_0");
                }
                updateShelfStatus();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            updateShelfStatus();
        }
    }

    /**
     * Sets the edit label from isEditMode and reloads the list, then shows its size in the count
     * text. refreshShelfData must run first so the count matches the rows. For example, with four
     * books "4" is formatted into the shelf_total_num string.
     */
    private void updateShelfStatus() {
        if(isEditMode){
            mTvEdit.setText("完成");
        }else{
            mTvEdit.setText("编辑");
        }
        refreshShelfData();
        mTvTotalNum.setText(String.format(getString(R.string.shelf_total_num), String.valueOf(mDatas.size())));
    }

    private void refreshShelfData() {
        // Takes a fresh list and redraws every cell. The redraw also shows or hides each delete
        // icon after a mode change.
        mDatas =ShelfTable.getInstance().getBookList();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps no data of its own and reads the fragment's mDatas and isEditMode directly, so any
     * change to them shows only after notifyDataSetChanged.
     */
    class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.MyViewHolder> {
        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.adapter_shelf, parent, false));

            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final TransNovelBean book = mDatas.get(position);
            // Records which book this holder now shows. The image callbacks below compare against
            // it to drop results meant for a book bound earlier.
            holder.book = book;
            holder.tvPicName.setText(book.getName());
            holder.tvNovelName.setText(book.getName());
            holder.imSugg.setVisibility(book.getType().equals(TransNovelBean.TYPE_SUGG) ? View.VISIBLE : View.GONE);
            // Resets the picture to a plain colour first, so a recycled cell does not keep the
            // previous book's cover while the new one loads.
            holder.imPic.setImageResource(R.color.bg_6ba0ce);
            holder.imEdit.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.imEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    book.setSelected(!book.isSelected());
                    // deleteBook reports whether the book was removed. Only on success are the
                    // grid and count redrawn and the deletion logged.
                    boolean isSucess = ShelfTable.getInstance().deleteBook(book);
                    if(isSucess){
                        updateShelfStatus();
                        BQLogAgent.onEvent("js_3_3_1");
                        if(TextUtils.equals(book.getType(), TransNovelBean.TYPE_NORMAL)){//书架上普通书删除的时候用
                            // Counts the normal books left after the deletion. For example, three
                            // normal and two suggested books left give 3, which is logged as the
                            // string "3".
                            int normalCount = 0;
                            List<TransNovelBean> books = ShelfTable.getInstance().getBookList();
                            for (TransNovelBean novalBean : books) {
                                if(TextUtils.equals(novalBean.getType(), TransNovelBean.TYPE_NORMAL)){
                                    normalCount++;
                                }
                            }
                            BQLogAgent.onEvent("mj_3_2_1", Integer.toString(normalCount));
                        }
                    }
                    // Tracked whether or not the deletion succeeded.
                    UmengUtils.trackCustomEvent(EventIDConsts.SHELF_BOOK_DELETE);
                }
            });

            // The cover is fetched first and drawn only on success. If the load is cancelled or
            // fails, the book name stays visible in place of the picture. A result arriving after
            // the holder was bound to another book is dropped.
            ImageLoader.load(book.getPic()).fetch(new LoadResultCallback() {
                @Override
                public void onSuccess(String url, ImgSource from) {
                    if (holder.book == book) {
                        // The cover is requested again, this time into the view, once the fetch
                        // has shown it can be loaded. The name text is hidden because the picture
                        // now stands for it.
                        ImageLoader.load(book.getPic()).fadeIn(true).into(holder.imPic);
                        holder.tvPicName.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel(String url) {
                    if (holder.book == book) {
                        holder.tvPicName.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String url, ErrorType errorType) {
                    if (holder.book == book) {
                        holder.tvPicName.setVisibility(View.VISIBLE);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap on the cell is ignored, and only the delete icon
                    // responds.
                    if(!isEditMode){
                        String value = getString(R.string.shelf_report_content, book.getName(), book.getAuthor());
                        // Suggested books open a search for their name, and the event logged
                        // depends on the book's gender. Other books go through
                        // TranslateOnlineHelper with their URL and extra data, marked as opened
                        // from the shelf.
                        if(book.getType().equals(TransNovelBean.TYPE_SUGG)){
                            SearchActivity.gotoSearchActivity(getActivity(), book.getName(), "shelf");
                            // Any gender value other than SEX_BOY takes the second branch.
                            if(book.getGender() == SexSelectActivity.SEX_BOY){
                                BQLogAgent.onEvent("js_3_2_2");
                                BQLogAgent.onEventCustom("zdy_3_2_2",value);
                            }else{
                                BQLogAgent.onEvent("js_3_2_3");
                                BQLogAgent.onEventCustom("zdy_3_2_3",value);
                            }
                        }else {
                            TranslateOnlineHelper.transSkipPath(getActivity(), book.getUrl(), book.getExtraData(), NovelTranslateActivity.FROM_SHELF);
                            BQLogAgent.onEvent("js_3_2_0");
                            BQLogAgent.onEventCustom("zdy_3_2_0",value);
                        }
                        UmengUtils.trackCustomEvent(EventIDConsts.SHELF_BOOK_CLICK);

                    }
                }
            });

        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * Looks up the cell's views once per inflate. The book field is rewritten on each bind and
         * decides whether a late image result still belongs to this cell.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TransNovelBean book;
            RecyclingImageView imPic;
            TextView tvPicName;
            TextView tvNovelName;
            View itemView;
            ImageView imEdit;
            ImageView imSugg;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                imPic = (RecyclingImageView) itemView.findViewById(R.id.im_shelf_pic);
                tvPicName = (TextView) itemView.findViewById(R.id.tv_shelf_pic_name);
                tvNovelName = (TextView) itemView.findViewById(R.id.tv_shelf_novel_name);
                imEdit = (ImageView) itemView.findViewById(R.id.im_book_edit);
                imSugg = (ImageView) itemView.findViewById(R.id.im_book_sugg);
            }
        }
    }
}
