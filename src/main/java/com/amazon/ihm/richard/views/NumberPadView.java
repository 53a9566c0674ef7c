/*
 * Shows a 3-column, 12-cell keypad built from a RecyclerView with a GridLayoutManager. Cells 0 to
 * 8 show digits 1 to 9, cell 10 shows 0, and cells 9 and 11 hold optional custom button layouts in
 * the bottom corners. A tap on a digit cell parses the shown text back into an int and forwards
 * it. A tap on a corner button forwards a left or right event. Both go to the single
 * OnItemClickListener when one is set. The corner layouts come from XML attributes or from
 * setLeftButton and setRightButton, which rebind every cell so a new layout appears.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.ihm.richard.AppConstants;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberPadView extends FrameLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(NumberPadView.class);

    private final NumberPadAdapter numberPadAdapter;

    /**
     * Text colors for the digit cells, taken from the XML attribute. When it is null, the color
     * defined in number_pad_cell stays.
     */
    private ColorStateList buttonColorStateList;

    /**
     * -1 means no button: that corner cell stays an empty container that takes no clicks.
     */
    private int rightButtonLayoutId = -1;
    private int leftButtonLayoutId = -1;
    private OnItemClickListener listener;

    public NumberPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);

        numberPadAdapter = new NumberPadAdapter();
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(numberPadAdapter);
        // Turning off motion event splitting keeps a multi-finger touch from reaching two cells at
        // once.
        recyclerView.setMotionEventSplittingEnabled(false);

        this.addView(recyclerView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLeftButton(int leftButtonLayoutId) {
        this.leftButtonLayoutId = leftButtonLayoutId;
        // Rebinds all twelve cells so cell 9 inflates the new layout; passing -1 empties it.
        numberPadAdapter.notifyDataSetChanged();
    }

    public void setRightButton(int rightButtonLayoutId) {
        this.rightButtonLayoutId = rightButtonLayoutId;
        numberPadAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void processAttributes(final Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPadView);
        // Read by raw index into R.styleable.NumberPadView: 1 is the left layout, 2 the right
        // layout and 0 the digit colors. The indexes must match the entry order of that styleable.
        leftButtonLayoutId = a.getResourceId(1, -1);
        rightButtonLayoutId = a.getResourceId(2, -1);
        buttonColorStateList = a.getColorStateList(0);
        a.recycle();
    }

    private void onNumberClicked(int value) {
        LOGGER.debug("clicked: " + value);
        // Without a listener the tap is only logged.
        if (listener != null) {
            listener.onNumberClicked(value);
        }
    }

    private void onLeftButtonClicked() {
        LOGGER.debug("clicked: left button");
        if (listener != null) {
            listener.onLeftButtonClicked();
        }
    }

    private void onRightButtonClicked() {
        LOGGER.debug("clicked: right button");
        if (listener != null) {
            listener.onRightButtonClicked();
        }
    }

    private static final int VIEW_TYPE_NUMBER = 0;
    private static final int VIEW_TYPE_LEFT_BUTTON = 1;
    private static final int VIEW_TYPE_RIGHT_BUTTON = 2;

    private final class NumberPadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Any position outside 0 to 11 ends in an IllegalStateException; getItemCount keeps
            // positions inside that range.
            if (isPositionANumber(position)) {
                return VIEW_TYPE_NUMBER;
            }
            switch (position) {
                case 9:
                    return VIEW_TYPE_LEFT_BUTTON;
                case 11:
                    return VIEW_TYPE_RIGHT_BUTTON;
                default:
                    throw new IllegalStateException("Unknown position : " + position);
            }
        }

        private boolean isPositionANumber(int position) {
            // Positions 0 to 8 and 10 are digits. Positions 9 and 11 are the corner cells on
            // either side of 0.
            return position < 9 || position == 10;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Uses a quarter of the parent height so that four rows fill the pad. If the parent
            // has not been laid out yet, its height is 0, and so is the minimum.
            final int minHeight = parent.getHeight() / 4;
            switch (viewType) {
                case VIEW_TYPE_NUMBER:
                    View numberPadCell = inflater.inflate(R.layout.number_pad_cell, parent, false);
                    numberPadCell.setMinimumHeight(minHeight);
                    return new NumberItemViewHolder(numberPadCell);
                case VIEW_TYPE_LEFT_BUTTON:
                case VIEW_TYPE_RIGHT_BUTTON:
                    // Both corner cells start as an empty LinearLayout. The real button is
                    // inflated into it on bind, so one holder type serves either side and can take
                    // a changed layout id.
                    View buttonContainer = new LinearLayout(getContext());
                    buttonContainer.setMinimumHeight(minHeight);
                    return new ButtonViewHolder(buttonContainer);
                default:
                    throw new IllegalStateException("Unknown view type : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int adapterPosition = holder.getAdapterPosition();
            if (isPositionANumber(adapterPosition)) {
                final int value;
                if (adapterPosition == 10) {
                    value = 0;
                } else {
                    // Maps a position to its digit: position 0 gives 1 and position 8 gives 9.
                    // Position 10 is handled above as 0.
                    value = (adapterPosition + 1) % 10;
                }
                ((NumberItemViewHolder) holder).bind(value);
            } else {
                switch (adapterPosition) {
                    // A new listener is made on each bind. It calls back into NumberPadView, which
                    // checks for a listener only when the tap happens.
                    case 9:
                        ((ButtonViewHolder) holder).bind(leftButtonLayoutId,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onLeftButtonClicked();
                                    }
                                });
                        break;
                    case 11:
                        ((ButtonViewHolder) holder).bind(rightButtonLayoutId,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onRightButtonClicked();
                                    }
                                });
                        break;
                    default:
                        throw new IllegalStateException("Unknown position : " + adapterPosition);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Twelve cells: three columns by four rows.
            return 12;
        }
    }

    final class ButtonViewHolder extends RecyclerView.ViewHolder {
        private ButtonViewHolder(View itemView) {
            super(itemView);
        }

        private void bind(int buttonLayoutId, final OnClickListener listener) {
            ViewGroup container = (ViewGroup) itemView;
            // Removes the previously inflated button so that rebinding after setLeftButton or
            // setRightButton does not stack views.
            container.removeAllViews();
            if (buttonLayoutId != -1) {
                View buttonView = LayoutInflater.from(getContext())
                        .inflate(buttonLayoutId, container, false);
                buttonView.setOnClickListener(listener);
                container.addView(buttonView,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
    }

    final class NumberItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView numberTextView;

        private NumberItemViewHolder(View itemView) {
            super(itemView);
            numberTextView = (TextView) itemView.findViewById(R.id.text);
            if (buttonColorStateList != null) {
                numberTextView.setTextColor(buttonColorStateList);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value;
                    try {
                        // The digit comes from the shown text that bind sets. If it does not
                        // parse, the failure goes to AndroidUtils.dCheck and no callback fires.
                        value = Integer.parseInt(numberTextView.getText().toString());
                        onNumberClicked(value);
                    } catch (NumberFormatException nfe) {
                        AndroidUtils
                                .dCheck(LOGGER, "Couldn't parse number from {}", numberTextView.getText());
                    }
                }
            });
        }

        private void bind(int value) {
            // Formatted with a fixed locale rather than the device default, because the click
            // handler parses this text back into an int.
            numberTextView.setText(String.format(AppConstants.DEFAULT_LOCALE, "%d", value));
        }
    }

    /**
     * Receives keypad taps: a digit from 0 to 9, or the left or right corner button.
     */
    public interface OnItemClickListener {
        void onNumberClicked(int value);

        void onLeftButtonClicked();

        void onRightButtonClicked();
    }
}
