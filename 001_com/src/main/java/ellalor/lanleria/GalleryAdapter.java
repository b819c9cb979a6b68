/*
 * Adapter that shows GalleryItems as fixed-size image tiles and draws an item's overlay image on
 * top of its base image when one is set.
 */
package ellalor.lanleria;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanleria.android.common.helper.DpHelper;

public class GalleryAdapter extends BaseAdapter
{
    /**
     * Tile size in dp; the two-argument constructor converts these defaults to pixels.
     */
    int width = 130;
    int height = 87;
    GalleryItem items[];
    private Context mContext;
    int mGalleryItemBackground;
    public GalleryAdapter(Context c) 
    {
        mContext = c;
        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        // Background resource from the first attribute of the HelloGallery styleable, or 0 when
        // that attribute is not set.
        mGalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
    }
    
    public GalleryAdapter(FinalActivity finalActivity, GalleryItem[] items, int width, int height) 
    {
        // The delegate converts the default size to pixels, then these values replace it as given,
        // without dp conversion.
        this(finalActivity, items);
        this.width = width;
        this.height = height;
    }
    
    public GalleryAdapter(Context c, GalleryItem[] items)
    {
        this.items = items;
        mContext = c;
        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
        width = DpHelper.convertToPx(c, width);
        height = DpHelper.convertToPx(c, height);
    }
    
    
	public int getCount() 
    {
        return items.length;
    }

    public Object getItem(int position) 
    {
        return items[position];
    }

    public long getItemId(int position) 
    {
        return items[position].id;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        GalleryItem galleryItem = items[position];
        ImageView imageView = (ImageView)convertView;
        // Size, scale type and background are set only on new tiles; recycled tiles keep them.
        if(convertView == null)
        {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(mGalleryItemBackground);
        }
        
        // With no overlay the base image is set alone; otherwise a two-layer drawable draws the
        // overlay over the base.
        if (galleryItem.overlayImageId == GalleryItem.UNDEFINED)
        {
            imageView.setImageResource(galleryItem.imageId);
        }
        else
        {
            Resources r = parent.getResources();
            Drawable[] layers = new Drawable[2];
            layers[0] = r.getDrawable(galleryItem.imageId);
            layers[1] = r.getDrawable(galleryItem.overlayImageId);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            imageView.setImageDrawable(layerDrawable);
        }

        return imageView;        
    }
    
    /**
     * Linear search that returns the first item whose id matches; it returns null for a null id,
     * for null items, or when nothing matches.
     */
    public GalleryItem getById(Long id)
    {
    	if (id == null || items == null)
    	{
    		return null;
    	}
    	
    	for (GalleryItem item : items)
    	{
    		if (item.id == id)
    		{
    			return item;
    		}
    	}

    	return null;
    }
}
