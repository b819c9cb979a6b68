/*
 * Serializable gallery entry: a base image resource, an optional overlay resource, and an id that
 * the adapters report as the item id.
 */
package ellalor.lanleria;

import java.io.Serializable;

public class GalleryItem implements Serializable
{
    /**
     * Marks an unset image or overlay; an overlay left at this value is not drawn.
     */
    public static final int UNDEFINED = -1;

    private static final long serialVersionUID = -2210884255139521937L;

    public long id;
    public int imageId = UNDEFINED;
    public int overlayImageId = UNDEFINED;
    
    public GalleryItem(int imageId)
    {
        this.imageId = imageId;
    }
    
    public GalleryItem(long id, int imageId)
    {
        this.imageId = imageId;
        this.id = id;
    }
}
