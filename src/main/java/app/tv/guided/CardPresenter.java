/*
 * Binds XCXID items to TvCardView cards in a leanback row. An empty id shows the "plus" bitmap
 * with no title. Otherwise the connection is fetched from ConnectionStore and its image is
 * generated from the alias and marked when unconfigured, decoded from its avatar bytes when
 * configured and set, or generated from its userId. Every bound card gets its image view fixed at
 * 420x420, and unbinding clears the image.
 */
package app.tv.guided;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Contact;
import app.ui.PixelSnapshot;

import app.imaging.BitmapUtils;

import net.dortevo.xctool.XCXID;

public class CardPresenter extends Presenter
{
	/**
	 * 420 is both the card's minimum size and the image view's layout size; the avatars themselves
	 * are built at 320.
	 */
	private static final int CARD_WIDTH = 420;
	private static final int CARD_HEIGHT = 420;

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item)
	{
		// Items must be XCXID; any other type makes the cast throw.
		XCXID nodeId = (XCXID) item;
		TvCardView cardView = (TvCardView) viewHolder.view;

		Bitmap nodeAvatar;
		if (nodeId.isEmpty())
		{
			nodeAvatar = BitmapUtils.loadNamedBitmap(cardView.getContext(), "plus");
			cardView.setTitleText("");
			cardView.setTitleViewVisibility(View.GONE);
		}
		else
		{
			// get node from connection store
			Connection connection = ConnectionStore.getConnectionByUniqueId(cardView.getContext(), nodeId);
			if (connection == null)
			{
				// An unknown id returns before anything is set, so the card keeps whatever image
				// state and title it last had.
				return;
			}

			// Without a profile, the avatar is generated from alias, passed through
			// markUnconfigured and shown untitled.
			if (!connection.configured)
			{
				Contact contact = new Contact();
				contact.sessionId = new XCXID().setFromString(connection.alias);
				nodeAvatar = BitmapUtils.createAvatar(contact, 320, 320);
				nodeAvatar = BitmapUtils.markUnconfigured(nodeAvatar);
			}
			else if (connection.avatar.data.length != 0)
			{
				PixelSnapshot pixelSnapshot = connection.avatar.decodeScaled(320, 320);
				// The snapshot's pixel array is read as width by height ARGB values, one per
				// pixel.
				nodeAvatar = Bitmap.createBitmap(pixelSnapshot.pixels, pixelSnapshot.width, pixelSnapshot.height, Bitmap.Config.ARGB_8888);
			}
			else
			{
				// A profile without avatar bytes gets an avatar generated from its userId.
				Contact contact = new Contact();
				contact.sessionId = new XCXID(connection.userId);
				nodeAvatar = BitmapUtils.createAvatar(contact, 320, 320);
			}

			// Only a configured connection shows a title, which is its userId.
			if (connection.configured)
			{
				cardView.setTitleText(connection.userId.getString());
				cardView.setTitleViewVisibility(View.VISIBLE);
			}
			else
			{
				cardView.setTitleText("");
				cardView.setTitleViewVisibility(View.GONE);
			}
		}

		ImageView imageView = cardView.mainImage;
		// The params are changed and set back so the view picks up the new 420x420 size.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = CARD_WIDTH;
		layoutParams.height = CARD_HEIGHT;
		cardView.mainImage.setLayoutParams(layoutParams);

		cardView.getMainImageView().setImageBitmap(nodeAvatar);
		cardView.setMainImageVisibility(View.VISIBLE);
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent)
	{
		TvCardView cardView = new TvCardView(parent.getContext());

		// The minimums keep the card at 420x420 even before an image is bound.
		cardView.setMinimumWidth(CARD_WIDTH);
		cardView.setMinimumHeight(CARD_HEIGHT);

		return new ViewHolder(cardView);
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder)
	{
		// setMainImage(null) also sets the image view to GONE; onBindViewHolder makes it visible
		// again, except on the early return for an unknown connection.
		TvCardView cardView = (TvCardView) viewHolder.view;
		// Release the card's image.
		cardView.setMainImage(null);
	}
}
