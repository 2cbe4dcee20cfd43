/*
 * Feeds a list view of computers from an array of ComputerState, building each row through the
 * state's own getView and tracking at most one selected position. Selecting a row blocks the list
 * and places the glass pane over the row's bounds. While a valid selection exists, scrolling
 * refreshes every state's cached bounds and tells each row whether it is on screen. Bounds changes
 * reported back through onBoundsChanged move the pane again. unselectAll reverses the blocking and
 * the pane, and cancels the Cancellable given to selectItem. The adapter registers itself as
 * bounds listener on each state in its array and clears that when the array is replaced.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

class ComputerListAdapter extends BaseAdapter implements ComputerState.BoundsChangedListener {
    public interface OnListItemClickListener {
        void onItemClick(int position, ComputerState state, View view);
    }

    UIScreens ctx;
    BlockingListView listView;
    OnListItemClickListener onListItemClickListener;
    /**
     * -1 means nothing is selected; otherwise an index into items, checked against getCount before
     * use because setItems can shrink the array.
     */
    int selectedItemPosition = -1;
    GlassPaneLinearLayout glassPane;
    private ComputerState[] items;
    /**
     * Set by selectItem and cancelled by unselectAll; a later selectItem overwrites it without
     * cancelling the earlier one.
     */
    private SessionManager.Cancellable cancelCmd;

    public ComputerListAdapter(UIScreens ctx, BlockingListView listView_, GlassPaneLinearLayout glassPane, ComputerState[] items) {
        listView = listView_;
        this.ctx = ctx;
        this.items = items;
        this.glassPane = glassPane;
        // When a row goes to the scrap heap, its link to its state is cut on both sides (row
        // listener, row tag, state's itemView), so a view reused for another computer no longer
        // reports bounds for the old one.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof BoundsChangeRelativeLayout) {
                    BoundsChangeRelativeLayout item = (BoundsChangeRelativeLayout) view;
                    item.setOnBoundsChangedListener(null);
                    Object tag = item.getTag();
                    if (tag != null && tag instanceof ComputerState) {
                        ComputerState computerState = (ComputerState) tag;
                        item.setTag(null);
                        computerState.unlinkView();
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Row bookkeeping runs only while a valid item is selected; with nothing selected,
                // scrolling does no work here.
                if (selectedItemPosition < 0 || selectedItemPosition >= getCount()) {
                    return;
                }
                ComputerState[] current = ComputerListAdapter.this.items;
                for (int i = 0; i < current.length; i++) {
                    // refreshes the cached bounds of the item
                    current[i].getBounds();
                    View item = current[i].getItemView();
                    if (item != null && item instanceof BoundsChangeRelativeLayout) {
                        BoundsChangeRelativeLayout item_ = (BoundsChangeRelativeLayout) item;
                        // The visible window is [firstVisibleItem, firstVisibleItem +
                        // visibleItemCount); e.g. 3 and 4 make rows 3 to 6 visible and all others
                        // offscreen.
                        if (i < firstVisibleItem || i >= firstVisibleItem + visibleItemCount) {
                            //not visible on screen
                            item_.notifyOffscreen();
                        } else {
                            //visible on screen
                            item_.notifyBoundsChanged();
                        }
                    }
                }
                // Pulls the selected row back into view whenever scrolling leaves it outside the
                // visible window.
                if (selectedItemPosition < firstVisibleItem || selectedItemPosition >= firstVisibleItem + visibleItemCount) {
                    listView.smoothScrollToPosition(selectedItemPosition);
                }
            }
        });
        setListener(items, this);
    }

    private void setListener(ComputerState[] items, ComputerState.BoundsChangedListener listener) {
        if (items != null) {
            for (ComputerState item : items) {
                item.setBoundsChangedListener(listener);
            }
        }
    }

    public void setItems(ComputerState[] newItems) {
        // The old states are unhooked first so they stop calling this adapter once replaced.
        setListener(items, null);
        items = newItems;
        setListener(items, this);
        notifyDataSetChanged();
    }

    public void setOnListItemClickListener(OnListItemClickListener onListItemClickListener_) {
        onListItemClickListener = onListItemClickListener_;
    }

    public void selectItem(int itemPosition) {
        selectItem(itemPosition, (SessionManager.Cancellable) null);
    }

    public void selectItem(int itemPosition, SessionManager.Cancellable cancellable) {
        // Stored before the null check, so an out-of-range position still keeps the cancellable
        // for unselectAll.
        cancelCmd = cancellable;
        // getItem returns null for a position at or past getCount, which ends the method before
        // the list is blocked.
        ComputerState computerState = (ComputerState) getItem(itemPosition);
        if (computerState == null) {
            return;
        }
        listView.setSelectedPosition(itemPosition);
        listView.setBlocked(true);
        // The previous selection is cleared only when it is a different row; reselecting the same
        // row keeps its selected flag and id.
        if (selectedItemPosition != -1 && selectedItemPosition < getCount()) {
            if (selectedItemPosition != itemPosition) {
                ((ComputerState) getItem(selectedItemPosition)).setSelected(false);
            }
        }
        Rect bounds = computerState.getBounds();
        // The pane covers the row using bounds last cached or read from the row view.
        glassPane.setOn(bounds.left, bounds.top, bounds.width(), bounds.height());
        selectedItemPosition = itemPosition;
        computerState.setSelected(true);
        // Rebinding the rows shows the progress area of the newly selected one.
        notifyDataSetChanged();
    }


    public void unselectAll() {
        listView.setBlocked(false);
        glassPane.setOff();
        if (selectedItemPosition != -1 && selectedItemPosition < getCount()) {
            ((ComputerState) getItem(selectedItemPosition)).setSelected(false);
        }
        selectedItemPosition = -1;
        listView.setSelectedPosition(-1);
        if (cancelCmd != null) {
            cancelCmd.cancel();
            cancelCmd = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Relies on selectedItemPosition naming an item; it runs only from onBoundsChanged, which
     * ComputerState fires only while that state is selected.
     */
    private void reselectItem() {
        glassPane.setOff();
        Rect bounds = ((ComputerState) getItem(selectedItemPosition)).getBounds();
        glassPane.setOn(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        if (position < getCount()) {
            return items[position];
        }
        return null;
    }

    /**
     * Ids come from ComputerState and change whenever an item's selection flips.
     */
    @Override
    public long getItemId(int position) {
        if (position < getCount()) {
            return items[position].getId();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return ((ComputerState) getItem(position)).getView(position, ctx, convertView, parent, onListItemClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE.
        return -1;
    }

    public ComputerState[] getItems() {
        return items;
    }

    @Override
    public void onBoundsChanged(Rect rect) {
        reselectItem();
    }
}
