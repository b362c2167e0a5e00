/*
 * Binding adapter that loads imageUrl into the view, which must be an ImageView, as a 186 dp
 * square, center-cropped image, showing the default avatar while loading and on failure.
 */
package com.telnetec.obiwan.presenters.setup;

import android.content.Context;
import android.databinding.BindingAdapter;
import android.view.View;
import android.widget.ImageView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Binding adapter for images.
 */
public class SetupPicassoAdapter {

	@BindingAdapter({"imageUrl"})
	public static void setImageForPicasso(View view, String imageUrl) {

		Context context = view.getContext();

		Transformation transformer =
				new CircleTransform(context, context.getResources().getColor(R.color.whiteish_blue),100);


		int defaultAvatarRes = R.drawable.default_avatar;

		int resWidth = PhoneUtil.dp2px(context.getResources(), 186);
		Picasso.with(context)
				.load(imageUrl)
				.resize(resWidth, resWidth)
				.centerCrop()
				.placeholder(defaultAvatarRes)
				.error(defaultAvatarRes)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into((ImageView) view);

	}

}
