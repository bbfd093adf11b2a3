package com.mivorio.dev585695.app741770;

/** Where an ad is shown. */
public class AdSettings
{
	public enum AdPlacement { CONTENT }
}
