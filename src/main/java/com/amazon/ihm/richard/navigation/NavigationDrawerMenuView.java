package com.amazon.ihm.richard.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A navigation drawer menu view. This provides a scrollable view that contains headers
 * and a menu of navigation items. This maintains the layout for the navigation drawer menu
 * and provides XML configurability to configure it. To add header views, set their layout
 * resources and call {@link #addHeader(int)}. To set the menu resource, call
 * {@link #setMenu(int)}. The layout of the menu is automatically configured.
 */
public class NavigationDrawerMenuView extends LinearLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigationDrawerMenuView.class);

    @Bind(R.id.nav_drawer_headers)
    LinearLayout headersView;

    @Bind(R.id.nav_drawer_items)
    RecyclerView menuItemsView;

    private NavigationDrawerAdapter adapter;
    private OnNavigationItemSelectedListener onItemSelectedListener;

    public NavigationDrawerMenuView(Context context) {
        this(context, null);
    }

    public NavigationDrawerMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationDrawerMenuView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // The layout must be inflated before binding, because ButterKnife looks up
        // nav_drawer_headers and nav_drawer_items among the inflated children and fails if they
        // are absent.
        inflate(context, R.layout.nav_drawer_menu_view, this);
        ButterKnife.bind(this);
        // This needs the bound recycler view, and it runs before processAttributes so a menu set
        // from XML lands in a view that already has its layout manager.
        setupMenuItemsRecyclerView();
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.background);
        // This runs last so XML headers and menus go into bound, configured views. With null
        // attrs, as from the one-argument constructor, nothing is added.
        processAttributes(attrs);
    }

    /**
     * Sets up the recycler view that contains the menu items.
     */
    private void setupMenuItemsRecyclerView() {
        menuItemsView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        menuItemsView.addItemDecoration(new NavigationDrawerDividerItemDecoration(getContext()));
    }

    /**
     * Adds a menu to this navigation menu view.
     *
     * @param menuResourceId The menu to add.
     */
    public void setMenu(@MenuRes final int menuResourceId) {
        // Zero means no menu resource, for example an absent XML attribute. In that case the
        // current adapter is kept.
        if (menuResourceId == 0) {
            return;
        }
        NavigationDrawerMenuInflater menuInflater = new NavigationDrawerMenuInflater(getContext());
        List<NavigationDrawerItem> items = menuInflater.inflate(menuResourceId);
        // Each call builds a new adapter from freshly inflated items. The previous adapter, and
        // any badge set on it, is no longer used.
        adapter = new NavigationDrawerAdapter(items);
        // The adapter reports to a fixed inner listener, so the outer listener can be set or
        // replaced at any time, before or after setMenu.
        adapter.setNavigationItemSelectedListener(adapterItemSelectedListener);
        menuItemsView.setAdapter(adapter);
    }

    /**
     * Adds a header to this navigation menu view.
     *
     * @param headerResourceId The header resource.
     */
    public void addHeader(@LayoutRes final int headerResourceId) {
        // Zero is skipped, so an absent header attribute adds nothing.
        if (headerResourceId == 0) {
            return;
        }
        // Passing the parent with attachToRoot false gives the header the container's layout
        // params. addView then appends it after any earlier headers.
        final View header = LayoutInflater.from(getContext())
                .inflate(headerResourceId, headersView, false /* attachToRoot */);
        headersView.addView(header);
    }

    /**
     * Sets the badge for the adapter item at the given index.
     *
     * @param adapterIndex Index of the item to set badged state of.
     * @param badgeCount Total number of badgeCount on the item.
     */
    public void setItemBadged(final int adapterIndex, final int badgeCount) {
        // There is nothing to badge until setMenu has created an adapter. The call is reported
        // through dCheck and dropped.
        if (adapter == null) {
            AndroidUtils.dCheck(LOGGER, "Attempt to set badged state before menu is loaded.");
            return;
        }
        adapter.setItemBadged(adapterIndex, badgeCount);
    }

    /**
     * An interface for a menu item selection callback.
     */
    public interface OnNavigationItemSelectedListener {
        /**
         * Called when the item at the given index is selected.
         *
         * @param position The index of the item that is selected.
         */
        public void onNavigationItemSelected(int position);
    }

    private final NavigationDrawerAdapter.OnNavigationItemSelectedListener adapterItemSelectedListener =
            new NavigationDrawerAdapter.OnNavigationItemSelectedListener() {
                @Override
                public void onNavigationItemSelected(int position) {
                    // Selections are ignored while no listener is set.
                    if (NavigationDrawerMenuView.this.onItemSelectedListener != null) {
                        NavigationDrawerMenuView.this.onItemSelectedListener.onNavigationItemSelected(position);
                    }
                }
            };

    /**
     * Sets the {@link com.amazon.ihm.richard.navigation.NavigationDrawerMenuView.OnNavigationItemSelectedListener}
     * to this navigation menu view.
     *
     * @param onNavigationItemSelectedListener The item selection callback.
     */
    public void setNavigationItemSelectedListener(
            OnNavigationItemSelectedListener onNavigationItemSelectedListener) {
        this.onItemSelectedListener = onNavigationItemSelectedListener;
    }

    /**
     * Notify the navigation drawer that the content may have changed without an explicit request
     * to update menu item state.
     */
    public void notifyContentChanged() {
        // This does nothing until a menu has been set.
        if (adapter != null) {
            adapter.notifyContentChanged();
        }
    }

    /**
     * Processes XML attributes for this view.
     *
     * @param attrs The attributes.
     */
    private void processAttributes(@Nullable final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.NavigationDrawerMenuView);
        // Indexes 0 and 1 of the styleable array are read. A default of 0 means the attribute is
        // absent, which addHeader and setMenu both skip.
        @LayoutRes int headerResourceId = a.getResourceId(0, 0);
        final int menuResourceId = a.getResourceId(1, 0);
        // Both ids are already copied into locals, so the array can be recycled before they are
        // used.
        a.recycle();
        addHeader(headerResourceId);
        setMenu(menuResourceId);
    }
}
