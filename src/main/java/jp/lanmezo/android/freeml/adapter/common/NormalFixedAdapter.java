/*
 * Extends LoadMoreAdapterWithObject into a RecyclerView adapter that lays rows out as headers,
 * then the items in dataSet, then footers. While the state is loading, empty or error, it shows a
 * single placeholder row instead of all of these. The count, view-type and bind methods all work
 * from the same three sizes, so adapter position p maps to header p, to item p minus the header
 * count, or to footer p minus headers and items. Subclasses supply the item view types, holders
 * and binding, while header and footer holders come from overridable hooks. Mutators change
 * dataSet, headers or footers first and then announce the change with positions shifted by the
 * header count.
 */
package jp.lanmezo.android.freeml.adapter.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.common.list.adapter.LoadMoreAdapterWithObject;
import jp.lanmezo.android.freeml.common.list.callback.DataSetLoadedCallback;
import jp.lanmezo.android.freeml.common.list.viewholder.SimpleViewHolder;
import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.common.util.Utils;

public abstract class NormalFixedAdapter<D> extends LoadMoreAdapterWithObject<D> {

    /**
     * Item list owned by the adapter and read directly by the position math; callers who change it
     * must notify the adapter themselves.
     */
    public List<D> dataSet = new ArrayList<>();

    private Context context;

    /**
     * Display modes; the count, type and bind methods treat any value other than LOADING, EMPTY or
     * ERROR like NORMAL.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    /**
     * View types 1000 to 1004 are reserved for placeholders, headers and footers.
     * getActualItemViewType must return other values, or onDefaultCreateViewHolder routes those
     * item rows to the reserved branches.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_LOADING = 1000;
    public static final int TYPE_EMPTY = 1001;
    public static final int TYPE_ERROR = 1002;
    public static final int TYPE_HEADER = 1003;
    public static final int TYPE_FOOTER = 1004;

    public static final int THRESHOLD = 200;

    private int state = STATE_NORMAL;

    /**
     * Placeholder views. When left null, the matching default layout is inflated on first use and
     * stored here, so later holders reuse that same View.
     */
    private View loadingView;
    private View errorView;
    private View emptyView;

    /**
     * Opaque entries that are counted for layout and compared with equals when added or removed; a
     * list passed to the constructor is stored as is, not copied.
     */
    public List<Object> headers;
    public List<Object> footers;

    public NormalFixedAdapter(Context context, boolean loadMoreAble) {
        this(context, null, loadMoreAble, null, null);
    }

    public NormalFixedAdapter(Context context, List<D> dataSet, boolean loadMoreAble) {
        this(context, dataSet, loadMoreAble, null, null);
    }

    public NormalFixedAdapter(Context context, List<D> dataSet, boolean loadMoreAble,
                              List<Object> headers, List<Object> footers) {
        super(context, loadMoreAble);
        this.context = context;
        // Runs before headers is assigned below, so addMoreData sees a null headers list,
        // getHeaderCount returns 0 and the rows are announced from position 0. A null or empty
        // list is skipped and dataSet stays empty.
        if (dataSet != null && dataSet.size() > 0) {
            loadInitialDataSet(dataSet);
        }

        if (headers == null) {
            this.headers = new ArrayList<>();
        } else {
            this.headers = headers;
        }

        if (footers == null) {
            this.footers = new ArrayList<>();
        } else {
            this.footers = footers;
        }
    }

    public void loadInitialDataSet(List<D> dataSet) {
        addMoreData(dataSet);
    }

    /**
     * Schedules the append with Utils.postDelayed and a delay of 1000L. The callback receives the
     * whole accumulated dataSet, not only the new batch, and no adapter notification is sent here.
     */
    protected void loadMoreDataSet(final List<D> dataSet, final DataSetLoadedCallback<D> callback) {
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                NormalFixedAdapter.this.dataSet.addAll(dataSet);
                callback.dataSetLoaded(NormalFixedAdapter.this.dataSet);
            }
        }, 1000L);
    }

    /**
     * Any non-normal state shows one placeholder row regardless of data. Example: 2 headers, 3
     * items and 1 footer give 6 in normal state, but the same data in STATE_EMPTY gives 1.
     */
    @Override
    public int getDefaultItemCount() {
        int count = 0;
        switch (state) {
            default:
                count = getActualItemCount() + getHeaderCount() + getFooterCount();
                break;
            case STATE_LOADING:
            case STATE_EMPTY:
            case STATE_ERROR:
                count = 1;
                break;
        }

        return count;
    }

    public int getActualItemCount() {
        return dataSet == null ? 0 : dataSet.size();
    }

    @Override
    public void loadMore(List<D> newDataSet) {
        // Refreshes the whole list without insert animation, with the same effect as
        // addMoreDataNoAnim.
        dataSet.addAll(newDataSet);
        notifyDataSetChanged();
    }

    public void addMoreData(List<D> newDataSet) {
        // Taken before addAll so it points at the first new row. Example: with 2 headers and 3
        // items, adding 4 announces 4 rows from position 5, and the footers shift down by 4.
        int position = getActualItemCount() + getHeaderCount();
        dataSet.addAll(newDataSet);
        notifyItemRangeInserted(position, newDataSet.size());
    }

    public void addMoreDataNoAnim(List<D> newDataSet) {
        dataSet.addAll(newDataSet);
        notifyDataSetChanged();
    }

    public void refreshData() {
        // Clears only the items; headers, footers and the state are unchanged.
        dataSet.clear();
        notifyDataSetChanged();
    }

    /**
     * position is the list index; the adapter position announced is that index after the headers.
     * A value outside 0..size makes dataSet.add throw IndexOutOfBoundsException.
     */
    public void addItem(D data, int position) {
        dataSet.add(position, data);
        notifyItemInserted(getHeaderCount() + position);
    }

    /**
     * position is the list index, not the adapter position. remove(int) picks the index overload
     * and throws IndexOutOfBoundsException outside 0..size-1.
     */
    public void removeItem(int position) {
        dataSet.remove(position);
        notifyItemRemoved(getHeaderCount() + position);
    }

    /**
     * Exchanges the two entries in place; both list indices are shifted by the header count for
     * the announced move.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Collections.swap(dataSet, fromPosition, toPosition);
        notifyItemMoved(getHeaderCount() + fromPosition, getHeaderCount() + toPosition);
    }

    /**
     * Returns the live list when it is present, so edits made through it change the adapter
     * without any notification.
     */
    public List<D> getDataSet() {
        if(dataSet == null) {
            return new ArrayList<>();
        } else {
            return dataSet;
        }
    }

    /**
     * Utilities for State
     */

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setErrorView(View errorView) {
        this.errorView = errorView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Arguments come in the order loading, error, empty. The views are read only when a
     * placeholder holder is created, so setting them later does not replace holders that already
     * exist.
     */
    public void setViewState(View loadingView, View errorView, View emptyView) {
        this.loadingView = loadingView;
        this.emptyView = emptyView;
        this.errorView = errorView;
    }

    /**
     * Every change triggers notifyDataSetChanged because the count jumps between 1 and the full
     * row total.
     */
    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    /**
     * Abstract methods
     */
    protected abstract int getActualItemViewType(int position);

    protected abstract RecyclerView.ViewHolder onActualCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Receives the list index, not the adapter position.
     */
    protected abstract void onActualBindViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    protected int getDefaultItemViewType(int position) {
        int viewType = TYPE_ITEM;
        switch (state) {
            default:
                if (position < getHeaderCount()) {
                    viewType = TYPE_HEADER;
                } else {
                    // Every position past the items is a footer, including when dataSet is empty.
                    // Example: with 1 header, 0 items and 2 footers, positions 1 and 2 both give
                    // TYPE_FOOTER.
                    if (getActualItemCount() > 0 && position - getHeaderCount() < getActualItemCount()) {
                        viewType = getActualItemViewType(position - getHeaderCount());
                    } else {
                        viewType = TYPE_FOOTER;
                    }
                }
                break;
            case STATE_EMPTY:
                viewType = TYPE_EMPTY;
                break;
            case STATE_ERROR:
                viewType = TYPE_ERROR;
                break;
            case STATE_LOADING:
                viewType = TYPE_LOADING;
                break;
        }

        return viewType;
    }

    @Override
    protected RecyclerView.ViewHolder onDefaultCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Reserved types build placeholder, header or footer holders; any other value is an item
        // type from getActualItemViewType.
        switch (viewType) {
            case TYPE_LOADING:
                if (loadingView == null) {
                    loadingView = LayoutInflater.from(context).inflate(R.layout.layout_loading_default, parent, false);
                }
                holder = setSimpleHolderLayout(loadingView);
                break;
            case TYPE_EMPTY:
                if (emptyView == null) {
                    emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_default, parent, false);
                }
                holder = setSimpleHolderLayout(emptyView);
                break;
            case TYPE_ERROR:
                if (errorView == null) {
                    errorView = LayoutInflater.from(context).inflate(R.layout.layout_error_default, parent, false);
                }
                holder = setSimpleHolderLayout(errorView);
                break;
            case TYPE_HEADER:
                holder = onCreateHeaderViewHolder(parent);
                break;
            case TYPE_FOOTER:
                holder = onCreateFooterViewHolder(parent);
                break;
            default:
                holder = onActualCreateViewHolder(parent, viewType);
                break;
        }

        return holder;
    }

    /**
     * Outside normal state only the placeholder bind runs. In normal state the header, item or
     * footer dispatch runs. Footer positions are relative: with 2 headers and 3 items, adapter
     * position 6 binds footer 1.
     */
    @Override
    protected void onDefaultBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (state) {
            case STATE_NORMAL:
                break;
            case STATE_ERROR:
                onBindErrorViewHolder(holder, position);
                return;
            case STATE_EMPTY:
                onBindEmptyViewHolder(holder, position);
                return;
            case STATE_LOADING:
                onBindLoadingViewHolder(holder, position);
                return;
        }

        if (getHeaderCount() > 0 && position < getHeaderCount()) {
            onBindHeaderViewHolder(holder, position);
        } else {
            if (getActualItemCount() > 0 && position - getHeaderCount() < getActualItemCount()) {
                onActualBindViewHolder(holder, position - getHeaderCount());
            } else {
                onBindFooterViewHolder(holder, position - getHeaderCount() - getActualItemCount());
            }
        }
    }

    /**
     * Returns null unless overridden; rows of TYPE_HEADER and TYPE_FOOTER take their holders from
     * these two hooks.
     */
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    /**
     * No-op hooks. Placeholder binds get the adapter position, which is 0 as the only row; header
     * binds get the header index and footer binds the footer index.
     */
    public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void onBindErrorViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
    }


    /*==Header Footer implements========================================*/

    public int getFooterCount() {
        return footers == null ? 0 : footers.size();
    }

    public int getHeaderCount() {
        return headers == null ? 0 : headers.size();
    }

    public void addHeader(Object obj) {
        // Refused outside normal state; the only effect is a log entry.
        if (state != STATE_NORMAL) {
            DebugLog.e("Error: You can not add header or footer while you are not in normal mode");
            return;
        }

        // A duplicate by equals is ignored. New headers go last, so after the add the new row sits
        // at getHeaderCount() - 1, for example position 2 when 2 headers existed before.
        if (!headers.contains(obj)) {
            headers.add(obj);
            notifyItemInserted(getHeaderCount() - 1);
        }
    }

    public void removeHeader(Object obj) {
        if (headers.contains(obj)) {
            // Headers come first, so the list index is also the adapter position.
            final int index = headers.indexOf(obj);
            headers.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void removeHeader(int index) {

        // Indices at or past the header count are ignored.
        if ((headers.size() <= 0) || (index >= getHeaderCount())) {
            return;
        }

        headers.remove(index);
        notifyItemRemoved(index);
    }

    public void removeAllHeader() {
        if (headers.size() <= 0) {
            return;
        }
        // Clears every header and then refreshes the whole list.
        headers.clear();
        notifyDataSetChanged();
    }


    public void addFooter(Object obj) {
        if (state != STATE_NORMAL) {
            DebugLog.e("Error: You can not add header or footer while you are not in normal mode");
            return;
        }

        if (!footers.contains(obj)) {
            footers.add(obj);
            // Evaluated after the add, so it names the last footer row: 2 headers, 3 items and no
            // earlier footers give position 5.
            notifyItemInserted(getHeaderCount() + getActualItemCount() + getFooterCount() - 1);
        }
    }

    public void removeFooter(Object obj) {
        if (footers.contains(obj)) {
            final int index = footers.indexOf(obj);
            footers.remove(index);
            // The footer index plus headers and items gives the adapter position; removal works in
            // any state, unlike addFooter.
            notifyItemRemoved(getHeaderCount() + getActualItemCount() + index);
        }
    }

    public void removeFooter(int index) {
        if ((footers.size() <= 0) || (index >= footers.size())) {
            return;
        }
        footers.remove(index);
        notifyItemRemoved(getHeaderCount() + getActualItemCount() + index);
    }

    public void removeAllFooters() {
        if (footers.size() <= 0) {
            return;
        }
        footers.clear();
        notifyDataSetChanged();
    }

    /**
     * Takes a list index, so subtract getHeaderCount() from an adapter position first: adapter
     * position 4 with 2 headers is getItem(2).
     */
    public D getItem(int positon) {
        return dataSet.get(positon);
    }

    public boolean isEmpty() {
        // Counts items only; headers and footers do not affect the result.
        return getActualItemCount() == 0;
    }

    /*==Private methods========================================*/
    private SimpleViewHolder setSimpleHolderLayout(View view) {
        // MATCH_PARENT in both dimensions lets a placeholder fill the whole list area.
        SimpleViewHolder holder = new SimpleViewHolder(view);
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return holder;
    }

}
