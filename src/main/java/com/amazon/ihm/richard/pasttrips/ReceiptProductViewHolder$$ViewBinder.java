/*
 * Connects the annotated view fields of ReceiptProductViewHolder to views in the row layout. bind
 * looks up each id with findRequiredView, which throws with the quoted field description if the
 * view is absent. It then uses castView to convert the view to the field's declared type, failing
 * the same way on a type mismatch. unbind sets the same eleven fields back to null.
 */
package com.amazon.ihm.richard.pasttrips;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextViewWithFont;

/**
 * The type bound lets this binder fill any subclass of ReceiptProductViewHolder through the same
 * fields.
 */
public class ReceiptProductViewHolder$$ViewBinder<T extends ReceiptProductViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
                // purchaseDetailsContainer is declared as a plain View, so it is assigned without
                // castView.
                view = (View) finder.findRequiredView(source, R.id.purchase_details_container, "field 'purchaseDetailsContainer'");
                target.purchaseDetailsContainer = view;
                view = (View) finder.findRequiredView(source, R.id.purchase_product_image, "field 'productImage'");
                target.productImage = finder.castView(view, R.id.purchase_product_image, "field 'productImage'");
                view = (View) finder.findRequiredView(source, R.id.purchase_product_name, "field 'nameText'");
                target.nameText = finder.castView(view, R.id.purchase_product_name, "field 'nameText'");
                view = (View) finder.findRequiredView(source, R.id.purchase_product_price_details, "field 'priceDetailsText'");
                target.priceDetailsText = finder.castView(view, R.id.purchase_product_price_details, "field 'priceDetailsText'");
                view = (View) finder.findRequiredView(source, R.id.purchase_product_price, "field 'priceText'");
                target.priceText = finder.castView(view, R.id.purchase_product_price, "field 'priceText'");
                // hiddenAction is declared as a ViewGroup, so the view with this id must be a
                // ViewGroup in the layout.
                view = (View) finder.findRequiredView(source, R.id.hidden_action, "field 'hiddenAction'");
                target.hiddenAction = finder.castView(view, R.id.hidden_action, "field 'hiddenAction'");
                // Both action ids must resolve to ReceiptProductActionView instances, or castView
                // fails during binding.
                view = (View) finder.findRequiredView(source, R.id.action_feedback, "field 'feedbackActionView'");
                target.feedbackActionView = finder.castView(view, R.id.action_feedback, "field 'feedbackActionView'");
                view = (View) finder.findRequiredView(source, R.id.action_refund, "field 'refundActionView'");
                target.refundActionView = finder.castView(view, R.id.action_refund, "field 'refundActionView'");
                // The fee message view must be a TextViewWithFont, matching the field type.
                view = (View) finder.findRequiredView(source, R.id.fee_message_text, "field 'feeMessage'");
                target.feeMessage = finder.castView(view, R.id.fee_message_text, "field 'feeMessage'");
                view = (View) finder.findRequiredView(source, R.id.refund_summed_data, "field 'summedRefunds'");
                target.summedRefunds = finder.castView(view, R.id.refund_summed_data, "field 'summedRefunds'");
                view = (View) finder.findRequiredView(source, R.id.refund_summed_value_text, "field 'summedRefundsText'");
                target.summedRefundsText = finder.castView(view, R.id.refund_summed_value_text, "field 'summedRefundsText'");
    }

    @Override
    public void unbind(T target) {
                // unbind must list the same fields as bind. A field added to the holder needs a
                // line in both methods.
                target.purchaseDetailsContainer = null;
                target.productImage = null;
                target.nameText = null;
                target.priceDetailsText = null;
                target.priceText = null;
                target.hiddenAction = null;
                target.feedbackActionView = null;
                target.refundActionView = null;
                target.feeMessage = null;
                target.summedRefunds = null;
                target.summedRefundsText = null;
    }
}
