package de.evtevo.and.general.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * {@link CheckedTextView} that can show its check mark at the start of the text instead of its end.
 */
public class CustomizedCheckedTextView extends CheckedTextView
{
    /**
     * The check mark while it is shown at the start (as start compound drawable), else {@code null}.
     */
    private Drawable startCheckMark;

    public CustomizedCheckedTextView(Context context)
    {
        super(context);
    }

    public CustomizedCheckedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomizedCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Show the check mark at the start or at the end of the text.
     *
     * @param atStart {@code true} for the start, {@code false} for the end
     */
    public void setDisplayCheckMarkAtStart(boolean atStart)
    {
        if (atStart == (startCheckMark != null))
        {
            return;
        }
        if (atStart)
        {
            Drawable mark = getCheckMarkDrawable();
            if (mark == null)
            {
                return;
            }
            startCheckMark = mark;
            setCheckMarkDrawable(null);
            // as compound drawable the mark gets the checked state of this view
            setCompoundDrawablesRelativeWithIntrinsicBounds(mark, null, null, null);
        }
        else
        {
            Drawable mark = startCheckMark;
            startCheckMark = null;
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            setCheckMarkDrawable(mark);
        }
    }

    /**
     * Width of the check mark as currently drawn, at the start including the padding to the text.
     *
     * @return width in pixels, 0 without a check mark
     */
    public int currentCheckMarkWidth()
    {
        if (startCheckMark != null)
        {
            return startCheckMark.getIntrinsicWidth() + getCompoundDrawablePadding();
        }
        Drawable mark = getCheckMarkDrawable();
        return mark == null ? 0 : mark.getIntrinsicWidth();
    }
}
