/*
 * Supplies the pages of a RecyclerView: a clock page at position 0, one page per PhoneBean in the
 * list, and an exit page last, so the count is the list size plus two. getItemViewType picks the
 * page kind from the position alone, onCreateViewHolder inflates the matching layout into one of
 * three holders, and onBindViewHolder fills it. The clock page gets the current hour, minute and
 * date, a phone page gets its name and circular icon, and the exit page gets the touch-state
 * listener. The touch-state listener is handed over only at bind time, so setting it later does
 * not reach an exit page that is already bound.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.widget.CancelLayout;
import com.xiaomi.misubscreenui.model.PhoneBean;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ViewpagerAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TIME = 100;
    private final int PHONE = 101;
    private final int EXIT = 102;
    private Context mContext;
    private List<PhoneBean> mPhoneList;
    /**
     * Holds the most recently created holder, which onCreateViewHolder returns.
     */
    private RecyclerView.ViewHolder viewHolder;
    private CancelLayout.OnTouchState mOnTouchState = null;
    private OnItemCall onItemCall = null;

    public void setOnTouchState(CancelLayout.OnTouchState onTouchState) {
        mOnTouchState = onTouchState;
    }

    public void setOnItemCall(OnItemCall onItemCall) {
        this.onItemCall = onItemCall;
    }

    public interface OnItemCall {
        void OnItemCall(PhoneBean phone);
    }

    public ViewpagerAdapter(Context context, List<PhoneBean> phoneList) {
        mContext = context;
        mPhoneList = phoneList;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType. With three phones the count is 5, so position 0
        // gets the clock layout, positions 1 to 3 the phone layout and position 4 the cancel
        // layout.
        switch (viewType) {
            case TIME:
                viewHolder = new ClockViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_sps_clock, parent, false));
                break;
            case PHONE:
                viewHolder = new PhoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_sps_phone, parent, false));
                break;
            case EXIT:
                viewHolder = new CancelViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.fragment_sps_cancel, parent, false));
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LogUtil.i(ViewpagerAdapter.class, position + "");
        if (getItemViewType(position) == TIME) {
            ClockViewHolder clockHolder = (ClockViewHolder) holder;
            setClock(clockHolder);
        } else if (getItemViewType(position) == EXIT) {
            CancelViewHolder cancelHolder = (CancelViewHolder) holder;
            cancelHolder.cancelLayout.setOnTouchState(mOnTouchState);
        } else if (getItemViewType(position) == PHONE) {
            // Position 0 is the clock page, so the list index is one less than the position. With
            // three phones, positions 1 to 3 read indexes 0 to 2.
            PhoneBean phoneBean = mPhoneList.get(position - 1);
            PhoneViewHolder phoneHolder = (PhoneViewHolder) holder;
            phoneHolder.phonename.setText(phoneBean.getPhoneName());
            // Glide shows ic_phone_default if loading the icon fails, and crops the image to a
            // circle.
            Glide.with(mContext).load(phoneBean.getPhoneIcon()).error(R.drawable.ic_phone_default).circleCrop().into(phoneHolder.phoneicon);
            // The click listener is replaced on every bind, so a recycled holder reports the bean
            // of its current position and not the one it showed before.
            phoneHolder.phoneicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read when the tap happens, so a listener set after binding
                    // still receives taps.
                    if (null != onItemCall) {
                        onItemCall.OnItemCall(phoneBean);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (null != mPhoneList) {
            // The two extra items are the clock page and the exit page.
            return mPhoneList.size() + 2;
        }
        // A null list still yields the clock and exit pages, and no phone pages.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The count is at least 2, so start and end never coincide. With an empty list, position 0
        // is TIME and position 1 is EXIT.
        int start = 0;
        int end = getItemCount() - 1;
        if (position == start) {
            return TIME;
        } else if (position == end) {
            return EXIT;
        }
        return PHONE;
    }

    class ClockViewHolder extends RecyclerView.ViewHolder {
        VerticalClockView mClockView;
        TextView mClockHourView;
        TextView mClockMinuteView;
        TextView mDateView;

        public ClockViewHolder(@NonNull View itemView) {
            super(itemView);
            mClockView = itemView.findViewById(R.id.clock);
            mClockView.setSize(CategoryConstants.SUB_SCREEN, false);
            mClockHourView = itemView.findViewById(R.id.clock_hour);
            mClockMinuteView = itemView.findViewById(R.id.clock_minute);
            mDateView = itemView.findViewById(R.id.date);
            // The digital battery view inside the clock is hidden on this page.
            mClockView.findViewById(R.id.aod_battery_digital).setVisibility(View.GONE);
        }
    }

    class PhoneViewHolder extends RecyclerView.ViewHolder {
        ImageView phoneicon;
        TextView phonename;

        public PhoneViewHolder(@NonNull View itemView) {
            super(itemView);
            phoneicon = itemView.findViewById(R.id.light_phone_iconview);
            phonename = itemView.findViewById(R.id.light_phone_textview);
        }
    }

    class CancelViewHolder extends RecyclerView.ViewHolder {
        CancelLayout cancelLayout;

        public CancelViewHolder(@NonNull View itemView) {
            super(itemView);
            cancelLayout = itemView.findViewById(R.id.cancel_layout);
        }
    }

    private void setClock(ClockViewHolder holder) {
        // A single Calendar read means the hour, minute and date all come from the same instant.
        final Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour field with range 0 to 11. At 12:05 it yields 0, shown as
        // "12".
        int hour = calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
        // The date pattern comes from a string resource and is formatted in the default locale.
        String format = mContext.getResources().getString(R.string.aod_lock_screen_date_v);
        CharSequence dateString = new SimpleDateFormat(format).format(calendar.getTime());
        // The date text is set only when it has changed, so the view is not updated needlessly on
        // each bind.
        if (!TextUtils.equals(holder.mDateView.getText(), dateString)) {
            holder.mDateView.setText(dateString);
        }
        // findViewById gives null when the layout has no such id, so each clock field is checked
        // before use.
        if (holder.mClockHourView != null) {
            // The hour is zero-padded to two digits: 9 becomes "09", and 12 stays "12".
            holder.mClockHourView.setText(String.format("%02d", hour));
        }
        if (holder.mClockMinuteView != null) {
            holder.mClockMinuteView.setText(
                    String.format("%02d", calendar.get(Calendar.MINUTE)));
        }
    }

}
