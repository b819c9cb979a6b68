package ellalor.lanleria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system for an image and returns it with result 2.
 */
public class ChoosePhotoActivity extends Activity {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(Intent.createChooser(pick, getString(R.string.pick)), PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick finishes without a result, so the caller gets RESULT_CANCELED.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Result code 2, not RESULT_OK; callers must check for 2.
			setResult(2, new Intent().setData(data.getData()));
		}
		finish();
	}
}
