/*
 * A checkbox preference that runs the standard binding and then lets its title text wrap over
 * several lines instead of staying on one.
 */
package com.calnovio;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {


    public CustomCheckboxPreference(Context context)
    { 
        super(context);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    { 
        super(context, attrs);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle)
    { 
        super(context, attrs, defStyle);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes)
    { 
        super(context, attrs, defStyle, defStyleRes);
    }


    @Override public final void onBindViewHolder(PreferenceViewHolder holder)
    { 
        // The superclass binds the title, summary and checked state first, so the title view
        // already holds its text when its line mode changes.
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // The layout may have no view with the platform title id; the title then keeps its default
        // line setting.
        if (titleView != null)
        { 
            titleView.setSingleLine(false);
        }
    }


}
