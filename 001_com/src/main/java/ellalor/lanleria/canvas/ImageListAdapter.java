/*
 * Backs a list of preview thumbnails for the SimpleObjects flagged IS_IN_CURRENT_AREA. The
 * constructor counts those objects, sizes the URI and bitmap arrays to that count and copies their
 * preview URIs in list order. getView loads a scaled preview for each position when it is asked
 * for and stores it in the shared static bitmapList, and the static recycle frees those bitmaps.
 * Because lenght and bitmapList are static, a new adapter replaces the arrays that recycle works
 * on.
 */
package ellalor.lanleria.canvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ellalor.lanleria.BitmapParamHelper;
import ellalor.lanleria.R;

public class ImageListAdapter extends BaseAdapter {

	private Activity activity;
	private Uri[] listOfImageUri;
	public static Bitmap[] bitmapList;
	
	private static LayoutInflater inflater = null;
	private static int lenght;

	public ImageListAdapter(Activity a, List<SimpleObject> SimpleObjectList) {
		activity = a;
		// The first pass only counts matching objects so that both arrays can be sized exactly
		// before the second pass fills them.
		lenght=0;
		for(SimpleObject listObject: SimpleObjectList){
			if(listObject.IS_IN_CURRENT_AREA) {
				lenght++;
			}
		}
		listOfImageUri=new Uri[lenght];
		bitmapList=new Bitmap[lenght];
		int count=0;
		for(SimpleObject listObject: SimpleObjectList){
			if(listObject.IS_IN_CURRENT_AREA) {
				listOfImageUri[count]=listObject.previewUri;
				count++;
			}
		}

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static void recycle(){
		// Slots whose row was never shown are still null and are skipped.
		for(int i=0;i<lenght;i++){
			if(bitmapList[i]!=null)
			bitmapList[i].recycle();
		}
	}
	
	@Override
	public int getCount() {
		return lenght;

	}

	@Override
	public Object getItem(int position) {
		// The item is just its position; no object is returned.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A row is inflated only when there is no view to reuse.
		if (convertView == null)
			vi = inflater.inflate(R.layout.item, null);

		TextView text = (TextView) vi.findViewById(R.id.text);
		ImageView image = (ImageView) vi.findViewById(R.id.image);

		text.setText("item " + position);

		// Each call loads a new scaled preview, so showing a row again reloads it; if the loader
		// gives null, the image view keeps whatever it showed before.
		bitmapList[position]=BitmapParamHelper.loadScaledBitmap(activity, listOfImageUri[position], BitmapParamHelper.PREVIEW_WIDTH, BitmapParamHelper.PREVIEW_HEIGHT, false);
		if (bitmapList[position]!=null)
			image.setImageBitmap(bitmapList[position]);
		
		return vi;
	}
}
