package com.mivorio.dev585695.app741770;

/** The styleable attribute sets of the custom views. */
public class StyleAttrs
{
	public static class Styleables
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
