/*
 * Adapter that lists font samples as single-line black TextViews, each drawn in its own typeface
 * and size. The constructor loads every distinct asset path once into the fonts map, so getView
 * and getTypeface only look faces up.
 */
package ellalor.lanleria;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontAdapter extends BaseAdapter
{
    /**
     * Keyed by asset path; the keys "Typeface.NORMAL" and "Typeface.BOLD" hold the system faces,
     * so an item that uses one of those keys as its path skips the asset load.
     */
    Map<String, Typeface> fonts = new HashMap<String, Typeface>();
    FontItem[] items;
    private Context mContext;
    int mGalleryItemBackground;
    
    public FontAdapter(Context c, FontItem[] items)
    {
        this.items = items;
        mContext = c;
        
        fonts.put("Typeface.NORMAL", Typeface.defaultFromStyle(Typeface.NORMAL));
        fonts.put("Typeface.BOLD", Typeface.defaultFromStyle(Typeface.BOLD));
        
        for (FontItem item : items)
        {
            // A path shared by several items is loaded only once.
            if (!fonts.containsKey(item.resourcePath))
            {
                Typeface font = Typeface.createFromAsset(mContext.getAssets(), item.resourcePath);
                fonts.put(item.resourcePath, font);
            }
        }
    }
    
    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        // FontItem's constructor never sets id, so items built with it all report 0.
        return items[position].id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FontItem item = items[position];
        
        TextView textView = (TextView) convertView;
        // A recycled view keeps its colour and padding; text, size and typeface are set every time
        // because the view may have shown another item.
        if (convertView == null)
        {
            textView = new TextView(mContext);
            textView.setSingleLine();
            textView.setTextColor(Color.BLACK);
            textView.setPadding(10, 10, 10, 10);
        }
        
        textView.setText(item.caption);
        // TextView.setTextSize(float) takes scaled pixels, so fontSize is in sp.
        textView.setTextSize(item.fontSize);
        textView.setTypeface(fonts.get(item.resourcePath));
        
        return textView;
    }

    public static class FontItem
    {
        String caption;
        String resourcePath;
        long id;
        int fontSize;
        
        public FontItem(String caption, String path, int fontSize)
        {
            this.caption = caption;
            this.resourcePath = path;
            this.fontSize = fontSize;
        }
    }
    
    
    /**
     * Gives the same typeface the list row uses at that position.
     */
    public Typeface getTypeface(int position)
    {
        return fonts.get(items[position].resourcePath);
    }
}
