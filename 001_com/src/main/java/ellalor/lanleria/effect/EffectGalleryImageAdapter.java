package ellalor.lanleria.effect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanleria.android.common.helper.DpHelper;

import java.util.List;

/**
 * The effect gallery: each effect's preview.
 */
public class EffectGalleryImageAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<IEffect> mEffects;
	private final int mSize;

	public EffectGalleryImageAdapter(Context context, List<IEffect> effects) {
		mContext = context;
		mEffects = effects;
		// Each preview is a 70 dp square, converted to pixels once here.
		mSize = DpHelper.convertToPx(context, 70);
	}

	public int getCount() {
		return mEffects.size();
	}

	public Object getItem(int position) {
		return mEffects.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view every time; convertView is not reused.
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(mEffects.get(position).getPreviewId());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(mSize, mSize));
		return imageView;
	}
}
