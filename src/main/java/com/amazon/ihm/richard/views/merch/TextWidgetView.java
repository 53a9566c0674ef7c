/*
 * Displays a title, a body and fine print, and hides each one when it is set to null. The title
 * and body share a container whose visibility is recomputed after either of them changes, so the
 * container is hidden once both are hidden. Fine print changes never affect the container. init
 * inflates the layout and binds the fields before any setter can run.
 */
package com.amazon.ihm.richard.views.merch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class TextWidgetView extends FrameLayout {
    // The main text container. Used to hide/show the main text container depending on if there are any contents
    @Bind(R.id.main_text_container)
    ViewGroup mainTextContainer;
    
    @Bind(R.id.title)
    TextView titleView;
    
    @Bind(R.id.body)
    TextView bodyView;
    
    @Bind(R.id.fine_print)
    TextView finePrintView;

    public TextWidgetView(final Context context) {
        this(context, null);
    }

    public TextWidgetView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.merch_text_view, this);

        ButterKnife.bind(this);
    }

    public void setTitle(final CharSequence title) {
        titleView.setText(title);
        // Only null hides the title; an empty string still counts as content and leaves it
        // VISIBLE.
        titleView.setVisibility(title == null ? GONE : VISIBLE);
        
        toggleMainTextContainerVisibility();
    }

    public void setBody(final CharSequence body) {
        bodyView.setText(body);
        bodyView.setVisibility(body == null ? GONE : VISIBLE);
        
        toggleMainTextContainerVisibility();
    }

    public void setFinePrint(final CharSequence finePrint) {
        finePrintView.setText(finePrint);
        // Does not re-evaluate the container, so fine print alone cannot make the container
        // appear.
        finePrintView.setVisibility(finePrint == null ? GONE : VISIBLE);
    }

    /**
     * Sets the {@link #mainTextContainer} visible if there is some content to be displayed in it.
     */
    private void toggleMainTextContainerVisibility() {
        // Reads the current visibilities instead of stored text: a null title with body "x" keeps
        // the container VISIBLE, while both null hides it.
        final boolean shouldHideMainTextContainer =
                titleView.getVisibility() != VISIBLE && bodyView.getVisibility() != VISIBLE;
        mainTextContainer.setVisibility(shouldHideMainTextContainer ? GONE : VISIBLE);
    }
}
