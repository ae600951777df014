/*
 * Supplies a wheel with zero-padded numbers from 0 up to one below maxValue, as strings. For
 * example, 24 gives "00" to "23", and 0 or a negative value gives an empty wheel.
 */
package app.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import wheel.Wheel;

/**
 * 数字滚轮适配器
 *
 */

public class NumberWheelAdapter implements Wheel<String>
{
    private List<String> values = new ArrayList<>();

    public NumberWheelAdapter(int maxValue)
    {
        for(int i = 0; i < maxValue; i++)
        {
            // Values below 10 get a leading "0", so each entry has at least two digits.
            if(i < 10)
                values.add("0" + i);
            else
                values.add("" + i);
        }
    }

    @Override
    public int getSize()
    {
        return values.size();
    }

    @Override
    public String getItem(int position)
    {
        return values.get(position);
    }
}
