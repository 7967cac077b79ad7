/*
 * A full-screen-width popup that holds a calendar widget and passes its day clicks to a
 * caller-supplied listener. Any touch on the popup's content dismisses it. setLimit sets a
 * boundary date on the calendar, counted back from today.
 */
package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarPopView extends PopupWindow implements
        View.OnClickListener, View.OnTouchListener {

    private CalendarView calendar;
    private Date date;

    public CalendarPopView(Context context,
                           CalendarView.OnItemClickListener onItemClickListener) {
        // The content view is inflated with no parent, so the popup's own width and height set its
        // size: the screen width, and the height the content needs.
        super(LayoutInflater.from(context).inflate(R.layout.view_caleander,
                null), ScreenUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.MyPopwindowCenter);
        setFocusable(true);
        setOutsideTouchable(true);
        // Touches on the content are routed to onTouch below, which closes the popup.
        getContentView().setOnTouchListener(this);

        this.date = new Date();

        calendar = (CalendarView) getContentView().findViewById(R.id.calendar);
        // The caller's listener goes straight to the calendar, so day selections never pass
        // through this class.
        calendar.setOnItemClickListener(onItemClickListener);
    }

    public CalendarView getCalendar() {
        return calendar != null ?  calendar : null;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Any touch closes a showing popup. Returning true consumes the event, so the views inside
     * never receive it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isShowing()) {
            dismiss();
        }
        return true;
    }

    /**
     * Moves the current date back num - 1 days and hands that calendar to the widget. For example,
     * num = 7 gives six days before now, and num = 1 gives today.
     */
    public void setLimit(int num) {
        Calendar today = GregorianCalendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, -1 * num + 1);
        calendar.setLimitCalendar(today);
    }
}
