/*
 * Turns the rows of a template cursor into GalleryItems, resolving each row's preview drawable by
 * name and marking download and paid state with overlay icons. isPaidItem reads that marking back
 * from an item's overlay.
 */
package ellalor.lanleria;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class GalleryItemListBuilder
{
    private static final int paidIcon = com.lanleria.android.common.R.drawable.icon_paid_small;
    private static final int paidAndDownloadIcon = com.lanleria.android.common.R.drawable.icon_download_paid_small;

    
    public static GalleryItem[] createList(Context context, Cursor cursor, boolean secondLevelCategory)
    {
        // Second-level lists get one extra slot for a fixed first entry; for example, a 3-row
        // cursor gives 4 items, with rows filling slots 1 to 3.
        int countI = cursor.getCount();
        if (secondLevelCategory)
        {
            countI++;
        }
        GalleryItem[] items = new GalleryItem[countI];

        cursor.moveToFirst();

        // Only second-level lists have the fixed entry; first-level lists start with the first row.
        if (secondLevelCategory)
            items[0] = new GalleryItem(com.lanleria.android.common.R.drawable.fp);

        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
        int previewColumn = cursor.getColumnIndexOrThrow("prevId");
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        int downloadStatusColumn = cursor.getColumnIndexOrThrow("downloadStatus");
        int isFreeColumn = cursor.getColumnIndexOrThrow("isFree");

        countI = 0;
        if (secondLevelCategory)
        {
            countI = 1;
        }

        VersionAnalyzer analyzer = new VersionAnalyzer(context);
        boolean isProVersion = analyzer.isProVersion();

        // An empty cursor skips the loop and leaves only the fixed entry or an empty array;
        // afterwards the cursor sits past its last row.
        while (!cursor.isAfterLast())
        {

            String itemPrevId = cursor.getString(previewColumn);

            int res = context.getResources().getIdentifier(itemPrevId, "drawable", context.getPackageName());
            // A name with no matching drawable gives 0, which is logged and still used as the
            // image id.
            if (res == 0)
                Log.i("!!!!!!!!!!!!!!!!!", "Resource not found: " + itemPrevId);
            items[countI] = new GalleryItem(res);

            long itemRowId = cursor.getLong(idColumn);
            int downloadStatus = cursor.getInt(downloadStatusColumn);
            // Any isFree value other than 1 counts as paid.
            boolean isPaid = cursor.getInt(isFreeColumn) != 1;

            items[countI].id = itemRowId;
            // a template not downloaded yet shows the download icon
            if (downloadStatus == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED)
            {
                items[countI].overlayImageId = com.lanleria.android.common.R.drawable.icon_download_small;
            }
            // In the free version, a paid second-level item replaces the download icon with the
            // paid icon, or with the combined icon when it is not downloaded.
            if (!isProVersion && secondLevelCategory && isPaid)
            {
                items[countI].overlayImageId = paidIcon;
                if (downloadStatus == BitmapParamHelper.DOWNLOAD_STATUS_NOT_DOWNLOADED)
                {
                    items[countI].overlayImageId = paidAndDownloadIcon;
                }
                
                
            }

            cursor.moveToNext();
            countI++;
        }

        return items;
    }
    
    /**
     * Only items whose overlay is one of the two paid icons count, so paid items shown in the pro
     * version or in first-level lists are not reported.
     */
    public static boolean isPaidItem(GalleryItem item)
    {
        return item.overlayImageId == paidIcon || item.overlayImageId == paidAndDownloadIcon;  
    }
}
