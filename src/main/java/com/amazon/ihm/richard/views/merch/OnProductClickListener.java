/*
 * Callback a FeaturedProductView uses to report a click, with the clicked view and its product.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;

import com.amazon.ihm.fence.menu.Product;

public interface OnProductClickListener {
    public void onClick(View view, Product product);
}
