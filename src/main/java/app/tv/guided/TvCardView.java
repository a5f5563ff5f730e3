package app.tv.guided;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import app.imaging.BitmapUtils;

import net.drarera.R;

/**
 * Card with an image and a title. It starts as the add card: the "plus" image with the title
 * hidden.
 */
public class TvCardView extends BaseCardView {

	public ImageView mainImage;
	public TextView titleView;

	public TvCardView(Context context) {
		super(context, null, 0);

		// Both focus flags are set so the card can be selected with a remote's directional keys.
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Inflate and Initialize the layout
		LayoutInflater.from(getContext()).inflate(R.layout.front_tv_card_view, this);

		// Get access to the image and title views
		mainImage = (ImageView) findViewById(R.id.front_tv_card_view_image);
		titleView = (TextView) findViewById(R.id.front_tv_card_view_title);

		Bitmap bitmap = BitmapUtils.loadNamedBitmap(getContext(), "plus");
		mainImage.setImageBitmap(bitmap);

		titleView.setText("");
		titleView.setVisibility(View.GONE);
	}

	public final ImageView getMainImageView() {
		return mainImage;
	}
	

	/**
	 * Set the main image view to the given drawable.
	 */
	public void setMainImage(Drawable drawable) {
		// Returns quietly if the layout had no view with the image id.
		if (mainImage == null) {
			return;
		}
		mainImage.setImageDrawable(drawable);
		// A null drawable uses GONE, so the image takes no space instead of leaving a blank area.
		if (drawable != null) {
			mainImage.setVisibility(VISIBLE);
		} else {
			mainImage.setVisibility(GONE);
		}
	}

	/**
	 * Set the visibility of the ImageView
	 */
	public void setMainImageVisibility(int visibility) {
		if (mainImage == null) {
			return;
		}
		mainImage.setVisibility(visibility);
	}

	/*
	 * Set the title text for the card.
	 *
	 * @param text Text that should be displayed for the card's title view.
	 */
	public void setTitleText(String text) {
		titleView.setText(text);
	}

	public void setTitleViewVisibility(int visibility)
	{
		if (titleView == null)
		{
			return;
		}
		titleView.setVisibility(visibility);
	}

}
