/*
 * Supplies ViewModels to a ViewModelProvider: SharedStoresViewModel gets the RichardApplication
 * resolved once from the constructor's context, and every other class falls back to the inherited
 * no-argument instantiation.
 */
package com.amazon.ihm.richard.util;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;

import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.stores.SharedStoresViewModel;

public class RichardViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final RichardApplication richardApplication;

    public RichardViewModelFactory(Context context) {
        richardApplication = RichardApplication.fromContext(context);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Checked first because SharedStoresViewModel needs the application argument, which the
        // inherited factory cannot pass.
        if (SharedStoresViewModel.class.isAssignableFrom(modelClass)) {
            //noinspection unchecked
            return (T) new SharedStoresViewModel(richardApplication);
        }

        return super.create(modelClass);
    }
}
