package com.amazon.ihm.richard.views.merch;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.StyledString;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.DateUtils;
import com.amazon.ihm.richard.util.ImagesLoadedTrackerRequestListener;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.amazon.ihm.richard.util.TextUtils;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromotionView extends PercentRelativeLayout {
    /**
     * Regex (used in {@link #setLinkExtraInfoViewContentDescription}) to find dates in the short date format.
     */
    private static final Pattern SHORT_DATE_PATTERN = Pattern.compile("([0-9]{1,2}\\/){2}[0-9]{2}");

    @Bind(R.id.image)
    ImageView imageView;

    @Bind(R.id.link)
    TextView linkView;

    @Bind(R.id.link_extra_info)
    TextView linkExtraInfoView;

    public PromotionView(Context context) {
        this(context, null);
    }

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.merch_promotion, this);

        ButterKnife.bind(this);
    }

    public void setImage(String imageUrl) {
        setImage(imageUrl, null);
    }

    public void setImage(String imageUrl, ImagesLoadedTracker imagesLoadedTracker) {
        String moduleName = "MerchPromotion";
        String activity = "Menu.Merch.Image_Promotion";
        int width = getResources().getDimensionPixelSize(R.dimen.merch_promotion_image_max_width);
        String transformedImageUrl = MSAImageHelper.getMSAUrlWithMaxWidth(imageUrl, width);
        // Exactly one load is counted, matching the single image.
        ImagesLoadedTrackerRequestListener listener = new ImagesLoadedTrackerRequestListener(imagesLoadedTracker, 1);
        InstrumentedGlide.load(getContext(), transformedImageUrl, moduleName, activity, listener)
                    .placeholder(R.color.merch_background)
                    .into(imageView);
    }

    public void setLink(CharSequence text, OnClickListener onClickListener) {
        linkView.setText(text);
        // The click listener goes on the whole view, not on linkView, so a tap anywhere on the
        // promotion triggers it.
        setOnClickListener(onClickListener);
    }

    public void setLinkExtraInfo(StyledString styledString) {
        TextUtils.setStyledString(linkExtraInfoView, styledString);
        linkExtraInfoView.setVisibility(View.VISIBLE);

        // The content description is only replaced when a short date is found and parsed;
        // otherwise it is cleared.
        setLinkExtraInfoViewContentDescription(linkExtraInfoView, styledString.getText());
    }

    public void unsetLinkExtraInfo() {
        // Only hides the view; the text and content description stay in place for the next
        // setLinkExtraInfo call.
        linkExtraInfoView.setVisibility(View.GONE);
    }

    /**
     * Replaces the usual "MM/dd/YY" date in the linkExtraInfo field with a long term date and sets that as the content
     * description for the TextView.
     * @param linkExtraInfoView TextView for the linkExtraInfo cell.
     * @param linkExtraInfo String used for linkExtraInfoView's text and to extract the date portion of the string. (in
     *                      this method's implementation "Expires on [07/04/15].")
     */
    private void setLinkExtraInfoViewContentDescription(TextView linkExtraInfoView, String linkExtraInfo) {
        linkExtraInfoView.setContentDescription(null);
        // Null or empty text leaves the content description cleared.
        if (!Strings.isNullOrEmpty(linkExtraInfo)) {
            Matcher matcher = PromotionView.SHORT_DATE_PATTERN.matcher(linkExtraInfo);
            // Only the first match is used. "Expires on 7/4/15." matches "7/4/15", since day and
            // month may have one or two digits and the year must have two.
            if (matcher.find()) {
                String shortTermDate = matcher.group(0);
                try {
                    String longTermFormattedDate = DateUtils.getLongDateStringFromShortFormat(shortTermDate);
                    linkExtraInfoView.setContentDescription(
                            linkExtraInfoView.getResources().getString(R.string.content_description_promotion_expires, longTermFormattedDate));
                } catch (IllegalArgumentException iae) {
                    // The shortTermDate was not in the MM/dd/YY format
                }
            }
        }
    }
}
