/*
 * Connects a StoreDetailFragment to its inflated layout. bind looks up each required view by
 * resource id, casts it to the field's type, stores it on the target, and wires four clickable
 * views to the fragment's click handlers. unbind clears the view fields again. bind needs the
 * layout to exist already, which is why the fragment binds in onViewCreated, and the fields are
 * usable only until unbind runs.
 */
package com.amazon.ihm.richard.stores;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.ButtonWithFont;

/**
 * The type parameter lets one binder serve StoreDetailFragment and its subclasses, since it only
 * touches fields and handler methods they all share.
 */
public class StoreDetailFragment$$ViewBinder<T extends StoreDetailFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // A shared holder, reused for views that need both a field and a click listener, and for
        // the two views that only get a listener.
        View view;
        // findRequiredView throws if the id is not in the layout, and castView throws if the view
        // is not a TextView. The description string names the field in that error.
        target.storeName = finder
            .<TextView>castView(
                finder.<View>findRequiredView(source, R.id.store_name, "field 'storeName'"),
                R.id.store_name,
                "field 'storeName'"
            );
        target.storeHours = finder
            .<TextView>castView(
                finder.<View>findRequiredView(source, R.id.store_hours, "field 'storeHours'"),
                R.id.store_hours,
                "field 'storeHours'"
            );
        target.storeHoursDisplayMessage = finder
            .<TextView>castView(
                finder.<View>findRequiredView(source, R.id.store_display_message, "field 'storeHoursDisplayMessage'"),
                R.id.store_display_message,
                "field 'storeHoursDisplayMessage'"
            );
        target.storeAddress = finder
            .<TextView>castView(
                finder.<View>findRequiredView(source, R.id.store_address, "field 'storeAddress'"),
                R.id.store_address,
                "field 'storeAddress'"
            );
        target.storeRestrictedAccess = finder
            .<TextView>castView(
                finder.<View>findRequiredView(
                    source,
                    R.id.store_restricted_access_description,
                    "field 'storeRestrictedAccess'"
                ),
                R.id.store_restricted_access_description,
                "field 'storeRestrictedAccess'"
            );
        target.storeHoursTable = finder
            .<TableLayout>castView(
                finder.<View>findRequiredView(source, R.id.store_hours_table, "field 'storeHoursTable'"),
                R.id.store_hours_table,
                "field 'storeHoursTable'"
            );
        // The select button is looked up once and used twice: it is cast into the field and given
        // the listener that calls onStoreSelected.
        view = finder.<View>findRequiredView(source, R.id.select_store_button,
            "field 'selectStoreButton' and method 'onStoreSelected'");
        target.selectStoreButton = finder.<ButtonWithFont>castView(view, 
                R.id.select_store_button, "field 'selectStoreButton'");
        // DebouncingOnClickListener drops clicks that arrive in quick succession after one is
        // handled, so a double tap does not run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onStoreSelected();
            }
        });
        view = finder.<View>findRequiredView(source, R.id.store_address_group,
            "field 'storeAddressGroup' and method 'onDirectionsClick'");
        target.storeAddressGroup = finder.<RelativeLayout>castView(view, 
                R.id.store_address_group, "field 'storeAddressGroup'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDirectionsClick();
            }
        });
        target.directionsIcon = finder
            .<ImageView>castView(
                finder.<View>findRequiredView(source, R.id.store_address_directions_icon, "field 'directionsIcon'"),
                R.id.store_address_directions_icon,
                "field 'directionsIcon'"
            );
        // The close and discover views only get a listener. The fragment holds no field for them,
        // so unbind has nothing to clear for these two.
        view = finder.<View>findRequiredView(source, R.id.button_close, "method 'onCloseClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClick();
            }
        });
        view = finder.<View>findRequiredView(source, R.id.store_discover_group, "method 'onDiscoverClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDiscoverClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Clears every field that bind assigned, so the fragment holds no references to views of a
        // destroyed layout.
        target.storeName = null;
        target.storeHours = null;
        target.storeHoursDisplayMessage = null;
        target.storeAddress = null;
        target.storeRestrictedAccess = null;
        target.storeHoursTable = null;
        target.selectStoreButton = null;
        target.storeAddressGroup = null;
        target.directionsIcon = null;
    }
}
